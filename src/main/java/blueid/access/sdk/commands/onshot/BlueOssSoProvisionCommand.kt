/*
 * Checks that the second argument is provisioning data and passes it, with settings from the first
 * argument, to OssSoNfcCommands.executeOssSoNfc as a lambda calling provisionOss. The
 * three-argument run adds a dialog flag of true, the four-argument run checks the arguments, and
 * the private run makes the call and returns nothing.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

class BlueOssSoProvisionCommand : BlueAsyncCommand {

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) {
        run(arg1, arg2, arg3, true)
    }

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?) {
        val settings = getArgumentFromType(arg1, BlueCore.BlueOssSoSettings::class.java)

        // A null second argument is rejected first with InvalidArguments, so the message names the
        // expected type instead of failing on arg2.javaClass below.
        if (arg2 == null) {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Argument is null for type ${BlueCore.BlueOssSoProvisioningData::class.java.simpleName}"
            )
        }
        val data = arg2 as? BlueCore.BlueOssSoProvisioningData
            ?: if (Message::class.java.isAssignableFrom(BlueCore.BlueOssSoProvisioningData::class.java) && arg2 is ByteArray) {
                // The message may also be passed serialized as length-delimited protobuf bytes
                BlueCore.BlueOssSoProvisioningData::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(arg2)) as BlueCore.BlueOssSoProvisioningData
            } else {
                // Any other type, such as a String, ends here with InvalidArguments and the actual
                // class name.
                throw BlueError(
                    BlueCore.BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${arg2.javaClass.simpleName}"
                )
            }

        val showGuideLinesOnIos = arg4 as? Boolean ?: true

        run(settings, data, showGuideLinesOnIos)
    }

    private suspend fun run(
        settings: BlueCore.BlueOssSoSettings?,
        data: BlueCore.BlueOssSoProvisioningData,
        showGuideLinesOnIos: Boolean
    ) {
        OssSoNfcCommands.executeOssSoNfc(settings, { it.provisionOss(data) }, showDialog = showGuideLinesOnIos)
    }
}
