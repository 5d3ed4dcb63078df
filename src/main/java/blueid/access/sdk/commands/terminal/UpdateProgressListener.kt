package blueid.access.sdk.commands.terminal

import blueid.access.sdk.services.TimberSentryLogger

class UpdateProgressListener(
    private val command: BlueUpdateAccessDeviceAVRCommand
) : (Double) -> Unit {
    override fun invoke(progress: Double) {
        (command.sdkService.logger as TimberSentryLogger).info(BlueUpdateAccessDeviceAVRCommand.TAG, "AVR update progress: $progress%")
        // Outside an UpdateAvrStep run deviceData is null, so progress is only logged.
        command.deviceData?.progressFlow?.value = progress.toFloat()
    }
}
