package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueTerminalTokenEntity

internal class DeleteTokenAction(
    private val token: BlueTerminalTokenEntity,
    private val command: BlueAccessSynchronizeMobileIdentityCommand
) {
    operator fun invoke() {
        // Removal goes through sdkService.keyStore; no DAO is called here.
        token.deleteToken(command.sdkService.keyStore)
    }
}
