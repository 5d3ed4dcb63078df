/*
 * Scans over Bluetooth LE for a device advertising the DFU service UUID and returns the first one
 * found. The Nordic BleScanner is built on the first scan rather than at construction. Each scan
 * call uses the same service filter in low-latency mode, leaves out stored bonded devices, and
 * stops at the first result or when the timeout runs out.
 */
package blueid.access.sdk.dfu

import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanFilter
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanMode
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings
import no.nordicsemi.android.kotlin.ble.core.scanner.FilteredServiceUuid
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner
import kotlin.time.Duration.Companion.seconds

class DeviceScanner(context: Context) {
    /**
     * Created on the first read of scannerLazy.value and reused by later scans.
     */
    private val scannerLazy: Lazy<BleScanner> = lazy { BleScanner(context) }
    private val scanFilter = BleScanFilter(
        serviceUuid = FilteredServiceUuid(ParcelUuid(DfuUuids.dfuServiceUuid))
    )

    // Returns the first device advertising the DFU service, or null on timeout
    suspend fun scan(timeoutSeconds: Int = 10) = withTimeoutOrNull(timeoutSeconds.seconds.inWholeMilliseconds) {
        // firstOrNull collects the flow only until the first result arrives, which ends the scan.
        // With the default of 10 seconds, the timeout is 10000 ms.
        val scanResult = scannerLazy.value.scan(
            listOf(scanFilter),
            BleScannerSettings(BleScanMode.SCAN_MODE_LOW_LATENCY, includeStoredBondedDevices = false)
        ).firstOrNull()
        return@withTimeoutOrNull scanResult?.device
    }
}
