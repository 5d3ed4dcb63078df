/*
 * Finds an identity, fetches a valid JWT for it, requests its access objects from the API and
 * returns them converted into a BlueAccessObjectList.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK

internal suspend fun BlueAccessGetObjectsCommand.getAccessObjects(identityId: String): BlueSDK.BlueAccessObjectList {
    // An unknown identity id fails with SdkCredentialNotFound before any network call.
    val identity = sdkService.database.identityDao().findById(identityId)
        ?: throw BlueError(BlueCore.BlueReturnCode.SdkCredentialNotFound)

    val jwt = sdkService.authIdentityService.fetchValidJwt(identity)

    val objectList = successResultOtherWiseThrow(
        sdkService.apiService.getAccessObjects(jwt)
    )

    return BlueSDK.BlueAccessObjectList.newBuilder()
        .addAllObjects(objectList.map { it.toBlueAccessObject() })
        .build()
}
