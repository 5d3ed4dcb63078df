package blueid.access.sdk

/**
 * A plain command that takes its arguments in order: the three-argument form that dispatch calls
 * runs the two-argument form unless the command overrides it.
 */
interface BlueSyncCommand : Command {
    override fun run(first: Any?, second: Any?, third: Any?): Any? = run(first, second)
}
