/*
 * Serial task step that flashes firmware onto the DFU peripheral using results from earlier steps
 * of the same runner: the latest firmware info, the prepared binary path and the found peripheral.
 * It labels the task with the target version and registers it on the owner while the update runs.
 * It returns an empty result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.network.dto.BlueLatestFirmwareResult
import blueid.access.sdk.utils.I18nHolder
import no.nordicsemi.android.kotlin.ble.core.BleDevice
import java.nio.file.Path

internal class UpdateFirmwareAction(private val owner: FirmwareUpdater, private val testMode: Boolean?) : suspend (SerialTask, SealedMarker) -> Any {
    override suspend operator fun invoke(task: SerialTask, marker: SealedMarker): Any {
        // Throws ClassCastException unless the marker is a SerialTaskRunner. This lets getResult
        // be called below.
        marker as SerialTaskRunner
        // The three named steps must have run earlier in this runner, or these casts fail.
        val latestFirmwareInfo = marker.getResult(FirmwareOperation.CheckLatestFirmware) as BlueLatestFirmwareResult
        val firmwareBinaryFile = marker.getResult(FirmwareOperation.PrepareUpdate) as Path
        val bleDevice = marker.getResult(FirmwareOperation.FindDfuPeripheral) as BleDevice
        owner.sdkService.logger.info("DFU", "Update Firmware Device: ${bleDevice.name}")
        task.labelFlow.value = "${I18nHolder.i18n.dfuUpdateFWLabel} (${owner.getFirmwareVersion(latestFirmwareInfo, testMode)})"
        // The task stays on the owner only while the update runs.
        owner.currentTask = task
        try {
            owner.update(bleDevice, firmwareBinaryFile)
        } finally {
            // Release the DFU controller and task once the update has ended
            owner.dfuController = null;
            owner.currentTask = null;
        }
        return TaskResultFactory.result(null)
    }
}
