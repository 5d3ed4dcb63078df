/*
 * Reads the device's current system status over the terminal, then fetches the system config for
 * that device. The fetch is forced when the status has no config id. The authentication token must
 * already be stored by the GetAuthenticationToken step.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.pb.BlueSystem

internal class SynchronizeConfig (
    private val identityId: String,
    private val deviceId: String,
    private val command: BlueAccessSynchronizeDeviceCommand
){
    suspend operator fun invoke(
        task: SerialTask,
        dataAccess: SealedMarker
    ): Any?  {
        // The cast throws ClassCastException if the runner is not a SerialTaskRunner.
        dataAccess as SerialTaskRunner

        val appToken = dataAccess.getResult<String>(ConfigOperation.GetAuthenticationToken)
        val statusActionSettings = blueid.access.sdk.core.StatusAction.instance
        val status = BlueTerminal.runTerminal(
            deviceId,
            statusActionSettings.timeout,
            FetchSystemStatus(identityId, statusActionSettings.name)::invoke
        )

        // For example, a status lacking configId, or with configId "", gives force = true.
        val forceUpdate = !status.hasConfigId() || status.configId.isEmpty()
        return TaskResultFactory.result(
            command.getBlueSystemConfig(
                deviceId,
                force = forceUpdate,
                appToken = appToken
            )
        )
    }
}
