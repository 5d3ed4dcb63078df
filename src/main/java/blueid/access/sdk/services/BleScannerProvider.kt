/*
 * A factory function that builds a new Nordic BLE scanner from the scanner service's context on
 * each call.
 */
package blueid.access.sdk.services

internal class BleScannerProvider(
    private val service: BluetoothScannerService
) : () -> no.nordicsemi.android.kotlin.ble.scanner.BleScanner {
    override fun invoke(): no.nordicsemi.android.kotlin.ble.scanner.BleScanner {
        return no.nordicsemi.android.kotlin.ble.scanner.BleScanner(service.context)
    }
}
