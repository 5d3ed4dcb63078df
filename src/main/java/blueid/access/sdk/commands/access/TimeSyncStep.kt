/*
 * Reports whether the device clock was set, using the status stored by the UpdateDeviceConfig
 * step, which must run first. The result is SUCCEEDED if timeWasSet and SKIPPED otherwise, with no
 * value either way.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.pb.BlueSystem

internal class TimeSyncStep {
    suspend operator fun invoke(task: SerialTask, dataAccess: SealedMarker): Pair<Any?, TaskStatus> {
        dataAccess as SerialTaskRunner

        val status = dataAccess.getResult<BlueSystem.BlueSystemStatus>(ConfigOperation.UpdateDeviceConfig)


        return if(status.settings.timeWasSet) {
            null to TaskStatus.SUCCEEDED
        } else {
          null to TaskStatus.SKIPPED
        }
    }
}
