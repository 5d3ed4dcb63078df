/*
 * Clears the stored identity JWT, terminal tokens, terminal public keys and devices of one
 * identityId, calling each DAO in turn inside a single suspend call.
 */
package blueid.access.sdk.commands.access.sync

internal class DeleteMobileIdentityLambda(
    private val command: BlueAccessSynchronizeMobileIdentityCommand,
    private val identityId: String
) {
    suspend operator fun invoke() {
        command.sdkService.database.identityJwtDao().deleteById(identityId)
        command.sdkService.database.terminalTokenDao().deleteById(identityId)
        command.sdkService.database.terminalPublicKeyDao().deleteById(identityId)
        command.sdkService.database.deviceDao().deleteByIdentityId(identityId)
    }
}
