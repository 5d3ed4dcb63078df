package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.ErrorStates
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.TimberSentryLogger

class UpdateAvrStep(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val deviceName: String,
    private val deviceAddress: String
) : CoroutineHandler {
    override suspend fun invoke(
        input: SerialTask,
        context: SerialTaskRunner
    ): ErrorStates? {
        // deviceData lets UpdateProgressListener reach this task's progressFlow; the finally block
        // clears it whether updateAVR succeeds or throws.
        command.deviceData = input
        // Either value may be null if its earlier step produced none; both go to updateAVR
        // unchanged.
        val avrData = context.getResult(AvrCommand.DownloadLatestAVR) as ByteArray?
        val blueSystemAVRInfo = context.getResult(AvrCommand.GetCurrentAVRINFO) as BlueSystem.BlueSystemAVRInfo?

        try {
            val updateResult = command.updateAVR(deviceName, deviceAddress, avrData, blueSystemAVRInfo)
            updateResult.onSuccess {
                (command.sdkService.sentryLog as TimberSentryLogger).info(BlueUpdateAccessDeviceAVRCommand.TAG, "AVR update started successfully")
            }.onFailure { error ->
                (command.sdkService.sentryLog as TimberSentryLogger).error(BlueUpdateAccessDeviceAVRCommand.TAG, "Error during AVR update: ${error.message}", error)
                // A failed Result becomes a thrown BlueError with the original error as cause.
                throw BlueError(BlueCore.BlueReturnCode.Error, "AVR update failed: ${error.message}", error)
            }
        } finally {
            command.deviceData = null
        }
        return SealedMarker.result(null)
    }
}
