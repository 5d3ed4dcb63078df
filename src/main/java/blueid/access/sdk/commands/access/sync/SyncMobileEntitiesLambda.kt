/*
 * Writes the outcome of a mobile identity synchronization into the local database: devices,
 * terminal public keys, terminal tokens and, when the sync result yields one, a credential. The
 * command supplies the database through sdkService, and the identity supplies the identityId used
 * for the deletions.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity
import blueid.access.sdk.entities.BlueTerminalTokenEntity
import blueid.access.sdk.network.dto.BlueMobileAccessSynchronizationResult

internal class SyncMobileEntitiesLambda(
    private val command: BlueAccessSynchronizeMobileIdentityCommand,
    private val identity: BlueAccessIdentityEntity,
    private val devices: List<BlueAccessDeviceEntity>,
    private val publicKeys: List<BlueTerminalPublicKeyEntity>,
    private val tokens: List<BlueTerminalTokenEntity>,
    private val syncResult: BlueMobileAccessSynchronizationResult,
) {
    suspend operator fun invoke() {
        val identityId = identity.identityId

        // Existing device rows for this identity are deleted first, and the passed list is then
        // inserted in their place.
        command.sdkService.database.deviceDao().deleteByIdentityId(identityId)
        command.sdkService.database.deviceDao().insertAll(*devices.toTypedArray())

        command.sdkService.database.terminalPublicKeyDao().insertAll(
            *publicKeys.toTypedArray()
        )
        // Tokens follow the same delete-then-insert order, with deleteById given the identityId.
        command.sdkService.database.terminalTokenDao().deleteById(identityId)
        command.sdkService.database.terminalTokenDao().insertAll(
            *tokens.toTypedArray()
        )

        // getCredentialEntity may return null, and in that case no credential is written.
        syncResult.getCredentialEntity(identityId)?.let {
            command.sdkService.database.credentialDao().insert(it)
        }
    }
}
