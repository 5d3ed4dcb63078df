/*
 * Turns the cached token into a ping request, writes its bytes straight to the transport, and
 * decodes the reply as a length-prefixed version info message; a null reply raises InvalidState.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

internal suspend fun versionInfoRequest(
    transport: BlueDevice,
    command: BlueAccessPingUnclaimedDeviceCommand,
    cachedData: CachedUnclaimedDeviceAccess
): BlueCore.BlueVersionInfo {
    val request = command.toPingToken(cachedData.token)
    val encoded = transport.writeBytes(request.toByteArray())
    return encoded?.let {
        try {
            val decoder = BlueCore.BlueVersionInfo::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            // Any decode failure, including an empty reply whose parse yields null, is reported as
            // InvalidArguments.
            decoder.invoke(null, ByteArrayInputStream(encoded)) as BlueCore.BlueVersionInfo
        } catch (th: Throwable) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, "While executing terminal command")
}
