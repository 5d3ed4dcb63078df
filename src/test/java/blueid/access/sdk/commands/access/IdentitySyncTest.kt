package blueid.access.sdk.commands.access

import blueid.access.sdk.Sdk
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentityCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.installTestComponent
import blueid.access.sdk.installTestKeyStore
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import java.util.Base64
import java.util.Date
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class IdentitySyncTest {
    private val backend = Backend()
    /**
     * The component is built with the backend's URL first, then the keystore provider is
     * registered, before the services are read.
     */
    private val services = installTestComponent(backend.baseUrl).let { installTestKeyStore(); Sdk.sdkService }

    @After
    fun stop() = backend.close()

    /** An identity the backend issued and the SDK holds, its private key encrypted as a claim stores it. */
    private fun held(identityId: String, role: String = "regular") = runBlocking {
        // The backend creates the identity with a key pair, and the encoded private key is what a
        // claim would hand over.
        val key = backend.addIdentity(identityId, role, status = "activated").keys.private.encoded
        services.appDatabase.identityRepository().insertAll(BlueAccessIdentityEntity(
            identityId, BlueAccessIdentityEntity.encryptPrivateKey(services.keyStore, identityId, key),
            BlueCredentialType.valueOf(role.replaceFirstChar { it.uppercase() }), "org", 1, status = IdentityStatus.ACTIVATED
        ))
    }

    /**
     * Passes false as the second argument and returns the command's result, which the tests expect
     * to be true.
     */
    private fun sync(identityId: String) = runBlocking { BlueAccessSynchronizeIdentityCommand(services).run(identityId, false, null) }

    /**
     * Expects the sync to throw a BlueError and returns its return code.
     */
    private fun syncError(identityId: String) = (runCatching { sync(identityId) }.exceptionOrNull() as BlueError).returnCode

    /**
     * Reads the row on the IO dispatcher; null means the identity is gone locally.
     */
    private fun stored(identityId: String) = runBlocking(Dispatchers.IO) { services.appDatabase.identityRepository().findById(identityId) }

    @Test
    fun claimStoresTheIdentityWithItsKeyEncrypted() = runBlocking {
        // Issued with an activation code, which the claim below exchanges for the identity.
        val issued = backend.addIdentity("m1", "maintenance", activationCode = "CODE-1")
        // The HTTP client's log of the claim holds no key
        val logged = mutableListOf<String>()
        val log = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        // The handler is attached to the java.util.logging logger named after OkHttpClient, then
        // detached in finally even if the claim throws.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(log)
        val identity = try { BlueAccessClaimIdentityCommand(services).run("CODE-1", null, null) } finally { Logger.getLogger(OkHttpClient::class.java.name).removeHandler(log) }
        assertTrue(synchronized(logged) { logged.none { "privateKey" in it } })
        // The claim hands the caller the backend's private key in plain form.
        assertArrayEquals(issued.keys.private.encoded, identity.privateKey.toByteArray())
        val entity = stored("m1")!!
        assertEquals(listOf(BlueCredentialType.Maintenance, IdentityStatus.ACTIVATED), listOf(entity.identityRole, entity.status))
        // The stored key differs from the plain one, yet decrypts back to it with the same
        // keystore.
        assertFalse(entity.encryptedPrivateKey.contentEquals(issued.keys.private.encoded))
        assertArrayEquals(issued.keys.private.encoded, entity.decryptPrivateKey(services.keyStore))
        // The JWT the SDK signs for it expires within a day, its exp claim in seconds
        val claims = services.authIdentityService.fetchValidJwt(entity).split('.')[1]
        // The middle JWT segment is Base64url-encoded JSON.
        val exp = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(claims))).jsonObject.getValue("exp").jsonPrimitive.long
        // The expiry must lie between 1 and 86,400 seconds from now.
        assertTrue(exp - Date().time / 1000 in 1..86_400)
    }

    @Test
    fun mobileSyncStoresTheDevicesAndTokensTheBackendIssues() = runBlocking {
        held("m1", "maintenance")
        backend.addDevice("D1", objectId = 1)
        backend.addDevice("D2", objectId = 2)
        // Only object 1, and so only D1, is granted to m1 at first.
        backend.grant("m1", 1)
        val devices = BlueAccessListDevicesCommand(services)
        // The first sync returns true and lists D1 alone.
        assertEquals(true, sync("m1"))
        assertEquals(listOf("D1"), devices.run("m1", null, null).devicesList.map { it.deviceId })

        // Granting object 2 as Toggle brings D2 in at the next sync.
        backend.grant("m1", 2, BlueAccessType.Toggle)
        sync("m1")
        assertEquals(listOf("D1", "D2"), devices.run("m1", null, null).devicesList.map { it.deviceId })
        // The token for D2 and action "STATUS" is read through the terminal repository, and its
        // command names that action.
        val token = withContext(Dispatchers.IO) { Sdk.terminalRepository.getTerminalToken("m1", "D2", "STATUS")!! }
        assertEquals("STATUS", token.command.command)
        // The access-type command, taken from the component's provider, reports Toggle's number
        // for D2.
        assertEquals(BlueAccessType.Toggle.number, ((Sdk.sdkComponent as DaggerSdkComponent).checkAccessTypeProvider.get() as BlueCheckAccessTypeCommand).run("m1", "D2", null))
    }

    @Test
    fun nfcWriterSyncStoresItsOssSettingsAndListsTheSiteIdentities() = runBlocking {
        held("w1", "nfcWriter")
        // A second identity the backend holds, which is expected to be the single writable
        // identity.
        backend.addIdentity("card1")
        assertEquals(true, sync("w1"))
        val settings = withContext(Dispatchers.IO) { services.appDatabase.ossSettingsDao().findByIdentityId("w1")!! }
        // The settings are stored encrypted and length-delimited, so they are decrypted and then
        // parsed delimited.
        val soSettings = BlueOssSoSettings.parseDelimitedFrom(settings.decryptOssSoSettings(services.keyStore)!!.inputStream())
        // The AID must equal the one the backend issues for the writer.
        assertEquals(0xB1E001, soSettings.mifareDesfireConfig.aid)

        val writable = BlueAccessGetWritableIdentitiesCommand(services).run("w1", null, null).identitiesList.single()
        assertEquals("card1", writable.identityId)
        // The writable identity carries card1's private key as the backend holds it.
        assertArrayEquals(backend.identities.getValue("card1").keys.private.encoded, writable.privateKey.toByteArray())
    }

    @Test
    fun accessObjectsAreThoseOfTheIdentitysSite() = runBlocking {
        held("m1")
        // D1 and D2 share object 7, and only D1 gives a name.
        backend.addDevice("D1", objectId = 7, objectName = "Front door")
        backend.addDevice("D2", objectId = 7)
        // X1 is on site 2 and is expected not to appear.
        backend.addDevice("X1", siteId = 2, objectId = 8)
        val objects = BlueAccessGetObjectsCommand(services).run("m1", null, null).objectsList
        // One object: the name taken from D1, then both device ids.
        assertEquals(listOf(listOf("Front door", "D1", "D2")), objects.map { listOf(it.name) + it.deviceIdsList })
    }

    @Test
    fun backendRefusalsSetTheIdentityState() {
        // Three identities are held locally before the backend changes them.
        listOf("gone", "old", "blocked").forEach { held(it) }
        backend.identities.remove("gone")
        backend.identities.getValue("old").status = "expired"
        backend.identities.getValue("blocked").status = "revoked"

        // Removed on the backend: the sync reports SdkIdentityHasDeleted and the local row is
        // deleted.
        assertEquals(BlueReturnCode.SdkIdentityHasDeleted, syncError("gone"))
        assertNull(stored("gone"))
        // Expired and revoked identities keep their rows, with the status updated.
        assertEquals(BlueReturnCode.SdkIdentityHasExpired, syncError("old"))
        assertEquals(IdentityStatus.EXPIRED, stored("old")!!.status)
        assertEquals(BlueReturnCode.SdkIdentityHasRevoked, syncError("blocked"))
        assertEquals(IdentityStatus.REVOKED, stored("blocked")!!.status)
    }
}
