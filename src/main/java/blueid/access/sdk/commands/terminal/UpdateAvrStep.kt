/*
 * Performs the flashing step. It passes the downloaded image and the device's current AVR info to
 * the command's updateAVR, and a failed Result becomes a thrown BlueError. While the step runs,
 * command.deviceData points at this task so that progress callbacks can reach it.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem

class UpdateAvrStep(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val identityId: String,
    private val deviceAddress: String
) : suspend (SerialTask, SealedMarker) -> Any? {
    override suspend fun invoke(
        input: SerialTask,
        marker: SealedMarker
    ): Any? {
        val context = marker as SerialTaskRunner
        // UpdateProgressListener writes progress through command.deviceData, so this task must be
        // set before updateAVR starts reporting.
        command.deviceData = input
        // Both come from earlier steps; when the AVR was already current, those steps marked this
        // one SKIPPED, so it does not run.
        val avrData = context.getResult<ByteArray>(AvrCommand.DownloadLatestAVR)
        val blueSystemAVRInfo = context.getResult<BlueSystem.BlueSystemAVRInfo>(AvrCommand.GetCurrentAVRINFO)

        try {
            val updateResult = command.updateAVR(identityId, deviceAddress, avrData, blueSystemAVRInfo)
            updateResult.onSuccess {
                command.sdkService.logger.info(BlueUpdateAccessDeviceAVRCommand.TAG, "AVR update started successfully")
            }.onFailure { error ->
                command.sdkService.logger.error(BlueUpdateAccessDeviceAVRCommand.TAG, "Error during AVR update: ${error.message}", error)
                // Throwing from onFailure leaves the try block, and the finally block still clears
                // deviceData before the error propagates.
                throw BlueError(BlueCore.BlueReturnCode.Error, "AVR update failed: ${error.message}", error)
            }
        } finally {
            // deviceData is cleared after both success and failure, so any later progress callback
            // finds no task and only logs.
            command.deviceData = null
        }
        // On success the step yields a null result.
        return TaskResultFactory.result(null)
    }
}
