package blueid.access.sdk.commands.onshot

import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialRequest

class AcknowledgeOfflineCredentialLambda(
    private val savedCommand: BlueWriteOssSoCredentialCommand,
    private val it: String,
    private val savedCredentialId: String
) : suspend () -> Any? {
    /**
     * Sends it in the acknowledge request for savedCredentialId; successResultOtherWiseThrow
     * yields the result or throws on failure.
     */
    override suspend operator fun invoke(): Any? {
        val data = BlueAcknowledgeOfflineCredentialRequest(it)
        val response = savedCommand.sdkService.apiService.acknowledgeOfflineCredential(data, savedCredentialId)
        return response.successResultOtherWiseThrow()
    }

}
