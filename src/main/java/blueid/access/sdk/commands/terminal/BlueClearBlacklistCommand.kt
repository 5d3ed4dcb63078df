package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.BlacklistActions

/**
 * Runs BlacklistActions on the terminal, using its own command and timeout.
 */
object BlueClearBlacklistCommand : BlueAsyncTerminalCommand(BlacklistActions)
