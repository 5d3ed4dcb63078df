/*
 * Reports whether Bluetooth is on by asking I18nHolder for the adapter each time the property is
 * read; no adapter counts as disabled.
 */
package blueid.access.sdk.services.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import blueid.access.sdk.services.BluetoothScannerService
import blueid.access.sdk.utils.I18nHolder

class BluetoothStateChecker(val context: Context, val scanner: BluetoothScannerService) {
    val isBluetoothEnabled: Boolean
        get() {
            val bluetoothAdapter: BluetoothAdapter? = I18nHolder.getBluetoothAdapter(context)
            return bluetoothAdapter?.isEnabled ?: false
        }
}
