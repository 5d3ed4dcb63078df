/*
 * Runs as a WorkManager coroutine job that restarts beacon monitoring through the injected
 * NearbyBeaconHandler. It enables foreground-service scanning and clears all registered monitor
 * and range notifiers. It then registers the handler as the only monitor notifier and starts
 * monitoring its region.
 */
package blueid.access.sdk.commands.nearby

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BeaconRangingWorkRequest(
    context:Context, workerParams:WorkerParameters,
    private val blueBeaconsManager: NearbyBeaconHandler
):CoroutineWorker(context,workerParams) {
    override suspend fun doWork(): Result {
        // Any exception is caught and still reported as success, so WorkManager does not retry
        // this work or mark it failed.
        return try {
            blueBeaconsManager.run {
                enableForegroundServiceScanning()
                // Clearing the notifiers first stops repeated runs from registering the handler
                // more than once.
                beaconManager.removeAllMonitorNotifiers()
                beaconManager.removeAllRangeNotifiers()
                beaconManager.addMonitorNotifier(this)
                beaconManager.startMonitoring(beaconRegion)
                // Asks for one retry when the beacon manager reports that starting the foreground
                // service failed.
                if (beaconManager.foregroundServiceStartFailed()) {
                    logger.info("BlueBeaconsManager", "Restarting foreground service scanning after failed to start")
                    beaconManager.retryForegroundServiceScanning()
                }
            }
            Result.success()
        } catch (ignore: Exception) {
            Result.success() // Still Success Even if not
        }
    }
}
