package blueid.access.sdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.terminal.DoorTerminal
import blueid.access.sdk.terminal.startRequestedDfuServices
import java.util.Base64
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconManager
import org.junit.After
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * Sdk.init, with [baseUrl] as the backend, in a host app whose phone has Bluetooth LE and NFC,
 * Bluetooth and location on and allowed, and a keystore; the plugin's events go to [events].
 */
internal fun startTerminalHost(baseUrl: String, events: LinkedBlockingQueue<String>): BluePlugin {
    installTestKeyStore()
    val app = RuntimeEnvironment.getApplication()
    BeaconManager.setManifestCheckingDisabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    Sdk.init(app, object : EnvironmentConfig("host", baseUrl) {}, activity)
    return BluePlugin(object : BluePluginDelegate {
        override fun listenerEvent(eventName: String, eventData: Map<String, Any?>) { events += eventName }
    })
}

/**
 * A host that runs the terminal jobs by name, against the backend and door terminal stand-ins:
 * the identity is claimed by activation code, so its tokens and JWT are the backend's own.
 * The backend listens where the host tests' Sdk.init points (the first init of a process fixes the
 * SDK's base URL).
 */
abstract class TerminalHostTest(protected val terminal: DoorTerminal) {
    protected val backend = Backend(8080)
    protected val events = LinkedBlockingQueue<String>()
    protected val replies = LinkedBlockingQueue<Map<String, Any?>>()
    protected lateinit var plugin: BluePlugin

    /** A host with the backend's identity [id] claimed by its activation code and the terminal in its scan. */
    protected fun host(id: String) {
        plugin = startTerminalHost(backend.baseUrl, events)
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

    // The main looper runs the SDK's UI work while the task queue runs the command; the DFU
    // services the SDK asks for start as Android would start them
    protected fun until(what: () -> Boolean) {
        val end = Date().time + 120_000
        while (Date().time < end) {
            shadowOf(Looper.getMainLooper()).idle()
            startRequestedDfuServices()
            if (what()) return
        }
        throw AssertionError("timed out" + waiting())
    }

    protected fun <T> await(queue: LinkedBlockingQueue<T>, what: (T) -> Boolean): T {
        var found: T? = null
        until { queue.poll(50, TimeUnit.MILLISECONDS)?.takeIf(what)?.also { found = it } != null }
        return found!!
    }

    // Where the SDK's and the DFU library's threads wait, on one line
    private fun waiting() = Thread.getAllStackTraces().filterValues { s -> s.any { "nordicsemi.android.dfu" in it.className || "blueid.access.sdk.commands" in it.className } }
        .entries.joinToString("") { (thread, stack) -> "; ${thread.name}: " + stack.filter { "LambdaForm" !in it.className }.take(8).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}" } }

    protected fun run(command: String, a0: Any?, a1: Any?, a2: Any?): Any? {
        plugin.runCommand(command, a0, a1, a2, { replies += it ?: emptyMap(); null }, { replies += it + ("rejected" to command); null })
        return await(replies) { true }.also { assertNull(it.toString(), it["rejected"]) }["data"]
    }

    protected fun decode(data: Any?) = Base64.getDecoder().decode((data as String).removePrefix("message:")).inputStream()
}
