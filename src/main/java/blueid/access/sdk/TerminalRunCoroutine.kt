package blueid.access.sdk

import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.BlueTerminalResult

/**
 * Runs [BlueTerminal.runTerminalRequests] and forwards its results to [completion].
 */
class TerminalRunCoroutine(
    private val completion: (Result<List<BlueTerminalResult>>) -> Unit,
    private val identityId: String,
    private val deviceID: String,
    private val requests: List<BlueTerminalRequest>,
    private val timeoutSeconds: Double,
) {
    suspend fun run() {
        BlueTerminal.runTerminalRequests(
            identityId,
            deviceID,
            requests,
            { completion(it) },
            timeoutSeconds,
        )
    }
}
