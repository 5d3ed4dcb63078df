/*
 * Packages the acknowledge-offline-credential API call as a suspend lambda: construction only
 * stores the command, credential id and token, and nothing goes over the network until invoke
 * runs, which builds the request from the id and sends it with the token through the command's API
 * service.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialRequest
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialResult

internal class AcknowledgeOfflineCredentialLambda(
    private val command: BlueWriteOssSoCredentialCommand,
    private val credentialId: String,
    private val token: String
) : suspend () -> BlueAcknowledgeOfflineCredentialResult {
    /**
     * Sends credentialId in the acknowledge request, authorised by token; successResultOtherWiseThrow
     * yields the result or throws on failure.
     */
    override suspend operator fun invoke(): BlueAcknowledgeOfflineCredentialResult {
        val data = BlueAcknowledgeOfflineCredentialRequest(credentialId)
        val response = command.sdkService.apiService.acknowledgeOfflineCredential(data, token)
        return response.successResultOtherWiseThrow()
    }

}
