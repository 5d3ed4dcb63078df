/*
 * Finds one GATT service by UUID on a connected client and builds wrappers for its notify, write
 * and advertising-read characteristics. Each wrapper and the service are created on first request
 * and then reused. Every characteristic getter goes through getService, so the first getter call
 * runs service discovery and later ones reuse its result. setupCharacteristics builds the notify
 * wrapper and subscribes to it, so it is the call that starts incoming notifications.
 */
package blueid.access.sdk.services.bluetooth

import android.os.ParcelUuid
import blueid.access.sdk.data.BlueServiceData
import blueid.access.sdk.services.bluetooth.characteristics.NotifyCharacteristic
import blueid.access.sdk.services.bluetooth.characteristics.ReadCharacteristic
import blueid.access.sdk.services.bluetooth.characteristics.WriteCharacteristic
import kotlinx.coroutines.CoroutineScope
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattService

class BleServiceClient(
    val client: ClientBleGatt,
    val scope: CoroutineScope,
    val blueServiceData: BlueServiceData
) {
    val serviceUuid: ParcelUuid = blueServiceData.serviceParcelUuid

    /**
     * Null until discovery first succeeds; a failed discovery leaves it null, so the next getter
     * call tries again.
     */
    private var service: ClientBleGattService? = null
    private var readCharacteristic: NotifyCharacteristic? = null
    private var writeCharacteristic: WriteCharacteristic? = null
    private var advertisingCharacteristic: ReadCharacteristic? = null

    /**
     * Builds the advertising characteristic on first use; this may start service discovery through
     * getService.
     */
    private suspend fun preparedAdvertisingCharacteristic(): ReadCharacteristic {
        return advertisingCharacteristic ?: run {
            advertisingCharacteristic = ReadCharacteristic(getService(), blueServiceData.advertisingUUID)
            advertisingCharacteristic!!
        }
    }

    /**
     * Creating the notify wrapper may trigger discovery first; subscribe is then called on it.
     */
    suspend fun setupCharacteristics() {
        getReadCharacteristic().apply {
            subscribe()
        }
    }

    suspend fun getService(): ClientBleGattService {
        return service ?: run {
            val serv = discoverService()
            service = serv
            serv
        }
    }

    suspend fun getReadCharacteristic(): NotifyCharacteristic {
        return readCharacteristic ?: run {
            // The notify wrapper gets the coroutine scope, unlike the write and read wrappers.
            readCharacteristic = NotifyCharacteristic(getService(), blueServiceData.rxUUID, scope)
            readCharacteristic!!
        }
    }

    suspend fun getWriteCharacteristic(): WriteCharacteristic {
        return writeCharacteristic ?: run {
            writeCharacteristic = WriteCharacteristic(getService(), blueServiceData.txUUID)
            writeCharacteristic!!
        }
    }

    /**
     * Runs a full discovery on every call and does no caching; throws IllegalStateException when
     * the UUID is not among the discovered services.
     */
    suspend fun discoverService(): ClientBleGattService {
        val services = client.discoverServices()
        return services.findService(serviceUuid.getUuid()) ?: throw IllegalStateException("Service not found")
    }

}
