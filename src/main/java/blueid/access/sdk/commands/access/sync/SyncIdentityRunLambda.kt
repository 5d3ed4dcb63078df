/*
 * Looks up the stored identity and hands synchronization to the command that matches its role.
 * NfcWriter identities go to the NFC sync command and every other role to the mobile sync command.
 * Both receive the same sdkService, identityId and force flag.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore

internal class SyncIdentityRunLambda(
    private val command: BlueAccessSynchronizeIdentityCommand,
    private val identityId: String,
    private val force: Boolean
) {
    suspend operator fun invoke(): Boolean {
        // A missing identity throws BlueError with SdkCredentialNotFound instead of returning
        // false, so true is the only value returned.
        val identityEntity = command.sdkService.database.identityDao().findById(identityId)
            ?: throw BlueError(
                BlueCore.BlueReturnCode.SdkCredentialNotFound,
                "Identity with ID $identityId not found in the app. Did you really claim it? "
            )

        if (identityEntity.identityRole == BlueCore.BlueCredentialType.NfcWriter) {

            val cmd =
                BlueAccessSynchronizeNfcIdentityCommand(command.sdkService)
            cmd.run(identityId, force)

        } else {
            val cmd =
                BlueAccessSynchronizeMobileIdentityCommand(command.sdkService)
            cmd.run(identityId, force)
        }
        return true
    }


}
