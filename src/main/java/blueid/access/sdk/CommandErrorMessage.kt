package blueid.access.sdk

/**
 * Lazily builds a message for a throwable raised while running a command.
 */
class CommandErrorMessage(
    private val cause: Throwable,
) : () -> String {
    /**
     * cause.cause prints as "null" when the throwable has no nested cause.
     */
    override fun invoke(): String = "${cause}, ${cause.cause} while running command"
}
