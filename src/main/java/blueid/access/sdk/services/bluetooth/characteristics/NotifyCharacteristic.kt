/*
 * Turns one GATT characteristic's notifications into a pull-style byte stream: subscribe collects
 * the notification flow in the given scope and pushes each value into a channel, and read suspends
 * until the next value is queued. The channel is created by subscribe, so read must not be called
 * first.
 */
package blueid.access.sdk.services.bluetooth.characteristics

import blueid.access.sdk.services.bluetooth.BluetoothOperations
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattService

class NotifyCharacteristic(
    private val service: ClientBleGattService,
    characteristicUUID: String,
    private val scope: CoroutineScope
) : BluetoothOperations {

    private val rxCharUUID: UUID = UUID.fromString(characteristicUUID)
    /**
     * Looked up once on first access and null when the service has no characteristic with this
     * UUID.
     */
    private val characteristic by lazy { service.findCharacteristic(rxCharUUID) }
    private lateinit var channel: Channel<ByteArray>

    override suspend fun subscribe() {
        // Repeat calls return early. A missing characteristic also leaves the channel unset.
        if (::channel.isInitialized || characteristic == null) return

        // The unlimited buffer keeps the collector from suspending, so notifications queue until
        // read takes them.
        channel = Channel(Channel.UNLIMITED)
        characteristic
            ?.getNotifications()
            ?.catch {
                // Cancelling makes a pending or later read fail instead of waiting forever after a
                // flow error.
                channel.cancel()
            }
            ?.onEach {
                channel.send(it.value)
            }
            ?.onCompletion {
                // After the flow ends, read drains the buffered values and then throws because the
                // channel is closed.
                channel.close()
            }
            ?.launchIn(scope)
    }

    override suspend fun read(): ByteArray = channel.receive()

    override suspend fun sendData(data: ByteArray) {
        throw IllegalAccessException("Not implemented")
    }
}
