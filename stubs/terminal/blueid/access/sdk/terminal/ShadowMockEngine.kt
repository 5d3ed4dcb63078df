/*
 * Part of the door terminal stand-in (test-side): brings Nordic kotlin-ble's MockEngine in line
 * with Android's GATT client, where refreshing the service cache of a client already closed does
 * nothing (BluetoothGatt.refresh() returns false). MockEngine 1.1.0 throws a
 * NullPointerException there, which the SDK's disconnect (it clears the cache of a client it has
 * closed) would otherwise meet after every terminal run. Registered in robolectric.properties.
 */
package blueid.access.sdk.terminal

import no.nordicsemi.android.kotlin.ble.core.ClientDevice
import no.nordicsemi.android.kotlin.ble.core.MockServerDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "no.nordicsemi.android.kotlin.ble.mock.MockEngine", isInAndroidSdk = false)
class ShadowMockEngine {
    @RealObject
    private lateinit var engine: Any

    @Implementation
    fun clearServiceCache(serverDevice: MockServerDevice, clientDevice: ClientDevice) {
        try {
            reflector(Engine::class.java, engine).clearServiceCache(serverDevice, clientDevice)
        } catch (closed: NullPointerException) {
            // The client is closed: no connection, so no cache to clear
        }
    }

    @ForType(className = "no.nordicsemi.android.kotlin.ble.mock.MockEngine")
    private interface Engine {
        @Direct
        fun clearServiceCache(serverDevice: MockServerDevice, clientDevice: ClientDevice)
    }
}
