package blueid.access.sdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.terminal.DoorTerminal
import java.time.LocalDateTime
import java.util.Base64
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.altbeacon.beacon.BeaconManager
import org.json.JSONObject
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
 * The device jobs as a host runs them by name, against the backend and door terminal stand-ins:
 * the identity is claimed by activation code, so its tokens and JWT are the backend's own.
 * The backend listens where the host tests' Sdk.init points (the first init of a process fixes the
 * SDK's base URL).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    private val backend = Backend(8080)
    private val terminal = DoorTerminal("T1")
    private val events = LinkedBlockingQueue<String>()
    private val replies = LinkedBlockingQueue<Map<String, Any?>>()
    private lateinit var plugin: BluePlugin

    /** A host with the backend's maintenance identity [id] claimed by its activation code and T1 in its scan. */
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
        // Later tests in this sandbox share the SDK's commands and their scanner
        run("stopScanning", null, null, null)
        BlueEventListenerManager.removeBlueEventListener(plugin)
        Sdk.release()
    }

    // The main looper runs the SDK's UI work while the task queue runs the command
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
    fun syncBringsConfigAndBlacklistToTheTerminalAndItsLogsAndStatusToTheBackend() {
        backend.addIdentity("S1", "maintenance", activationCode = "CODE-S1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("S1", 1)
        backend.blacklist[1] = mutableMapOf("cred-lost" to LocalDateTime.now().plusDays(30))
        host("S1")
        repeat(2) { run("tryAccessDevice", "S1", "T1", null) }

        val synced = BlueSDK.BlueSystemStatusExt.parseDelimitedFrom(decode(run("synchronizeAccessDevice", "S1", "T1", null)))
        assertEquals("cfg-T1-1", terminal.configId)
        assertEquals(terminal.configId, synced.status.configId)
        assertTrue(terminal.timeWasSet)
        assertEquals(listOf("cred-lost"), terminal.blacklist.map { it.credentialId.id })
        assertEquals(listOf(terminal.serialNumber), backend.systemStatuses.map { it.serialNumber })
        assertEquals(listOf(1, 2), backend.events.map { it["sequenceId"]!!.jsonPrimitive.int })
        assertEquals(listOf("Time set", "Configuration cfg-T1-1 applied", "Restarting"), backend.logs.map { it["message"]!!.jsonPrimitive.content })
    }

    @Test
    fun claimTakesTheTerminalIntoTheSiteAndUnclaimReleasesItFromItsFactoryState() {
        backend.addIdentity("C1", "maintenance", activationCode = "CODE-C1")
        backend.addDevice("T1", siteId = null)
        host("C1")

        val claimed = BlueSystem.BlueSystemStatus.parseDelimitedFrom(decode(run("claimAccessDevice", "C1", "T1", "Front door")))
        assertEquals(1, backend.devices.getValue("T1").siteId)
        assertEquals(listOf("Front door"), backend.objects.values.filter { "T1" in it.deviceIds }.map { it.name })
        assertTrue(claimed.settings.timeWasSet)
        assertEquals("cfg-T1-1", terminal.configId)
        // The log of the reset was cleared: the sync pushed only what followed it
        assertEquals(listOf("Time set", "Configuration cfg-T1-1 applied", "Restarting"), backend.logs.map { it["message"]!!.jsonPrimitive.content })
        assertTrue("accessDeviceClaimed" in events)

        plugin.terminalRun("C1", "T1", 10.0, listOf(JSONObject(mapOf("action" to "RESET"))), { replies += it; null }, { replies += it; null })
        await(replies) { true }
        assertEquals(true, run("unclaimAccessDevice", "C1", "T1", null))
        assertNull(backend.devices.getValue("T1").siteId)
        assertEquals(listOf("Default settings applied", "Restarting"), terminal.systemLog.takeLast(2).map { it.message })
    }
}
