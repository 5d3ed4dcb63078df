package blueid.access.sdk

import android.bluetooth.le.BluetoothLeScanner
import android.os.Looper
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueTerminalTokenEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueLocalTimestamp
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.terminal.DoorTerminal
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/**
 * A host opens a door terminal as an app does: Sdk.init, scanning through BluePlugin, then the
 * door command; the scanned terminal stand-in is reached through the SDK's GATT client and the
 * native stand-in's sendRequest with the token stored for the identity.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalRunTest {
    private val terminal = DoorTerminal("T1")
    /**
     * Filled by the host started in host(); the tests wait on it for "deviceAdded" before any
     * command reaches the terminal.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Both callbacks passed to runCommand and terminalRun push here, so a reply's map is the only
     * sign of success or failure. A null success reply is stored as an empty map.
     */
    private val replies = LinkedBlockingQueue<Map<String, Any?>>()
    /**
     * Set only by host(), and tearDown reads it, so every test has to call host() before anything
     * else.
     */
    private lateinit var plugin: BluePlugin

    private fun host() {
        // The events queue is handed to the host so that plugin events become visible to await().
        // The plugin exists before the terminal starts.
        plugin = startTerminalHost("http://127.0.0.1:8080/", events)
        terminal.start()
    }

    @After
    fun tearDown() {
        // Later tests in this sandbox share the SDK's commands and their scanner
        run("stopScanning", null, null, null)
        // Removes the plugin as an event listener before the SDK is released.
        BlueEventListenerManager.removeBlueEventListener(plugin)
        terminal.close()
        // Comes last, after the scan and the listener have been stopped through the
        // still-initialised SDK.
        Sdk.release()
    }

    // A token of identity [identityId] for the terminal, stored as the identity sync stores it
    private fun store(identityId: String, token: BlueCore.BlueSPToken) = runBlocking {
        // The identity's validity starts at the same point as every token from token(). The two
        // identities therefore differ only in their token's end year.
        val from = BlueLocalTimestamp.newBuilder().setYear(2020).setMonth(1).setDate(1).build()
        // The identity row goes in first. The token row is then keyed by terminal "T1", action
        // "ossSoMobile" and this identity.
        Sdk.appDatabase.identityRepository().insert(
            BlueAccessIdentityEntity(identityId, byteArrayOf(1), BlueCore.BlueCredentialType.Regular, "org", 1, validFrom = from, status = IdentityStatus.ACTIVATED)
        )
        // The token is framed length-delimited by writeDelimitedTo and then encrypted with the SDK
        // keystore under identity, terminal and action.
        val bytes = ByteArrayOutputStream().also { token.writeDelimitedTo(it) }.toByteArray()
        Sdk.appDatabase.terminalTokenDao().insert(
            BlueTerminalTokenEntity("T1", "ossSoMobile", identityId, BlueTerminalTokenEntity.encryptToken(Sdk.keyStore, identityId, "T1", "ossSoMobile", bytes))
        )
    }

    /**
     * Builds a token for deviceId that runs from the fixed start to the end of year toYear, with a
     * 24-byte all-zero OSS SO data file.
     */
    private fun token(deviceId: String, toYear: Int) = BlueCore.BlueSPToken.newBuilder()
        .setDeviceId(deviceId)
        .setValidFrom(BlueLocalTimestamp.newBuilder().setYear(2020).setMonth(1).setDate(1))
        .setValidTo(BlueLocalTimestamp.newBuilder().setYear(toYear).setMonth(12).setDate(31))
        .setOssSo(BlueCore.BlueOssSoMobile.newBuilder().setDataFile(ByteString.copyFrom(ByteArray(24))))
        .build()

    // The main looper runs the SDK's UI work while the task queue runs the command
    private fun <T> await(queue: LinkedBlockingQueue<T>, what: (T) -> Boolean): T {
        // A 30-second deadline. Each pass idles the main looper, then waits up to 50 ms for one
        // item.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Items that fail the predicate are dropped rather than put back, so waiting for
            // "deviceAdded" discards any events that came earlier.
            queue.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS)?.let { if (what(it)) return it }
        }
        throw AssertionError("timed out")
    }

    private fun run(command: String, a0: Any?, a1: Any?, a2: Any?): Map<String, Any?> {
        // A success delivers its map (empty if null) and an error delivers its map, both into the
        // same queue.
        plugin.runCommand(command, a0, a1, a2, { replies += it ?: emptyMap(); null }, { replies += it; null })
        // Takes the first reply that arrives, so only one command may be in flight at a time.
        return await(replies) { true }
    }

    @Test
    fun doorOpensForItsTokenAndRefusesAnExpiredOne() {
        host()
        store("I1", token("T1", 2099))
        store("I2", token("T1", 2021))
        // startScanning must answer with an empty map. The terminal must then be reported as
        // deviceAdded before the door command can reach it.
        assertEquals(emptyMap<String, Any?>(), run("startScanning", null, null, null))
        await(events) { it == "deviceAdded" }

        // What the SDK logs on the way (through the host's Timber tree) holds no token
        val logged = mutableListOf<String>()
        // Collects every message the SDK logs through Timber while the door command runs. Access
        // goes through synchronized because logging may happen on other threads.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { synchronized(logged) { logged += message } }
        }
        Timber.plant(tree)
        // Uprooted in finally, so a failing command does not leave the tree planted for later
        // tests.
        val opened = try { run("tryAccessDevice", "I1", "T1", null) } finally { Timber.uproot(tree) }
        // The token is rebuilt from the same fields, and its text form must appear in no logged
        // message.
        assertTrue(synchronized(logged) { logged.none { token("T1", 2099).toString() in it } })
        // The reply's data is "message:" followed by Base64 of a length-delimited
        // BlueOssAccessResult. The prefix is stripped before decoding.
        val result = BlueCore.BlueOssAccessResult.parseDelimitedFrom(Base64.getDecoder().decode((opened["data"] as String).removePrefix("message:")).inputStream())
        assertTrue(result.accessGranted)
        assertEquals(terminal.openSeconds, result.accessOpenTime)
        // Exactly one event, AccessGranted, has been recorded at the terminal.
        assertEquals(listOf(BlueCore.BlueEventId.AccessGranted), terminal.events.map { it.eventId })

        // I2's token ended in a year already past, so running the ossSoMobile action is expected
        // to come back as a results list.
        plugin.terminalRun("I2", "T1", 10.0, listOf(JSONObject(mapOf("action" to "ossSoMobile"))), { replies += it; null }, { replies += it; null })
        // The single result carries InvalidValidity's number as its status code.
        assertEquals(mapOf("results" to listOf(mapOf("statusCode" to BlueCore.BlueReturnCode.InvalidValidity.number))), await(replies) { true })
        // The refusal adds no event; only I1's grant remains.
        assertEquals(1, terminal.events.size)
    }

    @Test
    fun stopScanningEndsTheBluetoothScanOfATerminalGoneQuiet() {
        host()
        run("startScanning", null, null, null)
        await(events) { it == "deviceAdded" }
        assertEquals(terminal.device.address, Sdk.scannerService.getBleDevice("T1")?.address)

        // The terminal goes quiet; the Bluetooth scan under the SDK's scanner ends all the same
        terminal.close()
        run("stopScanning", null, null, null)
        // BleScanner keeps the platform BluetoothLeScanner in a private field. It is read by
        // reflection so its Robolectric shadow can be inspected.
        val leScanner = BleScanner::class.java.getDeclaredField("bluetoothLeScanner").apply { isAccessible = true }.get(Sdk.scannerService.scanner)
        val scanner = shadowOf(leScanner as BluetoothLeScanner)
        val end = System.currentTimeMillis() + 5_000
        // The stop may land after the command replies, so the callbacks are polled for up to 5
        // seconds before the final assertion.
        while (scanner.scanCallbacks.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(0, scanner.scanCallbacks.size)
    }
}
