/*
 * Sends a terminal command with a null payload for an identity over a device transport, then
 * decodes the reply as a length-prefixed AVR info protobuf message; a null reply raises an
 * InvalidState error.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

internal suspend fun avrInfoRequest(
    transport: BlueDevice,
    identityId: String,
    action: String
): BlueSystem.BlueSystemAVRInfo {
    val encoded = BlueTerminal.sendTerminalCommand(transport, identityId, action, null)

    return encoded?.let {
        try {
            val decoder = BlueSystem.BlueSystemAVRInfo::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            // An empty reply makes parseDelimitedFrom return null, so the non-null cast fails and
            // the catch reports InvalidArguments.
            decoder.invoke(null, ByteArrayInputStream(encoded)) as BlueSystem.BlueSystemAVRInfo
        } catch (th: Throwable) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
}
