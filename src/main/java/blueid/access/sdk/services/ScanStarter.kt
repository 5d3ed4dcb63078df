/*
 * Runs a continuous BLE scan and turns its results into known devices and listener events. start
 * sets the service's scanning flag and then collects the scanner flow. Each result creates or
 * refreshes a ScannedPeripheral keyed by a display name. After that, every stored peripheral is
 * sent to analytics and added to BlueDeviceManager.devices again, which fires DeviceAdded or
 * DeviceUpdated. Collection ends when isScanning becomes false, on an error, or when the flow
 * completes.
 */
package blueid.access.sdk.services

import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.services.bluetooth.BlueDeviceManager
import blueid.access.sdk.services.bluetooth.BluetoothDeviceConnection
import java.util.Date
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanMode
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResults
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings

internal class ScanStarter(private val service: BluetoothScannerService) {
    suspend fun start() {
        // The flag must be true before collecting, because takeWhile checks it for each result,
        // and a false flag stops the scan at the first result.
        service.isScanning = true
        service.lastTimeSuccessScan = Date()
        service.scanner
            .scan(
                filters = service.filters,
                settings = BleScannerSettings(
                    BleScanMode.SCAN_MODE_BALANCED,
                    0L,
                    false
                )
            )
            .catch { cause: Throwable ->
                service.logger.info(
                    tag = "ScannerService",
                    message = "scan error: ${cause.message}"
                )
                // A scan error is logged and swallowed here, so it does not propagate out of
                // start.
                service.stopScan()
            }
            .onCompletion {
                // This also runs when takeWhile stops the flow, because the abort is seen upstream
                // as completion.
                service.stopScan()
            }
            .takeWhile { service.isScanning }
            .collectLatest { scanResult: BleScanResult ->
                val advertisement = scanResult.data
                val serverDevice = scanResult.device
                // The key falls back from the device name to the advertised name and then to the
                // address, so an unnamed device with no scan record is keyed by its address.
                val name = serverDevice.name
                    ?: advertisement?.scanRecord?.deviceName ?: serverDevice.address

                // A result with no advertisement data gets an empty result list instead of null.
                val appResults = if (advertisement != null) listOf(advertisement) else emptyList()
                val bleScanResults = BleScanResults(serverDevice, appResults)
                // Devices that share a name share one entry, and the latest result overwrites its
                // scanResults.
                if (service.scannedPeripheral.containsKey(name)) {
                    service.scannedPeripheral[name]?.apply {
                        this.scanResults = bleScanResults
                        this.device.lastSeen = Date()
                    }
                    service.logger.info(
                        tag = "ScannerService",
                        message = "Device: ${serverDevice.name} last seen at ${service.scannedPeripheral[name]?.device?.lastSeen}"
                    )
                } else {
                    val device = service.getDevice(
                        deviceId = name,
                        address = serverDevice.address
                    )
                    service.scannedPeripheral[name] =
                        ScannedPeripheral(device = device, scanResults = bleScanResults)
                }
                service.logger.info(
                    tag = "ScannerService",
                    message = "scanResults: ${serverDevice.name}"
                )
                // The loop walks every stored peripheral, not just the current one, so each scan
                // result resends analytics and an event for all known devices.
                for (scanned in service.scannedPeripheral.entries) {
                    val peripheralResults = scanned.value.scanResults
                    val device = scanned.value.device

                    // This cast throws ClassCastException if getDevice ever returned some other
                    // device type.
                    val uniqueId = (device as BluetoothDeviceConnection).getDeviceInfo().deviceId
                    service.sendAnalyticsForPeripheral(
                        deviceName = uniqueId,
                        scanResults = peripheralResults
                    )

                    // A device already known is re-inserted and reported as updated
                    val hasBeenAdded = BlueDeviceManager.devices.add(device)
                    if (hasBeenAdded) {
                        BlueEventListenerManager.blueFireListeners(
                            BlueEventType.DeviceAdded(
                                data = device.getDeviceInfo()
                            )
                        )
                    } else {
                        BlueDeviceManager.devices.remove(device)
                        BlueDeviceManager.devices.add(device)
                        BlueEventListenerManager.blueFireListeners(
                            BlueEventType.DeviceUpdated(
                                data = device.getDeviceInfo()
                            )
                        )
                    }
                }
                // This refresh marks the time of the most recently processed result.
                service.lastTimeSuccessScan = Date()
                val keys: Set<String> = service.scannedPeripheral.keys
                val devices: Int = service.scannedPeripheral.size
                service.logger.info(
                    tag = "ScannerService",
                    message = "scan devices: $devices $keys thread ${Thread.currentThread()}"
                )
            }
        service.logger.info(
            tag = "ScannerService",
            message = "Scanning Started"
        )
    }
}
