/*
 * Turns three loosely typed arguments into a credential id, a site id and an optional provisioning
 * configuration, and returns the provisioning data that OssSoNfcCommands.createProvisioningData
 * builds from them. A missing or unreadable credential id, or a missing site id, raises BlueError
 * with InvalidArguments, while the configuration may be absent.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore

class BlueOssSoCreateStandardProvisioningDataCommand : BlueAsyncCommand {
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): BlueCore.BlueOssSoProvisioningData {
        // The credential id is required. Null fails with InvalidArguments before any other
        // argument is read.
        val credentialId = when (arg0) {
            // A non-null arg0 that getArgumentFromType cannot return as a String fails with the
            // same code, and the message names arg0's actual class.
            null -> throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Argument is null for type ${String::class.java.simpleName}"
            )
            else -> getArgumentFromType(
                arg0,
                argumentType = String::class.java
            ) ?: throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${arg0::class.java.simpleName}")
        }
        
        // This check runs only after the credential id is read, so when both are null the error
        // names the String argument, not the Int.
        return when (arg1) {
            null -> throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Argument is null for type ${Int::class.javaObjectType.simpleName}"
            )
            else -> {
                val siteId = getArgumentFromType(
                    arg1,
                    argumentType = Int::class.javaObjectType
                ) as kotlin.Int
                
                // arg2 is BlueOssSoProvisioningConfiguration?
                val config = when (arg2) {
                    // A null configuration is passed on as null, and so is any value that fails
                    // the as? cast.
                    null -> null
                    else -> getArgumentFromType(
                        arg2,
                        argumentType = BlueCore.BlueOssSoProvisioningConfiguration::class.java
                    ) as? BlueCore.BlueOssSoProvisioningConfiguration
                }
                
                // Always a Standard credential here, never intervention media.
                OssSoNfcCommands.createProvisioningData(
                    interventionMedia = false,
                    credentialId = credentialId,
                    siteId = siteId,
                    storage = config,
                )
            }
        }
    }
}
