/*
 * Logs each update progress value. While UpdateAvrStep has command.deviceData set, it also copies
 * the value into that task's progressFlow as a Float.
 */
package blueid.access.sdk.commands.terminal

class UpdateProgressListener(
    private val command: BlueUpdateAccessDeviceAVRCommand
) : (Double) -> Unit {
    override fun invoke(progress: Double) {
        command.sdkService.logger.info(BlueUpdateAccessDeviceAVRCommand.TAG, "AVR update progress: $progress%")
        command.deviceData?.progressFlow?.value = progress.toFloat()
    }
}
