package blueid.access.sdk.commands.onshot

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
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
import blueid.access.sdk.utils.I18nHolder
import com.google.protobuf.Message
import com.google.protobuf.Parser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.altbeacon.beacon.BeaconManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.card.DesfireCard

/** The card commands run by name as an app runs them, against the card stand-in and the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardCommandsTest {
    private lateinit var adapter: NfcAdapter
    private lateinit var host: ActivityController<HostActivity>
    private val card = DesfireCard(byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66))

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        BeaconManager.setManifestCheckingDisabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = host.get()
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        Sdk.init(app, object : EnvironmentConfig("host", "http://127.0.0.1:8080/") {}, activity)
        shadowOf(Looper.getMainLooper()).idle()
        // The SDK's NFC service outlives a test in this JVM, and an earlier one may have turned it off.
        run("controlNfcFeature", null, null, true).getOrThrow()
    }

    /** The host leaves the screen, which ends the SDK's reader mode, as in an app. */
    @After
    fun stop() {
        host.pause().stop().destroy()
        Sdk.release()
    }

    private fun present() = shadowOf(adapter).dispatchTagDiscovered(card.tag())

    /** Runs a command by name, keeping the main looper going for its dialog until it completes. */
    private fun run(command: String, a0: Any? = null, a1: Any? = null, a2: Any? = null): Result<BlueCommandResult> {
        val results = LinkedBlockingQueue<Result<BlueCommandResult>>()
        BlueCommands.blueRunCommand(command, a0, a1, a2) { results.put(it) }
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(50, TimeUnit.MILLISECONDS)?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
        }
        throw AssertionError("$command did not complete")
    }

    private fun <T : Message> Result<BlueCommandResult>.message(parser: Parser<T>) =
        parser.parseDelimitedFrom((getOrThrow().data as ByteArray).inputStream())

    private fun Result<*>.code() = (exceptionOrNull() as BlueError).returnCode

    private val sizes = BlueOssSoProvisioningConfiguration.newBuilder().setNumberOfDoors(4).setNumberOfEvents(10).build()
    private val credentialId = BlueCredentialId.newBuilder().setId("CARD000001").build()

    @Test
    fun soCardIsProvisionedConfiguredReadAndFormatted() {
        present()
        val data = OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, sizes)
        run("ossSoProvision", null, I18nHolder.encode(data)).getOrThrow()
        assertEquals(1, card.applications.size)

        val event = BlueOssSoEvent.newBuilder().setDoorId(1).setEventId(BlueEventId.AccessGranted)
        val configuration = OssSoNfcCommands.createDefaultConfiguration().toBuilder()
            .setEvent(BlueOssSoFileEvent.newBuilder().addEvents(event))
            .setBlacklist(BlueOssSoFileBlacklist.newBuilder().addEntries(BlueCredentialId.newBuilder().setId("CARD000009")))
            .build()
        run("ossSoUpdateConfiguration", null, I18nHolder.encode(configuration), false).getOrThrow()
        val info = BlueOssSoFileInfo.newBuilder().setCredentialType(data.credentialType).setCredentialId(credentialId)
        assertEquals(configuration.toBuilder().setInfo(info).build(),
            run("ossSoReadConfiguration").message(BlueOssSoConfiguration.parser()))

        // The flag clears the events the card holds.
        run("ossSoUpdateConfiguration", null, I18nHolder.encode(configuration.toBuilder().clearEvent().build()), true).getOrThrow()
        assertEquals(0, run("ossSoReadConfiguration").message(BlueOssSoConfiguration.parser()).event.eventsCount)

        run("ossSoFormat").getOrThrow()
        assertEquals(emptySet<Int>(), card.applications)
        assertEquals(BlueReturnCode.NotFound, run("ossSoReadConfiguration").code())
    }

    @Test
    fun aWriterCredentialReadsMeasuresAndFormatsItsCard() {
        // An NfcWriter identity and its encrypted settings, as the NFC identity sync stores them
        installTestKeyStore()
        val settings = BlueOssSoSettings.newBuilder().setMifareDesfireConfig(BlueOssMifareDesfireConfiguration.newBuilder().setAid(0x0C0FFE)).build()
        runBlocking {
            val database = Sdk.sdkService.appDatabase
            database.identityRepository().insertAll(BlueAccessIdentityEntity("writer", byteArrayOf(1), BlueCredentialType.NfcWriter, "org", 7, status = IdentityStatus.ACTIVATED))
            database.ossSettingsDao().insert(BlueOssSettingsEntity("writer", BlueOssSettingsEntity.encryptOssSoSettings(Sdk.sdkService.keyStore, "writer", I18nHolder.encode(settings))))
        }
        present()
        val data = OssSoNfcCommands.createProvisioningData(false, credentialId.id, 7, sizes)
        run("ossSoProvision", I18nHolder.encode(settings), I18nHolder.encode(data)).getOrThrow()
        assertEquals(BlueReturnCode.SdkCredentialNotFound, run("readOssSoCredential", "nobody").code())
        assertEquals(credentialId, run("readOssSoCredential", "writer").message(BlueOssSoConfiguration.parser()).info.credentialId)

        val profile = run("ossSoGetStorageProfile", 0, I18nHolder.encode(sizes)).message(BlueOssSoStorageProfile.parser())
        // No name leads to this command; it is run as the command class.
        assertEquals(8192 - profile.totalSize, runBlocking { BlueCommands.remainingMemory.run("writer", null, null) })
        run("formatOssSoCredential", "writer").getOrThrow()
        assertEquals(emptySet<Int>(), card.applications)
        // The SDK's component, and so its database, outlives the test in this JVM.
        run("UNSAFE_clearData").getOrThrow()
    }

    @Test
    fun sidCardIsProvisionedReadAndFormatted() {
        present()
        assertEquals(false, run("ossSidIsProvisioned").getOrThrow().data)
        val data = BlueOssSidProvisioningData.newBuilder().setCredentialId(credentialId).setSiteId(7).build()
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
        val so = run("ossSoCreateMobile", I18nHolder.encode(data), I18nHolder.encode(configuration)).message(BlueOssSoMobile.parser())
        assertEquals(BlueOssSoFileInfo.newBuilder().setCredentialType(data.credentialType).setCredentialId(credentialId).build(),
            BlueOssSoFileInfo.parseFrom(so.infoFile))
        assertEquals(configuration.data, BlueOssSoFileData.parseFrom(so.dataFile))

        val sidData = BlueOssSidProvisioningData.newBuilder().setCredentialId(credentialId).setSiteId(7).build()
        val sid = run("ossSidCreateMobile", null, null, I18nHolder.encode(sidData)).message(BlueOssSidMobile.parser())
        assertEquals(BlueOssSidConfiguration.newBuilder().setCredentialId(credentialId).setSiteId(7).build(),
            BlueOssSidConfiguration.parseFrom(sid.infoFile))
        assertEquals(emptySet<Int>(), card.applications)
    }

    @Test
    fun withoutACardTheCommandsFail() {
        // Without the dialog the SO commands take the card already there, and there is none.
        val error = assertThrows(BlueError::class.java) {
            runBlocking { BlueCommands.ossSoReadConfiguration.run(null, null, null, false) }
        }
        assertEquals(BlueReturnCode.InvalidState, error.returnCode)
        assertEquals(false, run("ossSidIsProvisioned").getOrThrow().data)
    }
}
