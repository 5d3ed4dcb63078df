package blueid.access.sdk.services

import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.services.bluetooth.BleServiceClient

/**
 * Request Coroutine which handles request state
 *
 * @property bluetoothService service which uses BLE connection link
 */
class BluetoothTransceiveCoroutine(
    private val bluetoothService: BlockingTransport
) {
    /**
     * Runs request and waits for it to finish
     *
     * @return the response bytes
     */
    suspend fun run(): ByteArray {
        val device = bluetoothService.connectionLink
        // The link must be a BleDeviceSession. The service client is created once and cached on
        // the session for later calls.
        val service = (device as BleDeviceSession).service
            ?: BleServiceClient(device.client, device.scope, device.serviceData).also { device.service = it }
        return service.getReadCharacteristic().read()
    }
}
