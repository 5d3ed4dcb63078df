/*
 * Stops ranging and monitoring of the handler's region and detaches notifiers from the shared
 * manager, so the handler gets no more callbacks. The handler's tracked beacons and their
 * notifications are left as they are.
 */
package blueid.access.sdk.commands.nearby

import blueid.access.sdk.Command
import javax.inject.Inject

class NearbyBeaconStopCommand @Inject constructor(
    private val beaconHandler: NearbyBeaconHandler,
) : Command {
    override fun run(): Boolean {
        try {
            // Stop ranging and remove listeners
            beaconHandler.beaconManager.stopRangingBeacons(beaconHandler.beaconRegion)
            beaconHandler.beaconManager.stopMonitoring(beaconHandler.beaconRegion)
            // Removes every range notifier on the manager, not only this handler.
            beaconHandler.beaconManager.removeAllRangeNotifiers()
            beaconHandler.beaconManager.removeAllMonitorNotifiers()
        } catch (e: Exception) {
            // Failures while stopping are ignored
        }
        // Reported as success even when a stop step threw.
        return true
    }
}
