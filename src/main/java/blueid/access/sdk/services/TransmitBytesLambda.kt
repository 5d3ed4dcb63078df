/*
 * Sends everything left in the buffer over BLE: run drains it into an array, logs the size, then
 * writes it to the session's write characteristic, creating and caching the session's service
 * client on first use.
 */
package blueid.access.sdk.services

import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.services.bluetooth.BleServiceClient
import java.nio.ByteBuffer

class TransmitBytesLambda(
    private val buffer: ByteBuffer,
    private val transport: BlockingTransport,
) {
    suspend fun run() {
        //put data from buffer to byte[] serial
        val serial = ByteArray(buffer.remaining())

        // Advances the buffer position to its limit, so a second run would send an empty array.
        buffer.get(serial)

        transport.logger.info("BlueToothCommunicator",
            "transmit: ${serial.size} bytes on Thread ${Thread.currentThread().name}"
        )
        val deviceSession = transport.connectionLink as BleDeviceSession
        val service = if (deviceSession.service != null) {
            deviceSession.service!!
        } else {
            deviceSession.service = BleServiceClient(deviceSession.client, deviceSession.scope, deviceSession.serviceData)
            deviceSession.service!!
        }
        val bluetoothListener = service.getWriteCharacteristic()
        bluetoothListener.sendData(serial)
    }
}
