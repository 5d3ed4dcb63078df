/*
 * Stops nearby beacon scanning when the cancel-scanning broadcast arrives, and ignores all other
 * actions.
 */
package blueid.access.sdk.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import blueid.access.sdk.Sdk
import blueid.access.sdk.commands.nearby.NearbyBeaconStopCommand
import blueid.access.sdk.di.DaggerSdkComponent

class CancelScanningReceiver : BroadcastReceiver() {
    lateinit var nearByDeActivation: NearbyBeaconStopCommand
    override fun onReceive(context: Context, intent: Intent) {
        // The command is fetched on each broadcast, and Sdk.sdkComponent must already be a
        // DaggerSdkComponent or the cast throws.
        nearByDeActivation =
            (Sdk.sdkComponent as DaggerSdkComponent).nearbyStopProvider.get()

        when (intent.action) {
            "blueid.sdk.ACTION_CANCEL_SCANNING" -> nearByDeActivation.run()
        }
    }
}
