package blueid.access.sdk

/**
 * Runs a [BlueAsyncCommand] with three arguments and reports the parsed result via [callback].
 */
class AsyncCommandCoroutine(
    private val command: BlueAsyncCommand,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val callback: (Result<BlueCommandResult>) -> Unit,
) {
    suspend fun run() {
        // Errors from the command or from parseResult are delivered to the callback as
        // Result.failure instead of being thrown. The callback is called once, outside the try.
        val outcome = try {
            BlueCommands.parseResult(command.run(arg1, arg2, arg3))
        } catch (e: Throwable) {
            Result.failure(e)
        }
        callback(outcome)
    }
}
