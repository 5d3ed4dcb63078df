package blueid.access.sdk.example

import android.content.pm.PackageManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example under Robolectric, with the native stand-in from java.library.path:
 * mvn -B -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        // A host's merged manifest declares the beacon library's service; the library's own, which runs here, does not.
        BeaconManager.setManifestCheckingDisabled(true)
        // The device Robolectric plays: Bluetooth LE and NFC present.
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var waited = 0
        while (!activity.done.await(100, TimeUnit.MILLISECONDS) && waited++ < 300) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.done.count == 0L)
    }
}
