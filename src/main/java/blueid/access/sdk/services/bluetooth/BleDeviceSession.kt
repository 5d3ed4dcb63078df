package blueid.access.sdk.services.bluetooth

import blueid.access.sdk.data.BlueServiceData
import kotlinx.coroutines.CoroutineScope
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt

class BleDeviceSession(
    val client: ClientBleGatt,
    val scope: CoroutineScope,
    val serviceData: BlueServiceData,
    val mtu: Int
): BluetoothListener {
    /**
     * Stored when the connection is set up (or by the first transmit), then reused.
     */
    var service: BleServiceClient? = null
}
