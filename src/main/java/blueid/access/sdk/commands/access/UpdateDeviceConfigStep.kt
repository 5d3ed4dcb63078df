/*
 * Pushes the config from the GetDeviceConfig step to the device and returns the resulting status
 * with a task status.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.pb.BlueSystem

internal class UpdateDeviceConfigStep(
    private  val command: BlueAccessSynchronizeDeviceCommand,
    private val identityId: String,
    private val deviceId: String
){

    suspend operator fun invoke(
        task: SerialTask,
        dataAccess: SealedMarker
    ): Pair<BlueSystem.BlueSystemStatus?, TaskStatus> {
        val config = (dataAccess as SerialTaskRunner)
            .getResult<BlueSystem.BlueSystemConfig?>(ConfigOperation.GetDeviceConfig)
        val status = command.updateDevice(
            identityId,
            deviceId,
            config
        )

        // updateDevice runs even when config is null. A null config marks the step SKIPPED rather
        // than failed, and the returned status is still passed on.
        return Pair(
            status,
            if(config != null) TaskStatus.SUCCEEDED
            else TaskStatus.SKIPPED)
    }
}
