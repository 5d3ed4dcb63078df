/*
 * Turns a list of terminal results into a single resolve map under the key results, or passes a
 * failure to the plugin's rejectError.
 */
package blueid.access.sdk

import blueid.access.sdk.data.BlueTerminalResult

/**
 * Maps terminal request results into a response payload.
 */
class TerminalResultsHandler(
    private val resolveCallback: (Map<String, Any?>) -> Void?,
    private val plugin: BluePlugin,
    private val rejectCallback: (Map<String, Any?>) -> Void?,
) : (Result<List<BlueTerminalResult>>) -> Unit {
    override fun invoke(result: Result<List<BlueTerminalResult>>) {
        if (result.isSuccess) {
            val results = result
                .getOrNull()!!
                .map { terminalResult ->
                    buildMap {
                        // Each entry always carries the numeric status, and data is added only
                        // when present, after plugin conversion.
                        put("statusCode", terminalResult.status.number)
                        terminalResult.data?.also {
                            put("data", plugin.convertResult(it))
                        }
                    }
                }
            resolveCallback(mapOf("results" to results))
            // This return keeps the failure handling below from running.
            return
        }
        result.exceptionOrNull()?.also { plugin.rejectError(it, rejectCallback) }
    }
}
