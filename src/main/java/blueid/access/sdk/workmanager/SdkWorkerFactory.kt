/*
 * Supplies WorkManager with SDK workers whose constructors take the sync command and the beacon
 * handler. WorkManager passes a fully qualified worker class name, the factory compares it with
 * the names of AccessSyncWorker and BeaconRangingWorkRequest, and it builds the matching worker
 * with the shared objects it holds.
 */
package blueid.access.sdk.workmanager

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand
import blueid.access.sdk.commands.nearby.BeaconRangingWorkRequest
import blueid.access.sdk.commands.nearby.NearbyBeaconHandler
import blueid.access.sdk.scheduler.AccessSyncWorker

// Creates the SDK's own workers; unknown class names fall through to the default factory.
internal class SdkWorkerFactory(
    private val command: BlueAccessSynchronizeIdentitiesCommand,
    private val blueBeaconsManager: NearbyBeaconHandler,
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? =
        when (workerClassName) {
            AccessSyncWorker::class.java.name -> AccessSyncWorker(command, appContext, workerParameters)
            BeaconRangingWorkRequest::class.java.name ->
                BeaconRangingWorkRequest(appContext, workerParameters, blueBeaconsManager)

            else -> null
        }
}
