/*
 * Sends a synchronize request for one access identity to the command that matches the identity's
 * stored role. The action is built with the caller's command, which supplies the SDK service, and
 * with the id and force flag to pass on.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore

class SyncAccessIdentityAction(
    val command: BlueSynchronizeAccessIdentityCommand,
    val identityId: String,
    val force: Boolean?
) {
    /**
     * Throws a NotFound BlueError when no identity has this id. Otherwise it passes force, which
     * may be null, unchanged to the NFC or the mobile synchronize command.
     */
    suspend fun run() =
        (command.sdkService.database.identityDao().findAccessIdentityById(identityId) ?: throw BlueError(BlueCore.BlueReturnCode.NotFound)).let {
            when (it.identityRole) {
                // NFC writer identities are synchronized by their own command
                BlueCore.BlueCredentialType.NfcWriter ->
                    BlueAccessSynchronizeNfcIdentityCommand(command.sdkService).run(
                        identityId,
                        force
                    )

                else -> BlueAccessSynchronizeMobileIdentityCommand(command.sdkService).run(
                    identityId,
                    force
                )
            }
        }
}
