/*
 * Runs SlClearAction.instance through BlueAsyncTerminalCommand, using that action's name and
 * timeout.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.SlClearAction

object BlueClearSystemLogCommand : BlueAsyncTerminalCommand(SlClearAction.instance)
