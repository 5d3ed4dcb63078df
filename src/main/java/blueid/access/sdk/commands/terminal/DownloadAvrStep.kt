/*
 * Downloads the AVR image as a step of a SerialTaskRunner, reading the AVRInfo that the
 * CheckIfAVRUpdateNeeded step stored and returning the downloaded data as this step's result.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.network.dto.AVRInfo
import blueid.access.sdk.utils.I18nHolder

class DownloadAvrStep(
    private val command: BlueUpdateAccessDeviceAVRCommand
) : suspend (SerialTask, SealedMarker) -> Any? {
    override suspend fun invoke(
        input: SerialTask,
        marker: SealedMarker
    ): Any? {
        val context = marker as SerialTaskRunner
        // If no AVRInfo was stored, the step returns a null result and downloads nothing.
        val avrInfo = context.getResult(AvrCommand.CheckIfAVRUpdateNeeded) as AVRInfo? ?: return TaskResultFactory.result(null)
        input.labelFlow.value = I18nHolder.i18n.downloadingAVR.format(avrInfo.major, avrInfo.minor, avrInfo.build)
        // UpdateAvrStep later reads this data back under DownloadLatestAVR.
        return TaskResultFactory.result(command.downloadAVRData(avrInfo.url))
    }
}
