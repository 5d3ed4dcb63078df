/*
 * Runs the ping, AVR check and update, provisioning and firmware update commands by name against
 * the TerminalHostTest backend and a GenericHardware DoorTerminal at application version 0x020304.
 * Each test seeds the backend with an identity and a device, calls host, and then checks the reply
 * together with the terminal's or backend's state. The AVR test points AvrRepository at the
 * backend through a system property, which clearAvrAddress removes after every test. The firmware
 * test reads the texts of the SDK's bottom sheet from its Compose semantics tree.
 */
package blueid.access.sdk

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.AvrRepository
import blueid.access.sdk.terminal.DoorTerminal
import blueid.access.sdk.utils.I18nHolder
import net.blueid.access.sdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

/**
 * The remaining terminal jobs as a host runs them by name, against the backend and door terminal
 * stand-ins (same host as DeviceSyncTest): ping of an unclaimed terminal, the AVR update check and
 * update, provisioning, and the firmware update.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest : TerminalHostTest(
    DoorTerminal("T1", hardwareType = BlueCore.BlueHardwareType.GenericHardware, applicationVersion = 0x020304)
) {
    @After
    fun clearAvrAddress() {
        // System properties last for the whole JVM, so the AVR list address is cleared after each
        // test rather than left for later ones.
        System.clearProperty(AvrRepository.AVR_JSON_URL_PROPERTY)
    }

    @Test
    fun pingReachesAnUnclaimedTerminalWithTheBackendsToken() {
        // There is no grant and siteId = null, so the terminal is unclaimed, yet ping still
        // reaches it.
        backend.addIdentity("P1", activationCode = "CODE-P1")
        backend.addDevice("T1", siteId = null)
        host("P1")

        val version = BlueCore.BlueVersionInfo.parseDelimitedFrom(decode(run("pingUnclaimedAccessDevice", "P1", "T1", null)))
        // The terminal's application version 0x020304 reads back as 2.3.4, one byte each for
        // major, minor and build.
        assertEquals(listOf(2, 3, 4), listOf(version.vermaj, version.vermin, version.buildnr))
    }

    @Test
    fun avrUpdateBringsTheLatestImageOfTheHardwareTypeToTheTerminal() {
        // An AVR image starts with its major, minor and build version
        fun image(vararg version: Int) = ByteArray(4000) { if (it < 3) version[it].toByte() else it.toByte() }
        // The backend holds two GenericHardware images, 1.0.0 and 2.1.3, and the check must report
        // 2.1.3 as the latest.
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

        // On a screen that is closing no progress sheet can show: the update is refused at once
        Sdk.frontActivity!!.finish()
        // runCommand is called directly because the run helper asserts that nothing is rejected,
        // while a rejection with InvalidState is the expected answer here.
        plugin.runCommand("updateAvr", "A1", "T1", null, { replies += it ?: emptyMap(); null }, { replies += it; null })
        assertEquals(BlueCore.BlueReturnCode.InvalidState.number, await(replies) { true }["error"])
    }

    @Test
    fun provisioningAppliesTheBackendsProvisioningToTheTerminal() {
        backend.addIdentity("M1", "maintenance", activationCode = "CODE-M1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("M1", 1)
        host("M1")

        // The third argument names the hardware type; the reply is a string that mentions the new
        // device id NGSN-T1, which the backend now lists too.
        val done = run("provisioningNGDevice", "M1", "T1", "GenericHardware") as String
        assertEquals("NGSN-T1", terminal.provisioning!!.deviceId)
        assertTrue(done, "NGSN-T1" in done)
        assertTrue("NGSN-T1" in backend.devices)
    }

    @Test
    fun firmwareUpdateBringsTheLatestFirmwareToTheTerminal() {
        // The production firmware is 0x020400, that is 2.4.0, above the terminal's 2.3.4, so an
        // update is due.
        backend.production = Backend.Firmware(0x020400, null)
        backend.addIdentity("F1", "maintenance", activationCode = "CODE-F1")
        backend.addDevice("T1", objectId = 1)
        backend.grant("F1", 1)
        host("F1")

        run("updateAccessDeviceFirmware", "F1", "T1", false)
        // After the command answers, the sheet can still be found under the tag
        // "BottomSheetDialogFragment", and its dialog holds the Compose view.
        val sheet = Sdk.frontActivity!!.supportFragmentManager.findFragmentByTag("BottomSheetDialogFragment") as DialogFragment
        val texts = sheet.dialog!!.findViewById<ComposeView>(R.id.compose_view)!!.texts()
        assertTrue(texts.toString(), I18nHolder.i18n.dfuCompletedTitle in texts)
        // Reading the system status back afterwards confirms the new application version on the
        // terminal.
        val status = BlueSDK.BlueSystemStatusExt.parseDelimitedFrom(decode(run("getSystemStatus", "F1", "T1", null))).status
        assertEquals(0x020400, status.applicationVersion)
    }

    // The texts the sheet shows, from its composition's semantics
    private fun ComposeView.texts(): List<String> {
        // Takes a node's Text semantics first and then its children's, depth first, so the texts
        // come out in tree order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        // The view's first child is its Compose root, and its semantics owner gives the unmerged
        // tree, so nested texts stay separate.
        return texts((getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }
}
