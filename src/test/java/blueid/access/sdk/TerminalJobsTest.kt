package blueid.access.sdk

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.AvrRepository
import blueid.access.sdk.terminal.DoorTerminal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The remaining terminal jobs as a host runs them by name, against the backend and door terminal
 * stand-ins (same host as DeviceSyncTest): ping of an unclaimed terminal, the AVR update check and
 * update, and provisioning.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest : TerminalHostTest(
    DoorTerminal("T1", hardwareType = BlueCore.BlueHardwareType.GenericHardware, applicationVersion = 0x020304)
) {
    @After
    fun clearAvrAddress() {
        System.clearProperty(AvrRepository.AVR_JSON_URL_PROPERTY)
    }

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
