/*
 * Sends a terminal command without a payload to a connected device and decodes the reply as a
 * system status message.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.reflect.Method

internal class SendStatusCommandLambda(private val identityId: String, private val action: String) {
    suspend operator fun invoke(connection: BlueDevice): BlueSystem.BlueSystemStatus {
        val terminal = BlueTerminal.sendTerminalCommand(connection, identityId, action, null)
        if (terminal != null) {
            try {
                // The reply is a length-delimited status message
                val method: Method = BlueSystem.BlueSystemStatus::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                // parseDelimitedFrom is static, hence the null receiver. It reads a varint length,
                // then that many bytes. An empty reply yields null, which fails the non-null cast.
                return method.invoke(null, ByteArrayInputStream(terminal)) as BlueSystem.BlueSystemStatus
            } catch (throwable: Throwable) {
                // Reflection, parse and cast failures are all reported as InvalidArguments.
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        }
        // Reached only when the terminal returned no reply.
        throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
    }
}
