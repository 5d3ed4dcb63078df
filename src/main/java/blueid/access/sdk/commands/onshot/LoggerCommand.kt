package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.fetchAccessEvents
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.ServiceBridge

/**
 * Holds the logger bridge and declares no members of its own.
 */
class LoggerCommand(val logger: ServiceBridge):TerminalRunProtocol{

}

/**
 * Opens [deviceId] with the OSS SO mobile token [identityId] holds for [accessType] (any of its
 * tokens when null) and gives back the terminal's access result with the events it logged.
 */
suspend fun TerminalRunProtocol.runOssSoMobile(
    identityId: String,
    deviceId: String,
    accessType: BlueCore.BlueAccessType?
): BlueCore.BlueOssAccessEventsResult =
    BlueTerminal.runTerminal(deviceId, 30) { it.fetchAccessEvents(identityId, accessType) }

/**
 * Opens [deviceId] with the OSS SID mobile token [identityId] holds.
 */
suspend fun TerminalRunProtocol.runOssSidMobile(identityId: String, deviceId: String): BlueCore.BlueOssAccessResult =
    BlueTerminal.runTerminal(deviceId, 30) { OssAccessResultCoroutine(identityId).run(it) }
