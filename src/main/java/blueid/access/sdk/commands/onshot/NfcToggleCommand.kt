/*
 * Command that sets the NFC service's turned-off flag and then makes sure the service is
 * initialized, returning whether it is initialized afterwards. The no-argument run always enables
 * NFC. The one-argument run takes a Boolean that chooses the flag. The two-argument form always
 * throws. In each branch the flag is written before initialize() is called.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.inject.Inject

class NfcToggleCommand @Inject constructor(private val sdkService: SocketServices) : Command {

    override fun run(): Boolean {
        // Enabling is unconditional here: the flag is cleared before the initialization check.
        sdkService.nfcService.isTurnedOff = false
        with(sdkService.nfcService) {
            // initialize() runs only while initialized is false, so repeated calls skip it.
            if (!initialized) {
                initialize()
            }
        }
        // Reports the state after the attempt, so false means the service is still not
        // initialized.
        return sdkService.nfcService.initialized
    }

    override fun run(arg: Any?, arg2: Any?): Any? {
        // This command has no two-argument form, so every such call throws.
        throw IllegalAccessException("Expected two arguments for this command but not provided the correct parameters")
    }

    override fun run(arg: Any?): Boolean {
        return when (arg) {
            // A null argument is rejected with InvalidArguments instead of being treated as false.
            null -> throw BlueError(
                code = BlueCore.BlueReturnCode.InvalidArguments,
                message = "Argument is null for type ${Boolean::class.javaObjectType.simpleName}"
            )

            is Boolean -> {
                // The flag is the negation of arg. For example, run(false) leaves isTurnedOff true
                // but still initializes the service if needed.
                if (arg) {
                    sdkService.nfcService.isTurnedOff = false
                } else {
                    sdkService.nfcService.isTurnedOff = true
                }
                with(sdkService.nfcService) {
                    if (!initialized) {
                        initialize()
                    }
                }
                // Same result as the no-argument run: the initialized state after the check.
                sdkService.nfcService.initialized
            }

            else -> {
                if (!Message::class.java.isAssignableFrom(Boolean::class.javaObjectType) || arg !is ByteArray) {
                    throw BlueError(
                        code = BlueCore.BlueReturnCode.InvalidArguments,
                        message = "Else Invalid argument type: ${arg::class.java.simpleName}"
                    )
                }
                val inputStream = ByteArrayInputStream(arg)
                val parseMethod = Boolean::class.javaObjectType.getDeclaredMethod(
                    "parseDelimitedFrom",
                    InputStream::class.java
                )
                val inputValue = parseMethod.invoke(null, inputStream) as Boolean
                if (!inputValue) {
                    sdkService.nfcService.isTurnedOff = true
                } else {
                    sdkService.nfcService.isTurnedOff = false
                }
                with(sdkService.nfcService) {
                    if (!initialized) {
                        initialize()
                    }
                }
                sdkService.nfcService.initialized
            }
        }
    }
}
