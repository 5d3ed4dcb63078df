/*
 * Opens terminal terminalId via runTerminal with the PING timeout and sends a version info request
 * built from the cached token.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueCommandType

internal suspend fun pingUnclaimed(
    terminalId: String,
    command: BlueAccessPingUnclaimedDeviceCommand,
    cachedData: CachedUnclaimedDeviceAccess
) =
    BlueTerminal.runTerminal(terminalId, BlueCommandType.PING.timeout) { transport ->
        versionInfoRequest(transport, command, cachedData)
    }
