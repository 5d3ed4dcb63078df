/*
 * Finds the identity only under the NfcWriter role, fetches a valid JWT for it, requests
 * identities from the API and converts each into a BlueIdentitiesList entry.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.toBlueAccessIdentity
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK

internal suspend fun BlueAccessGetWritableIdentitiesCommand.fetchWritableIdentities(
    identityId: String
): BlueSDK.BlueIdentitiesList {
    // An identity that exists but lacks the NfcWriter role is reported as not found.
    val writerIdentity = sdkService.database.identityDao().findByIdAndRole(
        identityId,
        BlueCore.BlueCredentialType.NfcWriter
    ) ?: throw BlueError(BlueCore.BlueReturnCode.SdkCredentialNotFound, "Identity not found for NFC writer")

    val jwt = sdkService.authIdentityService.fetchValidJwt(writerIdentity)

    val response = sdkService.apiService.getIdentities(jwt)

    // A failed API result throws here, so no partial list is built.
    val identities = successResultOtherWiseThrow(response)

    return BlueSDK.BlueIdentitiesList.newBuilder()
        .addAllIdentities(identities.map { it.toBlueAccessIdentity() })
        .build()
}
