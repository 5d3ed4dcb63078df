/*
 * Sends a terminal command for one action to a device under an identity and decodes the reply as a
 * system status. A missing reply becomes InvalidState, and any decoding failure becomes
 * InvalidArguments.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class FetchSystemStatus(private val identityId: String, private val action: String) {
    suspend operator fun invoke(device: BlueDevice): BlueSystem.BlueSystemStatus {
        val response =  BlueTerminal.sendTerminalCommand(
            device, identityId, action, null
        ) ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")

        return try {
            // The response holds a length-delimited status message
            (BlueSystem.BlueSystemStatus::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(response))) as BlueSystem.BlueSystemStatus
        } catch (e: Throwable) {
            // Any Throwable from the reflective lookup or parse, such as a truncated reply, ends
            // up here, and its cause is dropped.
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
