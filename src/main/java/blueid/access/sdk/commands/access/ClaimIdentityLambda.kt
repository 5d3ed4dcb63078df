/*
 * Redeems a claim code with the backend, registers the returned identity locally through the
 * add-identity command, and returns that identity.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.network.dto.BlueAccessIdentityDTO
import blueid.access.sdk.network.dto.toBlueAccessIdentity
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.pb.BlueSDK
import kotlinx.coroutines.CoroutineScope

internal class ClaimIdentityLambda(private val command: BlueAccessClaimIdentityCommand, private val claimCode: String) {
    suspend operator fun invoke(scope: CoroutineScope): BlueSDK.BlueIdentity {
        // A failed API result throws here, so nothing is added locally.
        val result: BlueAccessIdentityDTO = (command.sdkService.apiService.claimIdentity(claimCode)).successResultOtherWiseThrow()
        BlueAccessAddIdentityCommand(command.sdkService).run(
            result.toBlueAccessIdentity()
        )
        // The returned identity is converted again from the same DTO.
        return result.toBlueAccessIdentity()
    }
}
