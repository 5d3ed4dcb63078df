/*
 * Reports whether device location is turned on by asking LocationManagerCompat about the system
 * LocationManager; BluetoothPermissionCommand uses this on older Android versions.
 */
package blueid.access.sdk.commands.onshot

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import blueid.access.sdk.Command

internal class LocationEnabledCommand(
    private val context: Context
) : Command {
    override fun run(): Boolean = LocationManagerCompat.isLocationEnabled(
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    )
}
