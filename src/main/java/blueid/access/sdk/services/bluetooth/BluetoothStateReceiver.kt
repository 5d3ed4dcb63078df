package blueid.access.sdk.services.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.services.BlueEventListenerManager

/**
 * Registered by Sdk for [BluetoothAdapter.ACTION_STATE_CHANGED]; reports the adapter turning on
 * or off as [BlueEventType.BluetoothStateChanged]. The transitional states are not reported.
 */
class BluetoothStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> BlueEventListenerManager.blueFireListeners(BlueEventType.BluetoothStateChanged(true))
            BluetoothAdapter.STATE_OFF -> BlueEventListenerManager.blueFireListeners(BlueEventType.BluetoothStateChanged(false))
        }
    }
}
