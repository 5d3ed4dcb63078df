package blueid.access.sdk.commands.onshot

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.Button
import blueid.access.sdk.BlueCommandResult
import blueid.access.sdk.BlueCommands
import blueid.access.sdk.EnvironmentConfig
import blueid.access.sdk.HostActivity
import blueid.access.sdk.Sdk
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueOssSettingsEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.installTestKeyStore
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.*
import blueid.access.sdk.pb.BlueSDK.BlueRefreshOssSoCredentialStatus
import blueid.access.sdk.pb.BlueSDK.BlueRefreshOssSoIdentities
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import com.google.protobuf.Message
import com.google.protobuf.Parser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.blueid.access.sdk.R
import org.altbeacon.beacon.BeaconManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend
import stubs.card.DesfireCard

/** The card commands run by name as an app runs them, against the card stand-in and the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardCommandsTest {
    /**
     * Taken from the host activity in start(). present() dispatches tags through its shadow.
     */
    private lateinit var adapter: NfcAdapter
    private lateinit var host: ActivityController<HostActivity>
    /**
     * A new card for each test instance, so provisioning in one test leaves the next card blank.
     */
    private val card = DesfireCard(byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66))

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        BeaconManager.setManifestCheckingDisabled(true)
        // getDefaultAdapter returns no adapter unless the NFC system feature is reported.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = host.get()
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        // The running activity is passed to Sdk.init.
        Sdk.init(app, object : EnvironmentConfig("host", "http://127.0.0.1:8080/") {}, activity)
        // Idles once so the work Sdk.init posted to the main looper is finished before the first
        // command.
        shadowOf(Looper.getMainLooper()).idle()
        // The SDK's NFC service outlives a test in this JVM, and an earlier one may have turned it off.
        run("controlNfcFeature", null, null, true).getOrThrow()
    }

    /** The host leaves the screen, which ends the SDK's reader mode, as in an app. */
    @After
    fun stop() {
        // The lifecycle steps run in order from pause to destroy before the SDK is released.
        host.pause().stop().destroy()
        Sdk.release()
    }

    /**
     * Hands the card's tag to the adapter as a discovery, to be picked up by the SDK's reader
     * mode.
     */
    private fun present() = shadowOf(adapter).dispatchTagDiscovered(card.tag())

    /** Runs a command by name, keeping the main looper going for its dialog until it completes. */
    private fun run(command: String, a0: Any? = null, a1: Any? = null, a2: Any? = null): Result<BlueCommandResult> {
        val results = LinkedBlockingQueue<Result<BlueCommandResult>>()
        BlueCommands.blueRunCommand(command, a0, a1, a2) { results.put(it) }
        // Up to 1200 polls of 50 ms each, about a minute, before the command is declared stuck.
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            // Idles once more after the result arrives, so the sheet's dismissal runs before the
            // next command.
            results.poll(50, TimeUnit.MILLISECONDS)?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
        }
        throw AssertionError("$command did not complete")
    }

    /**
     * Success data is the message's length-delimited bytes.
     */
    private fun <T : Message> Result<BlueCommandResult>.message(parser: Parser<T>) =
        parser.parseDelimitedFrom((getOrThrow().data as ByteArray).inputStream())

    /**
     * Only meaningful for a failed result, whose exception is a BlueError.
     */
    private fun Result<*>.code() = (exceptionOrNull() as BlueError).returnCode

    /**
     * Storage sizes used by every SO provisioning in these tests.
     */
    private val sizes = BlueOssSoProvisioningConfiguration.newBuilder().setNumberOfDoors(4).setNumberOfEvents(10).build()
    private val credentialId = BlueCredentialId.newBuilder().setId("CARD000001").build()

    @Test
    fun soCardIsProvisionedConfiguredReadAndFormatted() {
        present()
        val data = OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, sizes)
        // A null first argument means no OSS settings are given; the provisioning data goes
        // second, encoded.
        run("ossSoProvision", null, I18nHolder.encode(data)).getOrThrow()
        // Provisioning creates exactly one application.
        assertEquals(1, card.applications.size)

        val event = BlueOssSoEvent.newBuilder().setDoorId(1).setEventId(BlueEventId.AccessGranted)
        val configuration = OssSoNfcCommands.createDefaultConfiguration().toBuilder()
            .setEvent(BlueOssSoFileEvent.newBuilder().addEvents(event))
            .setBlacklist(BlueOssSoFileBlacklist.newBuilder().addEntries(BlueCredentialId.newBuilder().setId("CARD000009")))
            .build()
        // With false, the configuration's event is written as given.
        run("ossSoUpdateConfiguration", null, I18nHolder.encode(configuration), false).getOrThrow()
        val info = BlueOssSoFileInfo.newBuilder().setCredentialType(data.credentialType).setCredentialId(credentialId)
        // Reading back gives the written configuration plus the info file set at provisioning: the
        // credential type and the id.
        assertEquals(configuration.toBuilder().setInfo(info).build(),
            run("ossSoReadConfiguration").message(BlueOssSoConfiguration.parser()))

        // The flag clears the events the card holds.
        run("ossSoUpdateConfiguration", null, I18nHolder.encode(configuration.toBuilder().clearEvent().build()), true).getOrThrow()
        assertEquals(0, run("ossSoReadConfiguration").message(BlueOssSoConfiguration.parser()).event.eventsCount)

        run("ossSoFormat").getOrThrow()
        assertEquals(emptySet<Int>(), card.applications)
        // Once formatted, the card no longer has a configuration to read.
        assertEquals(BlueReturnCode.NotFound, run("ossSoReadConfiguration").code())
    }

    @Test
    fun aWriterCredentialReadsMeasuresAndFormatsItsCard() {
        // An NfcWriter identity and its encrypted settings, as the NFC identity sync stores them
        installTestKeyStore()
        // An AID of its own, so the writer commands look for the application provisioned under
        // these settings.
        val settings = BlueOssSoSettings.newBuilder().setMifareDesfireConfig(BlueOssMifareDesfireConfiguration.newBuilder().setAid(0x0C0FFE)).build()
        runBlocking {
            val database = Sdk.sdkService.appDatabase
            database.identityRepository().insertAll(BlueAccessIdentityEntity("writer", byteArrayOf(1), BlueCredentialType.NfcWriter, "org", 7, status = IdentityStatus.ACTIVATED))
            database.ossSettingsDao().insert(BlueOssSettingsEntity("writer", BlueOssSettingsEntity.encryptOssSoSettings(Sdk.sdkService.keyStore, "writer", I18nHolder.encode(settings))))
        }
        present()
        val data = OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, sizes)
        // Provisioned under the writer's settings, so the writer's credential commands find it.
        run("ossSoProvision", I18nHolder.encode(settings), I18nHolder.encode(data)).getOrThrow()
        // An identity id absent from the database gives SdkCredentialNotFound.
        assertEquals(BlueReturnCode.SdkCredentialNotFound, run("readOssSoCredential", "nobody").code())
        // The writer's settings locate the application, and its info file holds the provisioned
        // credential id.
        assertEquals(credentialId, run("readOssSoCredential", "writer").message(BlueOssSoConfiguration.parser()).info.credentialId)

        // The profile that the sizes would take; 0 is the first argument.
        val profile = run("ossSoGetStorageProfile", 0, I18nHolder.encode(sizes)).message(BlueOssSoStorageProfile.parser())
        // No name leads to this command; it is run as the command class.
        assertEquals(8192 - profile.totalSize, runBlocking { BlueCommands.remainingMemory.run("writer", null, null) })
        run("formatOssSoCredential", "writer").getOrThrow()
        assertEquals(emptySet<Int>(), card.applications)
        // The SDK's component, and so its database, outlives the test in this JVM.
        run("UNSAFE_clearData").getOrThrow()
    }

    @Test
    fun unprovisionRemovesTheCredential() {
        present()
        run("ossSoProvision", null, I18nHolder.encode(OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, sizes))).getOrThrow()
        run("ossSoUnprovision").getOrThrow()
        assertEquals(emptySet<Int>(), card.applications)
        assertEquals(BlueReturnCode.NotFound, run("ossSoReadConfiguration").code())
    }

    /** What the card holds for a site: the backend's configuration, with the card's (empty) event file. */
    private fun Backend.onCard(identityId: String, siteId: Int) =
        cardConfiguration(identities.getValue(identityId), siteId).toBuilder().setEvent(BlueOssSoFileEvent.getDefaultInstance()).build()

    @Test
    fun aWriterWritesAndRefreshesACardHoldersCredentialFromTheBackend() = Backend(8080).use { backend ->
        // The writer is claimed and synchronized as an app does; the holder opens an object of site 1 and one of site 2, whose cards share site 1's.
        installTestKeyStore()
        // The writer is claimed below through this activation code.
        backend.addIdentity("W1", "nfcWriter", activationCode = "CODE-W1")
        // The holder's credential id is fixed so the acknowledged set can be checked.
        backend.addIdentity("H1").credentialId = "CARD000042"
        backend.addDevice("D1", objectId = 3)
        backend.addDevice("D2", siteId = 2, objectId = 5)
        backend.grant("H1", 3, BlueAccessType.Toggle)
        backend.grant("H1", 5)
        // Cards of site 1 also carry site 2.
        backend.sharedSites[1] = listOf(2)
        run("claimIdentity", "CODE-W1").getOrThrow()
        run("synchronizeIdentity", "W1").getOrThrow()
        // The card is presented only after the writer's identity and settings are in the database.
        present()

        // Writing returns true as its data.
        assertEquals(true, run("writeOssSoCredential", "W1", "H1").getOrThrow().data)
        assertEquals(backend.onCard("H1", 1), run("readOssSoCredential", "W1").message(BlueOssSoConfiguration.parser()))
        val site2 = BlueOssSoSettings.newBuilder().setMifareDesfireConfig(BlueOssMifareDesfireConfiguration.newBuilder().setAid(0xB1E002)).build()
        // Settings with a second AID read site 2's configuration from the same card.
        assertEquals(backend.onCard("H1", 2), run("ossSoReadConfiguration", I18nHolder.encode(site2)).message(BlueOssSoConfiguration.parser()))
        // The backend records the written credential as acknowledged.
        assertEquals(setOf("CARD000042"), backend.acknowledged)

        // A door's event goes to the backend, and new access and validity reach the card, with a refresh;
        // a second refresh of all finds nothing new.
        val site1 = BlueOssSoSettings.newBuilder().setMifareDesfireConfig(BlueOssMifareDesfireConfiguration.newBuilder().setAid(0xB1E001)).build()
        val event = BlueOssSoFileEvent.newBuilder().addEvents(BlueOssSoEvent.newBuilder().setDoorId(3).setEventId(BlueEventId.AccessGranted))
        // Writes the door event into site 1's application, keeping events (false), so the refresh
        // has something to push.
        run("ossSoUpdateConfiguration", I18nHolder.encode(site1), I18nHolder.encode(BlueOssSoConfiguration.newBuilder().setEvent(event).build()), false).getOrThrow()
        backend.grant("H1", 3, BlueAccessType.ExtendedTime)
        backend.identities.getValue("H1").validTo = java.time.LocalDateTime.now().plusMonths(2)
        // The refresh returns the card's new site 1 configuration, which matches the backend's.
        assertEquals(backend.onCard("H1", 1), run("refreshOssSoCredential", "W1").message(BlueOssSoConfiguration.parser()))
        // The refresh delivered exactly one event to the backend.
        assertEquals(1, backend.events.size)
        // A blacklist entry for site 1 that expires a day from now.
        backend.blacklist[1] = mutableMapOf("CARD000009" to java.time.LocalDateTime.now().plusDays(1))
        val refreshed = run("refreshOssSoCredentials").message(BlueRefreshOssSoIdentities.parser()).identitiesList.single()
        assertEquals(listOf(BlueRefreshOssSoCredentialStatus.Succeeded, backend.onCard("H1", 1)), listOf(refreshed.status, refreshed.configuration))
        // Nothing changed since the last refresh, so the status is NotNeeded.
        assertEquals(BlueRefreshOssSoCredentialStatus.NotNeeded, run("refreshOssSoCredentials").message(BlueRefreshOssSoIdentities.parser()).identitiesList.single().status)
        run("UNSAFE_clearData").getOrThrow()
        // Makes the lambda, and so the test method, return Unit instead of the last command's
        // result.
        return@use
    }

    @Test
    fun sidCardIsProvisionedReadAndFormatted() {
        present()
        // A blank card reports false.
        assertEquals(false, run("ossSidIsProvisioned").getOrThrow().data)
        val data = BlueOssSidProvisioningData.newBuilder().setCredentialId(credentialId).setSiteId(7).build()
        // The SID data goes second, after a null first argument.
        run("ossSidProvision", null, I18nHolder.encode(data)).getOrThrow()
        assertEquals(true, run("ossSidIsProvisioned").getOrThrow().data)
        assertEquals(BlueOssSidConfiguration.newBuilder().setCredentialId(credentialId).setSiteId(7).build(),
            run("ossSidReadConfiguration").message(BlueOssSidConfiguration.parser()))
        run("ossSidFormat", null, true).getOrThrow()
        assertEquals(false, run("ossSidIsProvisioned").getOrThrow().data)
    }

    @Test
    fun mobileCredentialsAreMadeWhileACardIsPresented() {
        present()
        val data = OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, null)
        val configuration = OssSoNfcCommands.createDefaultConfiguration()
        // Data comes first and configuration second here, unlike ossSoProvision.
        val so = run("ossSoCreateMobile", I18nHolder.encode(data), I18nHolder.encode(configuration)).message(BlueOssSoMobile.parser())
        assertEquals(BlueOssSoFileInfo.newBuilder().setCredentialType(data.credentialType).setCredentialId(credentialId).build(),
            BlueOssSoFileInfo.parseFrom(so.infoFile))
        // The mobile's data file is the configuration's data part.
        assertEquals(configuration.data, BlueOssSoFileData.parseFrom(so.dataFile))

        val sidData = BlueOssSidProvisioningData.newBuilder().setCredentialId(credentialId).setSiteId(7).build()
        // The SID data goes in the third position.
        val sid = run("ossSidCreateMobile", null, null, I18nHolder.encode(sidData)).message(BlueOssSidMobile.parser())
        assertEquals(BlueOssSidConfiguration.newBuilder().setCredentialId(credentialId).setSiteId(7).build(),
            BlueOssSidConfiguration.parseFrom(sid.infoFile))
        // Creating mobile credentials writes nothing to the presented card.
        assertEquals(emptySet<Int>(), card.applications)
    }

    @Test
    fun cancelOnTheSheetEndsThatCommandAndTheNextOneAnswers() {
        val results = LinkedBlockingQueue<Result<BlueCommandResult>>()
        // Run without presenting a card, so the command waits with the sheet showing.
        BlueCommands.blueRunCommand("ossSoIsProvisioned", null, null, null) { results.put(it) }
        // The sheet shows while the command waits for a card; the user presses its Cancel.
        var cancel: Button? = null
        // Up to 200 tries, 50 ms apart, for the fragment tagged "nfc_model" to show its cancel
        // button.
        for (attempt in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            cancel = (host.get().supportFragmentManager.findFragmentByTag("nfc_model") as LayoutDialogFragment?)
                ?.view?.findViewById(R.id.cancel_connection)
            if (cancel != null) break
            Thread.sleep(50)
        }
        cancel!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The cancelled command fails with this exact message.
        assertEquals("Operation Cancelled By User", results.poll(10, TimeUnit.SECONDS)!!.exceptionOrNull()!!.message)
        // A following command still answers, with major version 1.
        assertEquals(1, run("versionInfo").message(BlueVersionInfo.parser()).vermaj)
    }

    @Test
    fun aScreenPausedAndResumedReadsCardsAgain() {
        // The host passes through a pause and then a resume.
        host.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Reader mode is back on after the resume.
        assertTrue(shadowOf(adapter).isInReaderMode)
    }

    @Test
    fun withoutACardTheCommandsFail() {
        // Without the dialog the SO commands take the card already there, and there is none.
        val error = assertThrows(BlueError::class.java) {
            // Called directly, with false as the fourth argument, to skip the dialog.
            runBlocking { BlueCommands.ossSoReadConfiguration.run(null, null, null, false) }
        }
        // With no card present, InvalidState is returned.
        assertEquals(BlueReturnCode.InvalidState, error.returnCode)
        // Run by name with no card, the SID check answers false rather than failing.
        assertEquals(false, run("ossSidIsProvisioned").getOrThrow().data)
    }
}
