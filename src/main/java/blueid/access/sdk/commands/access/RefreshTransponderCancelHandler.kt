package blueid.access.sdk.commands.access

/**
 * Cancellation handler that closes the command's update service.
 */
class RefreshTransponderCancelHandler(
    private val command: BlueKioskRefreshTransponderCommand
) : Function1<Throwable?, Unit> {
    override operator fun invoke(cause: Throwable?) {
        // Closes the update service for any cause, including null.
        command.updateService.close()
    }
}
