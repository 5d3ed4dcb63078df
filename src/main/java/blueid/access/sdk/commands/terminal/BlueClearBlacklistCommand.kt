package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.ClearBlacklistAction

/**
 * Runs ClearBlacklistAction on the terminal, using its own command and timeout.
 */
object BlueClearBlacklistCommand : BlueAsyncTerminalCommand(ClearBlacklistAction)
