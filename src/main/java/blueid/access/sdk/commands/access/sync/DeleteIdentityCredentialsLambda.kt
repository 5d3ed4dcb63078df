/*
 * Deletes one identity row, keyed by the entity's identityId, through the identity DAO, and must
 * be invoked from a coroutine.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueAccessIdentityEntity

internal class DeleteIdentityCredentialsLambda(
    private val command: BlueAbstractSynchronizeAccessIdentityCommand<*>,
    private val entity: BlueAccessIdentityEntity
) {
    suspend operator fun invoke() {
        command.sdkService.database.identityDao().deleteById(entity.identityId)
    }
}
