/*
 * Turns the Result of running a command into a response: a successful BlueCommandResult is
 * unpacked into a map for the resolve callback, missing metadata becomes a reject map, and a
 * failure is handed to the plugin's rejectError together with the reject callback.
 */
package blueid.access.sdk

/**
 * Converts the Result of running a Blue command into resolve/reject callbacks.
 */
class CommandResultHandler(
    private val plugin: BluePlugin,
    private val resolveCallback: (Map<String, Any?>?) -> Void?,
    private val rejectCallback: (Map<String, Any?>) -> Void?,
    private val commandName: String,
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        if (result.isSuccess) {
            // The success value must be a BlueCommandResult; any other value, including null,
            // makes this cast throw.
            val commandResult = result.getOrNull() as BlueCommandResult
            val data = commandResult.data
            // Byte payloads are converted by the plugin and must come with a messageTypeName; the
            // return below keeps them out of the generic branch.
            if (data is ByteArray) {
                val messageTypeName = commandResult.messageTypeName
                if (messageTypeName != null) {
                    resolveCallback(
                        mapOf(
                            "data" to plugin.convertResult(data),
                            "messageTypeName" to messageTypeName
                        )
                    )
                } else {
                    rejectCallback(
                        mapOf(
                            "error" to "InvalidArguments",
                            "message" to "Missing messageTypeName on request for command $commandName"
                        )
                    )
                }
                return
            }
            // Other non-null data is passed as is, while null data resolves with null rather than
            // a map.
            if (data != null) resolveCallback(mapOf("data" to data))
            else resolveCallback(null)
        }
        // Only a failed Result has an exception, so a success that reaches this line does nothing
        // more.
        result.exceptionOrNull()?.also { plugin.rejectError(it, rejectCallback) }
    }
}
