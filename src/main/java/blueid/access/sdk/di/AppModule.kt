/*
 * Holds the shared inputs that the dependency factories read: the context, service data, REST base
 * URL, kiosk websocket URL, beacon manager and current activity provider.
 */
package blueid.access.sdk.di

import android.content.Context
import blueid.access.sdk.data.BlueServiceData
import org.altbeacon.beacon.BeaconManager

class AppModule constructor(
  val context: Context,
  val serviceData: BlueServiceData,
  currentActivityProvider: FrontActivityProvider,
  val baseUrl: String,
  val kioskWebsocketUrl: String,
  val beaconManager: BeaconManager
) {
    /**
     * Exposed only as a CurrentActivityProvider, so callers cannot set frontActivity.
     */
    val activityProvider: CurrentActivityProvider = currentActivityProvider
}
