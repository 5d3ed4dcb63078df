/*
 * Deletes the stored OSS settings rows linked to the given entity's identity id, through the SDK
 * database's settings DAO.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueAccessIdentityEntity

class DeleteNfcIdentityAction(
    val command: BlueAccessSynchronizeNfcIdentityCommand,
    val entity: BlueAccessIdentityEntity
) {
    suspend fun run() {
        command.sdkService.database.ossSettingsDao().deleteByIdentityId(entity.identityId)
    }
}
