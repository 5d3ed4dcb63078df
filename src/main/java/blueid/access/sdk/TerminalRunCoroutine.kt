package blueid.access.sdk

import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.BlueTerminalResult

/**
 * Runs [BlueTerminal.blueTerminalRun] and forwards its results to [callback].
 */
class TerminalRunCoroutine(
    private val callback: (Result<List<BlueTerminalResult>>) -> Unit,
    private val target: String,
    private val command: String,
    private val args: List<BlueTerminalRequest>,
    private val timeout: Double,
) {
    suspend fun run() {
        // The argument order differs from the constructor: callback is passed fourth, before
        // timeout.
        BlueTerminal.blueTerminalRun(
            target,
            command,
            args,
            callback,
            timeout,
        )
    }
}
