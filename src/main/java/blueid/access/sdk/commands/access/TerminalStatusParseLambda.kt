/*
 * Sends a status action to a connected Bluetooth device and decodes the reply into a
 * BlueSystemStatus. A missing reply raises InvalidState. A reply that cannot be parsed raises
 * InvalidArguments, so callers always get either a status or a BlueError.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class TerminalStatusParseLambda(private val identityId: String, private val action: String) {
    suspend operator fun invoke(device: BlueDevice): BlueSystem.BlueSystemStatus {
        // No payload is passed with the action. A null result means the terminal returned no data,
        // which is handled in the else branch.
        val messageData = BlueTerminal.sendTerminalCommand(device, identityId, action, null)
        val terminalStatus: BlueSystem.BlueSystemStatus
        if (messageData != null) {
            try {
                // The reply is read as one length-prefixed message through reflection on
                // parseDelimitedFrom. Any failure, including a null parse result failing the cast,
                // is mapped to InvalidArguments.
                terminalStatus =
                    BlueSystem.BlueSystemStatus::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                        .invoke(null, ByteArrayInputStream(messageData)) as BlueSystem.BlueSystemStatus
            } catch (e: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        } else {
            throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
        }
        return terminalStatus
    }
}
