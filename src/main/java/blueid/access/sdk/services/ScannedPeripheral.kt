/*
 * Pairs a found device with its scan results, which stay reassignable.
 */
package blueid.access.sdk.services

import blueid.access.sdk.services.bluetooth.BlueDevice
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResults

data class ScannedPeripheral(
    val device: BlueDevice,
    var scanResults: BleScanResults
)
