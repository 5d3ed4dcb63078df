package blueid.access.sdk.services

import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueAccessIdentityJWT
import blueid.access.sdk.security.SecurityComponent
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdentityJwtService(
    internal val appDatabase: BlueAppDatabase,
    private val keyStore: SecurityComponent,
) {
    // Returns the cached JWT while it is still valid, otherwise signs a new one valid for one day and caches it.
    suspend fun fetchValidJwt(
        identity: BlueAccessIdentityEntity,
    ): String = withContext(Dispatchers.IO) {
        val dao = appDatabase.identityJwtDao()
        val result = dao.get(identity.identityId)

        // Both sides are epoch milliseconds, and a row whose expiresAt equals the current time is
        // still reused.
        if (result == null || Date().time > result.expiresAt) {
            val day = 1.toDuration(DurationUnit.DAYS)
            // Now plus 86,400 seconds, in epoch milliseconds for the cached row; the exp claim
            // takes it in seconds, as JWT has it.
            val exp = Date().toInstant().plusSeconds(day.inWholeSeconds).toEpochMilli()

            val identityWithKey = identity.toBlueAccessIdentityWithPrivateKey(keyStore)
            // The stored key bytes must be a PKCS#8-encoded EC key, or generatePrivate throws.
            val privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(identityWithKey.privateKey.toByteArray()))
            val claims: MutableMap<String, Any> = mutableMapOf()

            claims["identityId"] = identityWithKey.identityId
            claims["exp"] = exp / 1000

            val jwt = Jwts.builder()
                .header().add("typ", "JWT").and()
                .claims(claims)
                .signWith(privateKey, Jwts.SIG.ES256)
                .compact()

            // Deleting first leaves a single cached row for this identity.
            dao.delete(identity.identityId)
            dao.insert(BlueAccessIdentityJWT(identity.identityId, jwt, exp))

            return@withContext jwt
        } else {
            return@withContext result.jwt
        }
    }
}
