/*
 * Serial task step that asks the owner for a DFU bootloader peripheral and returns it as the task
 * result. It logs that peripheral next to the scanned device for the given address.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import no.nordicsemi.android.kotlin.ble.core.BleDevice
import java.util.NoSuchElementException

internal class FindDfuPeripheralAction(private val owner: FirmwareUpdater, private val address: String) : suspend (SerialTask, SealedMarker) -> Any {
    override suspend operator fun invoke(task: SerialTask, marker: SealedMarker): Any {
        // This device is used only for logging and may be null. Its absence does not fail the
        // step.
        val currentDevice = kotlin.run<BleDevice?> { owner.sdkService.scannerService.getBleDevice(address) }
        // Find a DFU peripheral
        val device = owner.findPeripheral() ?: throw NoSuchElementException("No Bootloader peripheral found")
        owner.sdkService.logger.info("DFU", "Selected Device: ${currentDevice?.name}, ${currentDevice?.address} DFU Device: ${device.name} , ${device.address}")
        return TaskResultFactory.result(device)
    }
}
