/*
 * Exposes one GATT characteristic, found by UUID on first use, as a source of its current value
 * bytes.
 */
package blueid.access.sdk.services.bluetooth.characteristics

import blueid.access.sdk.services.bluetooth.BluetoothOperations
import java.util.UUID
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattService

/**
 * Read-only adapter: each read call performs one GATT read. The other operations throw.
 */
class ReadCharacteristic(
    private val service: ClientBleGattService,
    characteristicUUID: String,
) : BluetoothOperations {

    private val mfCharacteristicUUId: UUID = UUID.fromString(characteristicUUID)
    private val characteristic by lazy { service.findCharacteristic(mfCharacteristicUUId) }

    override suspend fun subscribe() {
        throw IllegalAccessException("Not implemented")
    }

    /**
     * A characteristic missing from the service gives an empty array rather than an exception, so
     * callers cannot tell it from an empty value.
     */
    override suspend fun read(): ByteArray =
        characteristic?.read()?.value ?: byteArrayOf()

    override suspend fun sendData(data: ByteArray) {
        throw IllegalAccessException("Not implemented")
    }
}
