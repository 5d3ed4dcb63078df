/*
 * Runs SDK commands by name through BluePlugin.runCommand after a real Sdk.init in a Robolectric
 * host app, and checks the resolve or reject map each command answers with. setUp disables the
 * beacon library's manifest check, turns on the NFC and Bluetooth LE features and builds a
 * HostActivity before init. tearDown removes the plugin's listener and releases the SDK. Answers
 * cross threads through a blocking queue while the run helper idles the main looper. The tests
 * change Android state through Robolectric shadows, such as the Bluetooth adapter, granted
 * permissions, the NFC adapter and bound services, and then compare the answers.
 */
package blueid.access.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Messenger
import android.nfc.NfcAdapter
import android.os.Looper
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueVersionInfo
import blueid.access.sdk.pb.BlueCore._BlueTestEncodeDecode
import blueid.access.sdk.services.BlueEventListenerManager
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.service.BeaconService
import org.altbeacon.beacon.service.ScanJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Commands by name through BluePlugin.runCommand, as a plugin joins them, after Sdk.init in a host app. */
@RunWith(RobolectricTestRunner::class)
class PluginCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each answer is tagged "resolve" or "reject" and paired with the map passed to that callback.
     */
    private val answers = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()
    /**
     * Delegate events, in the order they arrive.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private lateinit var plugin: BluePlugin

    @Before
    fun setUp() {
        // This must come before Sdk.init, because the test manifest lacks the beacon library's
        // service that init would otherwise check for.
        BeaconManager.setManifestCheckingDisabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        Sdk.init(app, object : EnvironmentConfig("host", "http://127.0.0.1:8080/") {}, activity)
        plugin = BluePlugin(object : BluePluginDelegate {
            override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) { events += eventName to eventData }
        })
    }

    @After
    fun tearDown() {
        BlueEventListenerManager.removeBlueEventListener(plugin)
        Sdk.release()
    }

    /** Commands run on the task queue; the main looper is idled while waiting for the answer. */
    private fun run(command: String, a0: Any? = null, a1: Any? = null, a2: Any? = null): Pair<String, Map<String, Any?>?> {
        plugin.runCommand(command, a0, a1, a2, { answers.put("resolve" to it); null }, { answers.put("reject" to it); null })
        // 100 rounds, each idling the looper and then polling for 100 ms, give a command about ten
        // seconds before the AssertionError.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("$command did not answer")
    }

    /**
     * A success carries only data, while a failure carries the numeric code and a message.
     */
    private fun resolved(data: Any?) = "resolve" to mapOf("data" to data)

    private fun rejected(code: BlueReturnCode, message: String) = "reject" to mapOf("error" to code.number, "message" to message)

    /**
     * Strips the "message:" prefix and decodes the Base64, leaving length-delimited protobuf bytes
     * for parseDelimitedFrom.
     */
    private fun decoded(answer: Pair<String, Map<String, Any?>?>) =
        Base64.getDecoder().decode((answer.second!!["data"] as String).removePrefix("message:")).inputStream()

    @Test
    fun releaseAndInitializeByNameWithVersionFromTheNativeLibrary() {
        // release resolves true even though setUp had just initialized. Afterwards versionInfo is
        // refused with Unavailable until initialize runs again, and a second initialize is refused
        // with InvalidState.
        assertEquals(resolved(true), run("release"))
        assertEquals(rejected(BlueReturnCode.Unavailable, "SDK not initialized yet to run command versionInfo"), run("versionInfo"))
        assertEquals(resolved(true), run("initialize"))
        assertEquals(rejected(BlueReturnCode.InvalidState, "SDK already initialized"), run("initialize"))
        val version = run("versionInfo")
        assertEquals("BlueVersionInfo", version.second!!["messageTypeName"])
        // The version comes from the native library loaded at init and reads 1.0, build 1.
        assertEquals(BlueVersionInfo.newBuilder().setVermaj(1).setVermin(0).setBuildnr(1).build(), BlueVersionInfo.parseDelimitedFrom(decoded(version)))
    }

    @Test
    fun testEchoesItsArgumentsAndWrongArgumentsOrNamesReject() {
        // The message is framed the way the plugin expects: length-delimited bytes, then Base64,
        // then the "message:" prefix.
        val bytes = ByteArrayOutputStream().also { _BlueTestEncodeDecode.getDefaultInstance().writeDelimitedTo(it) }.toByteArray()
        val message = "message:" + Base64.getEncoder().encodeToString(bytes)
        val echo = _BlueTestEncodeDecode.parseDelimitedFrom(decoded(run("test", "hw", 3, message)))
        assertEquals("hw" to 3, echo.hardwareName to echo.hardwareVersion)
        // Swapping the first two arguments puts an Integer where a string belongs, and the
        // rejection names that type.
        assertEquals(rejected(BlueReturnCode.InvalidArguments, "Else Invalid argument type: Integer"), run("test", 3, "hw", message))
        assertEquals(rejected(BlueReturnCode.Unavailable, "noSuchCommand does not exist/implemented yet"), run("noSuchCommand"))
    }

    @Test
    fun blueLoggingTurnsOnAndOff() {
        assertEquals(resolved(true), run("enableBlueLogging", true))
        assertEquals(resolved(false), run("enableBlueLogging", false))
    }

    @Test
    fun bluetoothStateScanningAndPermission() {
        // The default adapter is switched off and then on between the two isBluetoothActive calls;
        // the permission check runs once before and once after the grant.
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        val off = run("isBluetoothActive")
        adapter.setEnabled(true)
        val on = run("isBluetoothActive")
        val denied = run("checkBluetoothPermission")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val granted = run("checkBluetoothPermission")
        val scanning = run("isScanningActive")
        // Scanning was never started, so isScanningActive resolves false even with Bluetooth on.
        assertEquals(listOf(resolved(false), resolved(true), resolved(false)), listOf(off, on, scanning))
        assertEquals(listOf(resolved("denied"), resolved("granted")), listOf(denied, granted))
    }

    @Test
    fun bluetoothStateChangesReachTheDelegate() {
        // Two broadcasts, off and then on; idling the main looper delivers them, and each reaches
        // the delegate as a boolean.
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON))
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("bluetoothStateChanged" to mapOf("data" to false), "bluetoothStateChanged" to mapOf("data" to true)),
            events.filter { it.first == "bluetoothStateChanged" },
        )
    }

    @Test
    fun settingsScreensAndNfcState() {
        assertEquals(resolved(true), run("openDeviceBluetoothSettingScreen"))
        // Bluetooth on and no step missing: nothing to lead the user to.
        assertEquals(resolved(false), run("openAppSettings"))
        // The commands keep the application context the SDK was first built with.
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(Sdk.appContext))
        nfc.setEnabled(false)
        // NFC state is answered with the strings "disabled" and "enabled", not with booleans.
        assertEquals(resolved("disabled"), run("isNfcActive"))
        nfc.setEnabled(true)
        assertEquals(resolved("enabled"), run("isNfcActive"))
        // The first two arguments are unused here; the third, false, switches the feature off and
        // the command resolves false.
        assertEquals(resolved(false), run("controlNfcFeature", null, null, false))
        // The SDK's NFC service outlives the test in this JVM: it is turned on again for later tests.
        run("controlNfcFeature", null, null, true)
    }

    @Test
    fun nearbyRangingStartsWithItsPermissionsAndStops() {
        val beacons = BeaconManager.getInstanceForApplication(app)
        // Activation is refused with InvalidState while POST_NOTIFICATIONS has not been granted.
        assertEquals(
            rejected(BlueReturnCode.InvalidState, "Notification permission is required in manifest for beacon background scanning"),
            run("nearByActivate")
        )
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // A host's merged manifest carries the beacon library's scan job, with the ids of its own manifest
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = ScanJob::class.java.name
            metaData = Bundle().apply { putInt("immediateScanJobId", 208352939); putInt("periodicScanJobId", 208352940) }
        })
        // and its scan service, which Robolectric doesn't run: a messenger that takes what the library sends it
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BeaconService::class.java), Messenger(Handler(Looper.getMainLooper())).binder
        )
        assertEquals(resolved(true), run("nearByActivate"))
        // Activation registers exactly one ranging notifier with the BeaconManager, and
        // deactivation removes it again, leaving none.
        assertEquals(1, beacons.rangingNotifiers.size)
        assertEquals(resolved(true), run("nearByDeactivate"))
        assertEquals(0, beacons.rangingNotifiers.size)
    }
}
