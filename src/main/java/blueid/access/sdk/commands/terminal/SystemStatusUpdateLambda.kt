/*
 * Reads a device's system status and then enriches it. The read runs ReadSystemStatusLambda
 * through BlueTerminal.runTerminal with the StatusAction name and timeout; the raw status then
 * goes to the given BlueGetSystemStatusCommand, whose tryUpdateWithOnlineInformation produces the
 * extended result returned here.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import kotlinx.coroutines.CoroutineScope

class SystemStatusUpdateLambda(
    private val identityId: String,
    private val deviceId: String,
    private val statusCommand: BlueGetSystemStatusCommand
): suspend (CoroutineScope) -> BlueSDK.BlueSystemStatusExt {
    override suspend fun invoke(scope: CoroutineScope): BlueSDK.BlueSystemStatusExt {
        val statusAction = StatusAction.instance
        val status: BlueSystem.BlueSystemStatus = BlueTerminal.runTerminal(deviceId, statusAction.timeout, ReadSystemStatusLambda(
            statusAction.name,
            identityId
        ))
        return statusCommand.tryUpdateWithOnlineInformation(identityId, deviceId, status)
    }
}
