/*
 * Sends byte payloads to one GATT characteristic, found by UUID on first use. Only sendData works,
 * since subscribe and read throw IllegalAccessException.
 */
package blueid.access.sdk.services.bluetooth.characteristics

import blueid.access.sdk.services.bluetooth.BluetoothOperations
import java.util.UUID
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattService
import no.nordicsemi.android.kotlin.ble.core.data.BleWriteType
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

class WriteCharacteristic(
    private val service: ClientBleGattService,
    characteristicUUID: String,
) : BluetoothOperations {

    private val txCharUUID: UUID = UUID.fromString(characteristicUUID)
    private val characteristic by lazy { service.findCharacteristic(txCharUUID) }

    override suspend fun subscribe() {
        throw IllegalAccessException("Not implemented")
    }

    override suspend fun read(): ByteArray {
        throw IllegalAccessException("Not implemented")
    }

    override suspend fun sendData(data: ByteArray) {
        // The payload is written in pieces without waiting for a response to each write. If the
        // service has no characteristic with this UUID, nothing is sent and no error is raised.
        characteristic?.splitWrite(DataByteArray(data), BleWriteType.NO_RESPONSE)
    }
}
