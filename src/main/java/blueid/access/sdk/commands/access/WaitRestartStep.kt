/*
 * Waits on the command's restart check for the device, passing the force flag through, then
 * returns a Unit result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask

internal class WaitRestartStep(
    private val command: BlueAccessSynchronizeDeviceCommand,
    private val identityId: String,
    private val deviceId: String,
    private val force: Boolean?
) {
    suspend operator fun invoke(
        task: SerialTask,
        dataAccess: SealedMarker
    ): Any?  {
        val taskResults = TaskResultFactory
        // Any exception thrown while waiting propagates, so no result is returned in that case.
        command.waitUntilDeviceHasBeenRestarted(
            identityId,
            deviceId,
            force
        )
        // Success carries Unit, wrapped through TaskResultFactory like the other steps.
        return taskResults.result(Unit)
    }

}
