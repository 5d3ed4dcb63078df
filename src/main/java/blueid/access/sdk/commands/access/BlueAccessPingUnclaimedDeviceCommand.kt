/*
 * Pings an unclaimed device: the run entry point checks that the scanner knows the device, then
 * hands the identity and device ids to PingUnclaimedAccessLambda on the SDK dispatcher. The
 * command passes itself to the lambda, and its internal helpers offer three services. One is a
 * time-limited, in-memory cache of access tokens and terminal public keys fetched from the API.
 * Another turns a command token into a ping token. The third keeps the terminal public key in the
 * app database only while a block runs.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueCommandType
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity
import blueid.access.sdk.network.dto.BlueGenerateUnclaimedDeviceAccessTokenRequest
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.decodeBase64

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.withContext

class BlueAccessPingUnclaimedDeviceCommand(sdkService: SocketServices) :

    BlueAccessCommand(sdkService) {

    /**
     * Shared across concurrent runs; callers choose the key, and each entry carries its own
     * absolute expiry time.
     */
    private val accessCache = ConcurrentHashMap<String, CachedUnclaimedDeviceAccess>()

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        val identityId = parseArgument<String>(arg0)
        val deviceId = parseArgument<String>(arg1)

        return pingDevice(identityId, deviceId)
    }

    private suspend fun pingDevice(identityId: String, deviceId: String): Any? {

        // Only the device's presence is checked, so an unknown device fails before any network or
        // database work.
        val device = sdkService.scannerService.getBlueDevice(deviceId)
        if (device == null) {
            throw BlueError(BlueCore.BlueReturnCode.SdkDeviceNotFound)
        }

        return withContext(sdkService.dispatcher) {
            // The lambda is invoked with the withContext scope, so it runs on the SDK dispatcher.
            PingUnclaimedAccessLambda(this@BlueAccessPingUnclaimedDeviceCommand, identityId, deviceId)(this)
        }
    }

    // Returns the cached access for the key, dropping it once it has expired.
    internal fun getCachedAccess(cacheKey: String): CachedUnclaimedDeviceAccess? {
        val cached = accessCache[cacheKey] ?: return null
        // Expiry is inclusive: an entry expiring at 5,000 is already stale when the clock reads
        // 5,000.
        if (System.currentTimeMillis() >= cached.expiresAtMillis) {
            // The two-argument remove only deletes the key if it still maps to this stale entry,
            // so a fresh entry stored meanwhile by another caller survives.
            accessCache.remove(cacheKey, cached)
            return null
        }
        return cached
    }

    internal suspend fun fetchAndCacheAccess(
        identityId: String,
        deviceId: String,
        cacheKey: String,
        jwt: String
    ): CachedUnclaimedDeviceAccess {
        val response = sdkService.apiService.generateUnclaimedDeviceAccessToken(
            BlueGenerateUnclaimedDeviceAccessTokenRequest(deviceId),
            jwt
        )
        val result = response.successResultOtherWiseThrow()
        // The token and the terminal key both arrive as Base64 text.
        val tokenBytes = result.token.decodeBase64()

        // The token is a length-delimited protobuf message.
        val token = try {
            // The static parser is found by reflection and invoked with a null receiver. Any
            // failure is reported as InvalidArguments, and so is a null result, such as empty
            // bytes, which fails the cast.
            val parseMethod = BlueCore.BlueSPToken::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            parseMethod.invoke(null, ByteArrayInputStream(tokenBytes)) as BlueCore.BlueSPToken
        } catch (e: Throwable) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }

        // The expiry is absolute: fetched at 1,000,000 ms, the entry expires at 4,000,000 ms.
        val access = CachedUnclaimedDeviceAccess(
            token,
            result.terminalPublicKey.decodeBase64(),
            System.currentTimeMillis() + CACHE_TTL_MS
        )
        // Overwrites any earlier entry under the same key.
        accessCache[cacheKey] = access
        sdkService.logger.debug(TAG, "Cached unclaimed device access token for $identityId:$deviceId")
        return access
    }

    // Installs the terminal public key for the duration of the block and always removes it afterwards.
    internal suspend fun <T> withTemporaryTerminalPublicKey(
        identityId: String,
        deviceId: String,
        publicKey: ByteArray,
        block: suspend () -> T
    ): T {
        // Installing happens before the try, so a failed install skips the cleanup.
        installTemporaryTerminalPublicKey(identityId, deviceId, publicKey)
        try {
            return block()
        } finally {
            cleanupTemporaryTerminalPublicKey(identityId, deviceId)
        }
    }

    internal fun toPingToken(token: BlueCore.BlueSPToken): BlueCore.BlueSPToken {
        // Only tokens with a command part can be rewritten. Everything else in the token is kept,
        // and just the inner command type becomes PING.
        if (!token.hasCommand()) {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidState,
                "Unclaimed access token is not a command token"
            )
        }
        return token.toBuilder()
            .setCommand(token.command.toBuilder().setCommand(BlueCommandType.PING.value))
            .build()
    }

    private suspend fun installTemporaryTerminalPublicKey(
        identityId: String,
        deviceId: String,
        publicKey: ByteArray
    ) {
        val dao = sdkService.appDatabase.terminalPublicKeyDao()
        // The key is stored encrypted with the SDK key store, bound to this identity and device.
        dao.insert(
            BlueTerminalPublicKeyEntity(
                deviceId,
                identityId,
                BlueTerminalPublicKeyEntity.encryptPublicKey(sdkService.keyStore, identityId, deviceId, publicKey)
            )
        )
    }

    private suspend fun cleanupTemporaryTerminalPublicKey(identityId: String, deviceId: String) {
        val db = sdkService.appDatabase
        val dao = db.terminalPublicKeyDao()
        // The entity is keyed by the device id, as on insert.
        BlueTerminalPublicKeyEntity(deviceId, identityId, byteArrayOf()).deletePublicKey(sdkService.keyStore)
        dao.deletePublicKey(identityId, deviceId)
    }

    companion object {
        private const val TAG = "Ping_Unclaimed_Device"

        // Cached access tokens are reused for 50 minutes.
        private const val CACHE_TTL_MS = 3_000_000L
    }
}
