/*
 * Runs EvClearAction.instance through BlueAsyncTerminalCommand, using that action's name and
 * timeout.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.EvClearAction

object BlueClearEventLogCommand : BlueAsyncTerminalCommand(EvClearAction.instance)
