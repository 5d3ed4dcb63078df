/*
 * Invoking it empties every table of the service's app database, suspending.
 */
package blueid.access.sdk.commands.onshot

internal class ClearDataTablesLambda(private val command: BlueClearDataCommand) {
    suspend operator fun invoke(): Unit =
        command.service.appDatabase.clearAllTables()
}
