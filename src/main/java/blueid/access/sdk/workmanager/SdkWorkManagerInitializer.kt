/*
 * Sets up WorkManager with a DelegatingWorkerFactory that contains SdkWorkerFactory, so SDK
 * workers can be built with Sdk.syncCommand and Sdk.beaconManager. Startup runs it after
 * SDKComponentInitializer, and it returns the shared WorkManager instance.
 */
package blueid.access.sdk.workmanager

import android.content.Context
import androidx.startup.Initializer
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkManager
import blueid.access.sdk.Sdk

class SdkWorkManagerInitializer :
    Initializer<WorkManager> {
    override fun create(context: Context): WorkManager {
        val delegatingFactory = DelegatingWorkerFactory()

        delegatingFactory.addFactory(SdkWorkerFactory(Sdk.syncCommand, Sdk.beaconManager))

        val config =
            Configuration.Builder()
                .setWorkerFactory(delegatingFactory)

        // If WorkManager is already initialized, its existing instance is returned and this
        // config, with its worker factory, is not applied.
        return if (WorkManager.isInitialized()) {
            WorkManager.getInstance(context)
        } else {
            WorkManager.initialize(context, config.build())
            WorkManager.getInstance(context)
        }
    }

    /**
     * Makes startup create the SDK component first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(SDKComponentInitializer::class.java)
}
