package blueid.access.sdk.commands.access

import blueid.access.sdk.Sdk
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentityCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueAccessIdentityJWT
import blueid.access.sdk.installTestComponent
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import io.jsonwebtoken.Jwts
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class IdentitySyncTest {
    private val backend = Backend()
    private val services = installTestComponent(backend.baseUrl).let { Sdk.sdkService }

    @After
    fun stop() = backend.close()

    /** An identity the SDK holds, with a cached JWT signed by its key as the SDK signs it. */
    private fun held(identityId: String) = runBlocking {
        val key = backend.addIdentity(identityId, status = "activated").keys.private
        services.appDatabase.identityRepository().insertAll(
            BlueAccessIdentityEntity(identityId, byteArrayOf(1), BlueCredentialType.Regular, "org", 1, status = IdentityStatus.ACTIVATED)
        )
        val exp = Date().time + 60_000
        val jwt = Jwts.builder().header().add("typ", "JWT").and()
            .claims(mapOf("identityId" to identityId, "exp" to exp)).signWith(key, Jwts.SIG.ES256).compact()
        services.appDatabase.identityJwtDao().insert(BlueAccessIdentityJWT(identityId, jwt, exp))
    }

    private fun sync(identityId: String) = runBlocking {
        (runCatching { BlueAccessSynchronizeIdentityCommand(services).run(identityId, false, null) }.exceptionOrNull() as BlueError).returnCode
    }

    private fun stored(identityId: String) = runBlocking(Dispatchers.IO) { services.appDatabase.identityRepository().findById(identityId) }

    @Test
    fun backendRefusalsSetTheIdentityState() = runBlocking {
        listOf("gone", "old", "blocked").forEach(::held)
        backend.identities.remove("gone")
        backend.identities.getValue("old").status = "expired"
        backend.identities.getValue("blocked").status = "revoked"

        assertEquals(BlueReturnCode.SdkIdentityHasDeleted, sync("gone"))
        assertNull(stored("gone"))
        assertEquals(BlueReturnCode.SdkIdentityHasExpired, sync("old"))
        assertEquals(IdentityStatus.EXPIRED, stored("old")!!.status)
        assertEquals(BlueReturnCode.SdkIdentityHasRevoked, sync("blocked"))
        assertEquals(IdentityStatus.REVOKED, stored("blocked")!!.status)
    }
}
