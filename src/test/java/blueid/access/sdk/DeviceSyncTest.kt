/*
 * Runs the sync, claim and unclaim commands by name through the TerminalHostTest plugin, then
 * checks their effects on both the DoorTerminal and the Backend. Each test first registers an
 * identity and a device with the backend. host then starts the SDK, claims the identity by its
 * activation code and scans until the terminal is found. Message results come back as Base64 text,
 * which decode turns into a stream for parseDelimitedFrom.
 */
package blueid.access.sdk

import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.terminal.DoorTerminal
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device jobs as a host runs them by name, against the backend and door terminal stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest : TerminalHostTest(DoorTerminal("T1")) {
    @Test
    fun syncBringsConfigAndBlacklistToTheTerminalAndItsLogsAndStatusToTheBackend() {
        // S1 is granted object 1, which device T1 belongs to, and object 1's blacklist holds one
        // credential that expires thirty days from now, so it is still current at the sync.
        backend.addIdentity("S1", "maintenance", activationCode = "CODE-S1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("S1", 1)
        backend.blacklist[1] = mutableMapOf("cred-lost" to LocalDateTime.now().plusDays(30))
        host("S1")
        // Two access attempts before the sync leave two events on the terminal, which the sync
        // uploads with sequence ids 1 and 2.
        repeat(2) { run("tryAccessDevice", "S1", "T1", null) }

        val synced = BlueSDK.BlueSystemStatusExt.parseDelimitedFrom(decode(run("synchronizeAccessDevice", "S1", "T1", null)))
        // The sync leaves config id cfg-T1-1 on the terminal, and the status it returns reports
        // the same id.
        assertEquals("cfg-T1-1", terminal.configId)
        assertEquals(terminal.configId, synced.status.configId)
        assertTrue(terminal.timeWasSet)
        assertEquals(listOf("cred-lost"), terminal.blacklist.map { it.credentialId.id })
        // Exactly one system status reaches the backend, carrying this terminal's serial number.
        assertEquals(listOf(terminal.serialNumber), backend.systemStatuses.map { it.serialNumber })
        assertEquals(listOf(1, 2), backend.events.map { it["sequenceId"]!!.jsonPrimitive.int })
        assertEquals(listOf("Time set", "Configuration cfg-T1-1 applied", "Restarting"), backend.logs.map { it["message"]!!.jsonPrimitive.content })
    }

    @Test
    fun claimTakesTheTerminalIntoTheSiteAndUnclaimReleasesItFromItsFactoryState() {
        backend.addIdentity("C1", "maintenance", activationCode = "CODE-C1")
        // With siteId = null the device starts unclaimed; after the claim the backend puts it in
        // site 1, under an object named by the third argument.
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

        // A RESET through terminalRun returns the terminal to its factory state before the
        // unclaim; resolve and reject both feed replies, so any answer ends the wait.
        plugin.terminalRun("C1", "T1", 10.0, listOf(JSONObject(mapOf("action" to "RESET"))), { replies += it; null }, { replies += it; null })
        await(replies) { true }
        // The unclaim resolves true and clears the device's site on the backend, and the
        // terminal's last two log entries show default settings and a restart.
        assertEquals(true, run("unclaimAccessDevice", "C1", "T1", null))
        assertNull(backend.devices.getValue("T1").siteId)
        assertEquals(listOf("Default settings applied", "Restarting"), terminal.systemLog.takeLast(2).map { it.message })
    }

    @Test
    fun aClaimCancelledOnItsWayReleasesTheTerminalAgain() {
        backend.addIdentity("C2", "maintenance", activationCode = "CODE-C2")
        backend.addDevice("T1", siteId = null)
        host("C2")
        // The claim runs in its own IO coroutine so the test thread can watch the terminal log and
        // cancel it; runCatching keeps the cancellation's exception inside the coroutine.
        val claim = CoroutineScope(Dispatchers.IO).launch { runCatching { BlueCommands.claimAccessDevice.claimWithDevice("C2", "T1", "Front door", true) } }
        // The user cancels while the claim waits for the terminal to restart
        until { Thread.sleep(50); "Restarting" in terminal.systemLog.toList().map { it.message } }
        claim.cancel()
        // Waiting until the job completes lets the claim's cleanup finish before the backend is
        // checked.
        until { Thread.sleep(50); claim.isCompleted }
        assertNull(backend.devices.getValue("T1").siteId)
    }
}
