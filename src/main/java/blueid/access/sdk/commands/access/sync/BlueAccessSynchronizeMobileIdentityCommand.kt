/*
 * Synchronizes a mobile access identity with the backend and stores the result locally.
 * performSynchronization fetches the server result. prepareIdentity removes the identity's
 * records, then cleans up each terminal token and public key it had stored. update turns the
 * result into encrypted key and token entities and writes them, with the devices, in one
 * transaction.
 */
package blueid.access.sdk.commands.access.sync

import android.util.Log

import androidx.room.withTransaction

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.ResultBase
import blueid.access.sdk.data.toResult
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity
import blueid.access.sdk.entities.BlueTerminalTokenEntity
import blueid.access.sdk.network.dto.BlueMobileAccessSynchronizationRequest
import blueid.access.sdk.network.dto.BlueMobileAccessSynchronizationResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.services.SocketServices

import java.io.ByteArrayInputStream
import java.io.InputStream

class BlueAccessSynchronizeMobileIdentityCommand(sdkService: SocketServices) :
    BlueAbstractSynchronizeAccessIdentityCommand<BlueMobileAccessSynchronizationResult>(sdkService) {

    /**
     * Sends forceRefresh in the request body along with the JWT and wraps the API response as a
     * ResultBase.
     */
    override suspend fun performSynchronization(
        jwt: String,
        forceRefresh: Boolean
    ): ResultBase<BlueMobileAccessSynchronizationResult> {
        return sdkService.apiService
            .synchronizeMobileAccessWithIdentity(jwt, BlueMobileAccessSynchronizationRequest(forceRefresh))
            .toResult()
    }

    override suspend fun prepareIdentity(item: BlueAccessIdentityEntity) {
        val identityId = item.identityId
        // Tokens and public keys are loaded before the delete transaction, so the per-item cleanup
        // below gets them before the delete runs.
        val tokenEntities = sdkService.appDatabase.terminalTokenDao().findByIdentity(identityId)

        val publicKeyEntities = sdkService.appDatabase.terminalPublicKeyDao().findByIdentityId(identityId)

        sdkService.appDatabase.withTransaction {
            DeleteMobileIdentityLambda(this, identityId)()
        }

        // clean up each removed token and key; failures are only logged
        tokenEntities.forEach {
            try {
                DeleteTokenAction(it, this)()
            } catch (e: Exception) {
                Log.w(logTag, e)
            }
        }
        publicKeyEntities.forEach {
            try {
                DeletePublicKeyAction(it, this)()
            } catch (e: Exception) {
                Log.w(logTag, e)
            }
        }
    }

    /**
     * Everything is decoded, parsed and encrypted before the database is touched, so a bad token
     * throws here and nothing is written.
     */
    override suspend fun update(entity: BlueAccessIdentityEntity, result: BlueMobileAccessSynchronizationResult) {
        // Collect devices
        val accessDevices = result.getAccessDevices(entity.identityId)
        // Collect terminal public keys
        val terminalPublicKeys = result.deviceTerminalPublicKeys.orEmpty().map { (k, v) ->
            val key = I18nHolder.decodeBase64(v)
            // Each map entry becomes one entity: the entry key names the key, and the decoded
            // value is encrypted with the key store, bound to this identity and that name.
            BlueTerminalPublicKeyEntity(
                key = k,
                identityId = entity.identityId,
                encryptedPublicKey = BlueTerminalPublicKeyEntity.encryptPublicKey(
                    sdkService.keyStore,
                    entity.identityId,
                    k,
                    key
                )
            )
        }
        // Collect command tokens
        val commandTokens = result.tokens.orEmpty().flatMap {
            val bytes = I18nHolder.decodeBase64(it.token)
            val token = try {
                // Reads one length-prefixed BlueSPToken from the decoded bytes; any parsing
                // failure is rethrown as InvalidArguments.
                BlueCore.BlueSPToken::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(bytes)) as BlueCore.BlueSPToken
            } catch (e: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
            // The token kind sets the stored action: an ossSo part wins over ossSid, which wins
            // over a command. A token holding both ossSo and a command is stored as ossSoMobile,
            // and a token with none of them aborts the update with InvalidState.
            val commandCode = if (token.hasOssSo()) {
                "ossSoMobile"
            } else if (token.hasOssSid()) {
                "ossSidMobile"
            } else if (token.hasCommand()) {
                token.command.command
            } else {
                throw BlueError(BlueCore.BlueReturnCode.InvalidState)
            }
            // Each server token yields exactly one entity, keyed by its device and action; the raw
            // decoded bytes are encrypted, not the parsed message.
            listOf(
                BlueTerminalTokenEntity(
                    deviceId = it.deviceId,
                    action = commandCode,
                    identityId = entity.identityId,
                    encryptedToken = BlueTerminalTokenEntity.encryptToken(
                        sdkService.keyStore,
                        entity.identityId,
                        it.deviceId,
                        commandCode,
                        bytes,
                    )
                )
            )
        }

        // store entities to db
        sdkService.appDatabase.withTransaction {
            // Devices, keys, tokens and the raw result are handed over inside one Room
            // transaction, so their writes commit or roll back together.
            SyncMobileEntitiesLambda(
                this,
                entity,
                accessDevices,
                terminalPublicKeys,
                commandTokens,
                result
            )()
        }
    }


}
