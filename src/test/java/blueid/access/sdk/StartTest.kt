package blueid.access.sdk

import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.bluetooth.BluetoothStateReceiver
import kotlinx.coroutines.runBlocking
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.startup.AppInitializer
import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import blueid.access.sdk.workmanager.SDKComponentInitializer
import blueid.access.sdk.workmanager.SdkWorkerFactory
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A host app's activity: AppCompat-themed, as the SDK's front activity must be. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/** Sdk.init as a host calls it, with the native stand-in loaded from java.library.path. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun init(): HostActivity {
        // The library's own manifest, which tests get, does not declare the beacon library's service.
        BeaconManager.setManifestCheckingDisabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        Sdk.init(app, object : EnvironmentConfig("host", "http://127.0.0.1:8080/") {}, activity)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun initRunsToItsEndAndReleaseEndsIt() {
        val activity = init()

        assertTrue(Sdk.isInitalized)
        assertSame(AppInitializer.getInstance(app).initializeComponent(SDKComponentInitializer::class.java), Sdk.sdkComponent)
        assertEquals("http://127.0.0.1:8080/", Sdk.evnBaseUrl)
        val factory = (WorkManager.getInstance(app) as WorkManagerImpl).configuration.workerFactory as DelegatingWorkerFactory
        val factories = DelegatingWorkerFactory::class.java.getDeclaredField("mFactories").apply { isAccessible = true }.get(factory) as List<*>
        assertTrue(factories.any { it is SdkWorkerFactory })
        assertSame(activity, Sdk.frontActivity)
        assertTrue(Sdk.sdkComponent.nfcProvider().adapter != null)

        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BluetoothStateReceiver })

        Sdk.release()
        assertFalse(Sdk.isInitalized)
    }

    @Test
    fun anAddedCredentialRunsTheSyncWorker() {
        init()
        val events = java.util.Collections.synchronizedList(mutableListOf<BlueEventType>())
        BlueEventListenerManager.blueAddEventListener { events.add(it) }
        // An identity whose sync fails (no server here) still ends the worker's run with TokenSyncFinished
        runBlocking {
            Sdk.sdkService.appDatabase.identityRepository().insertAll(
                BlueAccessIdentityEntity("id", byteArrayOf(1), BlueCredentialType.Regular, "org", 1, status = IdentityStatus.ACTIVATED)
            )
        }
        // The sync work outlives a test in this JVM, and an added credential only updates pending work
        // (an earlier claim's run waits for its next period): this test starts with none.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        BlueEventListenerManager.blueFireListeners(BlueEventType.AccessCredentialAdded)
        val end = System.currentTimeMillis() + 20_000
        while (BlueEventType.TokenSyncFinished !in events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertTrue(events.toString(), BlueEventType.TokenSyncFinished in events)
        Sdk.release()
    }
}
