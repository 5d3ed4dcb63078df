package blueid.access.sdk

import blueid.access.sdk.data.BlueTerminalResult

/**
 * Maps terminal request results into a response payload.
 */
class TerminalResultsHandler(
    private val resolveCallback: (Any?) -> Unit,
    private val plugin: BluePlugin,
    private val rejectCallback: (Any?) -> Unit,
) : (Result<List<BlueTerminalResult>>) -> Unit {
    override fun invoke(result: Result<List<BlueTerminalResult>>) {
        if (result.isSuccess) {
            // The !! holds because a successful result has a non-null list type.
            val results = result
                .getOrNull()!!
                .map { terminalResult ->
                    buildMap {
                        put("statusCode", terminalResult.status.number)
                        // Entries without data carry only statusCode, so callers must treat data
                        // as optional.
                        terminalResult.data?.also {
                            put("data", plugin.convertResult(it))
                        }
                    }
                }
            // An empty list resolves with an empty results list.
            return resolveCallback(mapOf("results" to results))
        }
        result.exceptionOrNull()?.also { plugin.rejectError(it, rejectCallback) }
    }
}
