/*
 * Pings a terminal that has not yet been claimed, on behalf of a stored identity, and returns the
 * terminal's version info. It reuses access data cached per identity and terminal, or fetches and
 * caches it with a fresh JWT. The ping runs while the terminal public key from that access data is
 * temporarily in place.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import kotlinx.coroutines.CoroutineScope

internal class PingUnclaimedAccessLambda(
    private val command: BlueAccessPingUnclaimedDeviceCommand,
    private val identityId: String,
    private val terminalId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): BlueCore.BlueVersionInfo {
        val identityEntity =
            command.sdkService.database.identityDao().findById(identityId) ?: throw BlueError(BlueCore.BlueReturnCode.SdkCredentialNotFound)
        // The key joins both IDs, so each identity and terminal pair gets its own cache entry.
        val cacheKey = "$identityId:$terminalId"

        val cachedAccess =
            command.getCachedAccess(cacheKey) ?: run {
                // A JWT is fetched only on a cache miss, so cached access needs no auth call.
                val jwt = command.sdkService.authIdentityService.fetchValidJwt(identityEntity)
                command.fetchAndCacheAccess(identityId, terminalId, cacheKey, jwt)
            }

        return command.withTemporaryTerminalPublicKey(
            identityId,
            terminalId,
            cachedAccess.terminalPublicKey
        ) { pingUnclaimed(terminalId, command, cachedAccess) }
    }
}
