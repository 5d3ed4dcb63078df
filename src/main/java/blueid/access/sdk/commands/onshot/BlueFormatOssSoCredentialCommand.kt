/*
 * Checks the single argument and runs FormatOssSoCredentialRunner with it on the service's
 * dispatcher, suspending until the runner finishes, then returns Unit. A null argument throws
 * InvalidArguments with a message naming String. A String argument is used as it is.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.commands.access.ClassSimpleNameBuilder
import blueid.access.sdk.commands.access.ObjectSimpleNameBuilder
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.services.SocketServices
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.withContext

class BlueFormatOssSoCredentialCommand(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any {
        if (arg0 == null) {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                ClassSimpleNameBuilder.appendSimpleName(String::class.java, StringBuilder("Argument is null for type "))
            )
        }
        val protoMessage = if (arg0 is String) {
            arg0
        } else {
            // String does not implement the protobuf Message interface, so this test holds for
            // every non-String argument, and such an argument is rejected with InvalidArguments
            // naming its runtime type.
            if (!Message::class.java.isAssignableFrom(String::class.java) || arg0 !is ByteArray) {
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    ObjectSimpleNameBuilder.appendSimpleName(arg0, StringBuilder("Else Invalid argument type: "))
                )
            }
            String::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(arg0)) as String
        }
        withContext(sdkService.dispatcher) { FormatOssSoCredentialRunner(this@BlueFormatOssSoCredentialCommand, protoMessage).run() }
        return Unit
    }
}
