/*
 * Holds the arguments for one terminal run and, when run is called, passes them with the callback
 * to BlueTerminal.blueTerminalRun, so results arrive only through that callback.
 */
package blueid.access.sdk

import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.BlueTerminalResult

/**
 * Runs [BlueTerminal.blueTerminalRun] and forwards its results to [callback].
 */
class TerminalRunCoroutine(
    private val callback: (Result<List<BlueTerminalResult>>) -> Unit,
    private val identityId: String,
    private val deviceId: String,
    private val requests: List<BlueTerminalRequest>,
    private val timeout: Double,
) {
    suspend fun run() {
        BlueTerminal.blueTerminalRun(
            identityId,
            deviceId,
            requests,
            callback,
            timeout,
        )
    }
}
