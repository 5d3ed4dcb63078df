package blueid.access.sdk.commands.onshot

import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialRequest
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialResult

internal class AcknowledgeOfflineCredentialLambda(
    private val savedCommand: BlueWriteOssSoCredentialCommand,
    private val it: String,
    private val savedCredentialId: String
) : suspend () -> BlueAcknowledgeOfflineCredentialResult {
    /**
     * Sends it in the acknowledge request for savedCredentialId; successResultOtherWiseThrow
     * yields the result or throws on failure.
     */
    override suspend operator fun invoke(): BlueAcknowledgeOfflineCredentialResult {
        val data = BlueAcknowledgeOfflineCredentialRequest(it)
        val response = savedCommand.sdkService.apiService.acknowledgeOfflineCredential(data, savedCredentialId)
        return response.successResultOtherWiseThrow()
    }

}
