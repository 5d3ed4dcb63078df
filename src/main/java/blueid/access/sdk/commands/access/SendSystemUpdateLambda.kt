/*
 * Sends an encoded system update to a connected device as a terminal command payload and decodes
 * the device's reply as a system status message. The reply handling matches the status-only
 * command: a null reply is an error, and decoding failures are reported uniformly.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.encodeMessage
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.reflect.Method

internal class SendSystemUpdateLambda(
    private val identityId: String,
    private val action: String,
    private val systemUpdate: BlueSystem.BlueSystemUpdate
) {
    suspend operator fun invoke(connection: BlueDevice): BlueSystem.BlueSystemStatus {
        // The update message is serialized with encodeMessage and passed as the command payload.
        val terminal = BlueTerminal.sendTerminalCommand(
            connection,
            identityId,
            action,
            systemUpdate.encodeMessage()
        )
        if (terminal != null) {
            try {
                // The reply is a length-delimited status message
                val method: Method = BlueSystem.BlueSystemStatus::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                // The reply is parsed reflectively with the static parseDelimitedFrom, which
                // expects a length prefix. An empty reply yields null and fails the cast.
                return method.invoke(null, ByteArrayInputStream(terminal)) as BlueSystem.BlueSystemStatus
            } catch (e: Throwable) {
                // Every decoding failure, including reflection errors, is mapped to
                // InvalidArguments.
                throw  BlueError(BlueCore.BlueReturnCode.InvalidArguments,"Error decoding message")
            }
        }
        // A null terminal reply ends here with InvalidState.
        throw  BlueError(BlueCore.BlueReturnCode.InvalidState," While executing terminal command")
    }
}
