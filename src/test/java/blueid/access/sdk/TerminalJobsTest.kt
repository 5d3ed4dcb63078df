package blueid.access.sdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.AvrRepository
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.terminal.DoorTerminal
import java.util.Base64
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * The remaining terminal jobs as a host runs them by name, against the backend and door terminal
 * stand-ins (same host as DeviceSyncTest): ping of an unclaimed terminal, the AVR update check and
 * update, and provisioning.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest {
    private val backend = Backend(8080)
    private val terminal = DoorTerminal("T1", hardwareType = BlueCore.BlueHardwareType.GenericHardware, applicationVersion = 0x020304)
    private val events = LinkedBlockingQueue<String>()
    private val replies = LinkedBlockingQueue<Map<String, Any?>>()
    private lateinit var plugin: BluePlugin

    /** A host with the backend's identity [id] claimed by its activation code and T1 in its scan. */
    private fun host(id: String) {
        installTestKeyStore()
        val app = RuntimeEnvironment.getApplication()
        BeaconManager.setManifestCheckingDisabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        Sdk.init(app, object : EnvironmentConfig("host", backend.baseUrl) {}, activity)
        plugin = BluePlugin(object : BluePluginDelegate {
            override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) { events += eventName }
        })
        terminal.start()
        run("claimIdentity", "CODE-$id", null, null)
        run("startScanning", null, null, null)
        await(events) { it == "deviceAdded" }
    }

    @After
    fun tearDown() {
        terminal.close()
        backend.close()
        System.clearProperty(AvrRepository.AVR_JSON_URL_PROPERTY)
        run("stopScanning", null, null, null)
        BlueEventListenerManager.removeBlueEventListener(plugin)
        Sdk.release()
    }

    private fun <T> await(queue: LinkedBlockingQueue<T>, what: (T) -> Boolean): T {
        val end = Date().time + 120_000
        while (Date().time < end) {
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll(50, TimeUnit.MILLISECONDS)?.let { if (what(it)) return it }
        }
        throw AssertionError("timed out")
    }

    private fun run(command: String, a0: Any?, a1: Any?, a2: Any?): Any? {
        plugin.runCommand(command, a0, a1, a2, { replies += it ?: emptyMap(); null }, { replies += it + ("rejected" to command); null })
        return await(replies) { true }.also { assertNull(it.toString(), it["rejected"]) }["data"]
    }

    private fun decode(data: Any?) = Base64.getDecoder().decode((data as String).removePrefix("message:")).inputStream()

    @Test
    fun pingReachesAnUnclaimedTerminalWithTheBackendsToken() {
        backend.addIdentity("P1", activationCode = "CODE-P1")
        backend.addDevice("T1", siteId = null)
        host("P1")

        val version = BlueCore.BlueVersionInfo.parseDelimitedFrom(decode(run("pingUnclaimedAccessDevice", "P1", "T1", null)))
        assertEquals(listOf(2, 3, 4), listOf(version.vermaj, version.vermin, version.buildnr))
    }

    @Test
    fun avrUpdateBringsTheLatestImageOfTheHardwareTypeToTheTerminal() {
        // An AVR image starts with its major, minor and build version
        fun image(vararg version: Int) = ByteArray(4000) { if (it < 3) version[it].toByte() else it.toByte() }
        backend.avrs["GenericHardware"] = mutableMapOf(Triple(1, 0, 0) to image(1, 0, 0), Triple(2, 1, 3) to image(2, 1, 3))
        System.setProperty(AvrRepository.AVR_JSON_URL_PROPERTY, backend.avrListUrl)
        backend.addIdentity("A1", "maintenance", activationCode = "CODE-A1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("A1", 1)
        host("A1")

        val latest = BlueSystem.BlueSystemAVRInfo.parseDelimitedFrom(decode(run("checkIfAVRUpdateAvailableCommand", "GenericHardware", null, null)))
        assertEquals(listOf(2, 1, 3), listOf(latest.vermaj, latest.vermin, latest.buildnr))
        run("updateAvr", "A1", "T1", null)
        assertEquals(listOf(2, 1, 3), terminal.avrInfo.let { listOf(it.vermaj, it.vermin, it.buildnr) })
        assertTrue("AVR updated to 2.1.3" in terminal.systemLog.map { it.message })
    }

    @Test
    fun provisioningAppliesTheBackendsProvisioningToTheTerminal() {
        backend.addIdentity("M1", "maintenance", activationCode = "CODE-M1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("M1", 1)
        host("M1")

        val done = run("provisioningNGDevice", "M1", "T1", "GenericHardware") as String
        assertEquals("NGSN-T1", terminal.provisioning!!.deviceId)
        assertTrue(done, "NGSN-T1" in done)
        assertTrue("NGSN-T1" in backend.devices)
    }
}
