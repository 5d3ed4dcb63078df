/*
 * Answers whether Bluetooth can be used, as the string GRANTED or DENIED, based on I18nHolder's
 * Bluetooth state and, on older Android versions, on location.
 */
package blueid.access.sdk.commands.onshot

import android.content.Context
import android.os.Build
import blueid.access.sdk.Command
import blueid.access.sdk.services.bluetooth.BluetoothState
import blueid.access.sdk.utils.I18nHolder
import javax.inject.Inject

class BluetoothPermissionCommand @Inject constructor(
    private val context: Context
) : Command {
    override fun run(first: Any?, second: Any?, third: Any?): String = run()

    /**
     * On API level 30 (R) and below, disabled location services give DENIED before the Bluetooth
     * state is checked.
     */
    override fun run(): String = if (
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
        && LocationEnabledCommand(context).run().not()
    ) {
        DENIED
    } else when (I18nHolder.bluetoothState(context)) {
        BluetoothState.ENABLED -> GRANTED
        else -> DENIED
    }

    companion object {
        const val GRANTED = "granted"
        const val DENIED = "denied"
    }
}
