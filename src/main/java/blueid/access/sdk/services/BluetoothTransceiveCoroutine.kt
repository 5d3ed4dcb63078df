package blueid.access.sdk.services

import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.services.bluetooth.BleServiceClient

/**
 * Request Coroutine which handles request state
 *
 * @property transport transport whose BLE connection link is used
 */
class BluetoothTransceiveCoroutine(
    private val transport: BlockingTransport
) {
    /**
     * Runs request and waits for it to finish
     *
     * @return the response bytes
     */
    suspend fun run(): ByteArray {
        val device = transport.connectionLink
        // The link must be a BleDeviceSession. The service client is created once and cached on
        // the session for later calls.
        val service = (device as BleDeviceSession).service
            ?: BleServiceClient(device.client, device.scope, device.serviceData).also { device.service = it }
        return service.getReadCharacteristic().read()
    }
}
