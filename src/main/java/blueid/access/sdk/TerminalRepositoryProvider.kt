package blueid.access.sdk

/**
 * Reads Sdk.terminalRepository on every call, so it returns whatever instance is current.
 */
object TerminalRepositoryProvider : () -> TerminalRepository {
    override fun invoke(): TerminalRepository {
        return Sdk.terminalRepository
    }

}
