package blueid.access.sdk

/**
 * Runs a [Command] with three arguments and reports the parsed result via [callback].
 */
class CommandCoroutine(
    private val command: Command,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val callback: (Result<BlueCommandResult>) -> Unit,
) {
    /**
     * Same contract as AsyncCommandCoroutine, but the command runs synchronously on the caller's
     * thread.
     */
    fun run() {
        val outcome = try {
            BlueCommands.parseResult(command.run(arg1, arg2, arg3))
        } catch (e: Throwable) {
            Result.failure(e)
        }
        callback(outcome)
    }
}
