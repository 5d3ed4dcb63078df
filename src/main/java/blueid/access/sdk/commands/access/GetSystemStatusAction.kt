/*
 * Serial task step that wraps the command's system status for the given identity and device in a
 * task result, ignoring task and marker.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask

internal class GetSystemStatusAction(private val command: BlueAccessSynchronizeDeviceCommand, private val identityId: String, private val deviceId: String) : suspend (SerialTask, SealedMarker) -> Any {
    override suspend operator fun invoke(task: SerialTask, marker: SealedMarker): Any =
        TaskResultFactory.result(command.getSystemStatus(identityId, deviceId))
}
