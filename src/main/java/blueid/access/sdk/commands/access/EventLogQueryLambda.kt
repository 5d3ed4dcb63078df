/*
 * Sends an encoded event log query to a device as a terminal command and decodes the reply into an
 * event log result. A missing reply or a decoding failure is turned into a BlueError.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.encodeMessage

import java.io.ByteArrayInputStream

class EventLogQueryLambda constructor(
    private val identityId: String,
    private val action: String,
    private val query: BlueSystem.BlueEventLogQuery,
) : suspend (BlueDevice) -> BlueSystem.BlueEventLogResult {
    override suspend fun invoke(device: BlueDevice): BlueSystem.BlueEventLogResult {
        val results = BlueTerminal.sendTerminalCommand(
            device,
            identityId,
            action,
            encodeMessage(query)
        )

        if (results != null) {
            try {
                // The reply is read as a length-delimited protobuf message. Any Throwable raised
                // while decoding, not only a parse error, is reported as InvalidArguments.
                return BlueSystem.BlueEventLogResult.parseDelimitedFrom(ByteArrayInputStream(results))
            } catch (ex: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        } else {
            throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
        }
    }
}
