/*
 * A serial-task step that takes the token and system status from earlier tasks on the runner,
 * pushes the status to the backend and returns the status object. It must run after the
 * GetAuthenticationToken and GetSystemStatus tasks.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.pb.BlueSDK.BlueSystemStatusExt

/**
 * Task step that pushes the device system status to the backend and returns it.
 */
internal class PushSystemStatusStep(
    private val command: BlueAccessSynchronizeDeviceCommand,
) : suspend (SerialTask, SealedMarker) -> Any? {
    override suspend fun invoke(
        @Suppress("UNUSED_PARAMETER") step: SerialTask,
        root: SealedMarker,
    ): Any? {
        // The cast throws ClassCastException if the root is not a SerialTaskRunner.
        val runner = root as SerialTaskRunner
        val token = runner.getResult<String>(ConfigOperation.GetAuthenticationToken)
        val statusExt = runner.getResult<BlueSystemStatusExt>(ConfigOperation.GetSystemStatus)
        command.pushDeviceSystemStatus(statusExt.status, token)
        // The whole extended status is returned, not only the status pushed above.
        return TaskResultFactory.result(statusExt)
    }
}
