package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity

internal class DeletePublicKeyAction(
    private val publicKey: BlueTerminalPublicKeyEntity,
    private val command: BlueAccessSynchronizeMobileIdentityCommand
) {
    operator fun invoke() {
        // Removal goes through sdkService.keyStore; no DAO is called here.
        publicKey.deletePublicKey(command.sdkService.keyStore)
    }
}
