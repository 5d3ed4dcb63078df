/*
 * Starts beacon ranging after checking, in order, that an activity is available, that the
 * notification and fine location permissions pass hasPermission, that notifications are enabled,
 * and that the Bluetooth permission command did not return "denied". Any failed check throws
 * BlueError with InvalidState and nothing is started. On success it switches the shared handler to
 * foreground-service scanning and starts ranging its region with the handler as range notifier. It
 * retries the foreground service once if the manager reports that its start failed.
 */
package blueid.access.sdk.commands.nearby

import android.Manifest
import androidx.activity.ComponentActivity
import blueid.access.sdk.Command
import blueid.access.sdk.commands.onshot.BluetoothPermissionCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.utils.hasPermission
import blueid.access.sdk.utils.isNotificationEnabled
import javax.inject.Inject
import javax.inject.Provider

class NearbyBeaconStartCommand  @Inject constructor(
    private val activityProvider: Provider<ComponentActivity>,
    private val permissionCommand: BluetoothPermissionCommand,
    private val beaconHandler: NearbyBeaconHandler,
) : Command {
    override fun run(): Boolean {
        val activity = activityProvider.get() ?: throw BlueError(
            BlueReturnCode.InvalidState, "Activity context is required"
        )
        if (!activity.hasPermission(
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            throw BlueError(
                BlueReturnCode.InvalidState,
                "Notification permission is required in manifest for beacon background scanning"
            )
        }
        if (!activity.isNotificationEnabled()) {
            throw BlueError(
                BlueReturnCode.InvalidState, "Notification permission is not granted"
            )
        }
        if (!activity.hasPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            throw BlueError(
                BlueReturnCode.InvalidState,
                "Location permission is required in manifest for beacon scanning"
            )
        }
        // Only the exact result "denied" stops here; any other result lets scanning start.
        if (permissionCommand.run() == "denied") {
            throw BlueError(
                BlueReturnCode.InvalidState, "Location or Bluetooth permission is denied"
            )
        }
        // Settings are replaced before ranging so the first scan already uses the foreground
        // service strategy.
        beaconHandler.enableForegroundServiceScanning()

        beaconHandler.beaconManager.startRangingBeacons(beaconHandler.beaconRegion)
        beaconHandler.beaconManager.addRangeNotifier(beaconHandler)

        // Checked right after ranging starts; the retry's own outcome is not checked, so run still
        // returns true.
        if (beaconHandler.beaconManager.foregroundServiceStartFailed()) {
            beaconHandler.logger.info(
                "BlueBeaconsManager",
                "Restarting foreground service scanning after failed to start"
            )
            beaconHandler.beaconManager.retryForegroundServiceScanning()
        }

        return true
    }
}
