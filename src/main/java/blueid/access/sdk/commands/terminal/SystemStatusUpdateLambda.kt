package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import kotlinx.coroutines.CoroutineScope

class SystemStatusUpdateLambda(
    private val address: String,
    private val key: String,
    private val statusCommand: BlueGetSystemStatusCommand
): suspend (CoroutineScope) -> BlueSDK.BlueSystemStatusExt {
    override suspend fun invoke(scope: CoroutineScope): BlueSDK.BlueSystemStatusExt {
        val statusAction = StatusAction.instance
        val status: BlueSystem.BlueSystemStatus = BlueTerminal.runTerminal(key, statusAction.timeout, ReadSystemStatusLambda(
            statusAction.name,
            address
        ))
        return statusCommand.tryUpdateWithOnlineInformation(address, key, status)
    }
}
