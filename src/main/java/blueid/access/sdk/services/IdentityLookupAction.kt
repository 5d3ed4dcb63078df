/*
 * Loads the stored identity by id from the owner's database and returns the owner's JWT for it,
 * throwing NotFound when no identity has that id.
 */
package blueid.access.sdk.services

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode

internal class IdentityLookupAction(
    private val owner: IdentityJwtService,
    private val identityId: String
) {
    suspend fun lookup(): String {
        val identity = owner.appDatabase.identityRepository().findById(identityId)
            ?: throw BlueError(BlueReturnCode.NotFound)
        return owner.fetchValidJwt(identity)
    }
}
