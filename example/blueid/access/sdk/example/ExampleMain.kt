package blueid.access.sdk.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import blueid.access.sdk.installTestKeyStore
import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.terminal.DoorTerminal
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * Starts the example under Robolectric, with the native stand-in from java.library.path, the
 * backend stand-in and door terminal T1:
 * mvn -B -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        // A host's merged manifest declares the beacon library's service; the library's own, which runs here, does not.
        BeaconManager.setManifestCheckingDisabled(true)
        // The device Robolectric plays: Bluetooth LE and NFC present, Bluetooth and location on and allowed, a keystore.
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        installTestKeyStore()
        // The backend issues identity E1 for code EXAMPLE-CODE, with toggle access to door T1
        val backend = Backend()
        backend.addIdentity("E1", activationCode = "EXAMPLE-CODE")
        backend.addDevice("T1", objectId = 1)
        backend.grant("E1", 1, BlueAccessType.Toggle)
        val terminal = DoorTerminal("T1").start()
        try {
            val intent = Intent(app, ExampleActivity::class.java).putExtra("baseUrl", backend.baseUrl)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            var waited = 0
            while (!activity.done.await(100, TimeUnit.MILLISECONDS) && waited++ < 600) shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.done.count == 0L)
        } finally {
            terminal.close()
            backend.close()
        }
    }
}
