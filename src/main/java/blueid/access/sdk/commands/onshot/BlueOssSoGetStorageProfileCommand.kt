/*
 * Resolves a transponder type from an enum number or an enum name, and reads an optional
 * provisioning configuration. It then returns the result of OssSoNfcCommands.executeOssSoNfc
 * running a StorageProfileLambda built from that configuration.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore

class BlueOssSoGetStorageProfileCommand : BlueAsyncCommand {
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        return run(arg0, arg1, arg2, true)
    }

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        val transponderType = when (arg0) {
            null -> null
            else -> getArgumentFromType(
                arg0,
                argumentType = Int::class.javaObjectType
            ) as? Int
        }.let {
            // forNumber returns null for numbers the protobuf enum does not define, so such
            // numbers fall through to the name lookup, as do values that are not Int.
            if (it != null && BlueCore.BlueTransponderType.forNumber(it) != null) {
                BlueCore.BlueTransponderType.forNumber(it)
            } else {
                // If arg0 is null or does not read as a String, this throws BlueError. A String
                // that names no constant makes the enum's valueOf throw IllegalArgumentException.
                BlueCore.BlueTransponderType.valueOf(
                    when (arg0) {
                        null -> null
                        else -> getArgumentFromType(
                            arg0,
                            argumentType = String::class.java
                        ) as? String
                    } ?: throw BlueError(
                        BlueCore.BlueReturnCode.InvalidArguments,
                        "Transponder type is required in BlueOssSoGetStorageProfileCommand"
                    )
                )
            }
        }

        val configuration = when (arg1) {
            null -> null
            else -> getArgumentFromType(
                arg1,
                argumentType = BlueCore.BlueOssSoProvisioningConfiguration::class.java
            ) as? BlueCore.BlueOssSoProvisioningConfiguration
        }

        val showUiFeedback = when (arg3) {
            null -> true
            else -> getArgumentFromType(
                arg3,
                argumentType = Boolean::class.javaObjectType
            ) as? Boolean ?: true
        }

        val actionLambda = StorageProfileLambda(configuration)

        // storage is null here, so the configuration reaches the NFC step only through the lambda.
        return OssSoNfcCommands.executeOssSoNfc(
            storage = null,
            block = actionLambda,
            showDialog = showUiFeedback
        )
    }
}
