/*
 * Sends an encoded system log query to a device as a terminal command and decodes the reply bytes
 * into a log result. A null reply becomes an InvalidState error. Any failure while decoding
 * becomes an InvalidArguments error.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSystem.BlueSystemLogQuery
import blueid.access.sdk.pb.BlueSystem.BlueSystemLogResult
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.I18nHolder
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class FetchSystemLogsAction(private val identityId: String, private val action: String?, private val query: BlueSystemLogQuery) : suspend (BlueDevice) -> BlueSystemLogResult {
    override suspend operator fun invoke(device: BlueDevice): BlueSystemLogResult {
        val bytes = BlueTerminal.sendTerminalCommand(device, identityId, action, I18nHolder.encode(query))
            ?: throw BlueError(BlueReturnCode.InvalidState, " While executing terminal command")

        return try {
            // Looks up the static protobuf parse method by reflection and calls it with a null
            // receiver. It expects the reply to start with a varint length prefix.
            @Suppress("UNCHECKED_CAST")
            val method = (BlueSystemLogResult::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            ))
            method.invoke(null, ByteArrayInputStream(bytes)) as BlueSystemLogResult
        } catch (e: Throwable) {
            // Catching Throwable maps both reflection failures and malformed bytes to this single
            // error.
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
