/*
 * Fetches one identity by id through the identity DAO and returns it as a BlueIdentity. When
 * findById returns null, it throws a BlueError with SdkCredentialNotFound instead of returning
 * anything.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import kotlinx.coroutines.CoroutineScope

internal class IdentityLookupLambda(
    private val command: BlueAccessGetIdentityCommand,
    private val identityId: String,
) {

    suspend operator fun invoke(scope: CoroutineScope): BlueSDK.BlueIdentity {
        val identityEntity = command.sdkService
            .database.identityDao()
            .findById(identityId)
        if (identityEntity == null) {
            throw BlueError(
                BlueCore.BlueReturnCode.SdkCredentialNotFound,
                "Identity not found"
            )
        }

        // Converted with toBlueAccessIdentity, not the key-store variant that
        // IdentitiesQueryLambda can use.
        return identityEntity.toBlueAccessIdentity()
    }
}
