/*
 * Pulls one batch of at most ten system log entries from a device, starting at the given sequence
 * id, through a terminal run. Any entries are pushed to the backend with the JWT. The return value
 * is the number of entries fetched, so a caller can detect an empty batch.
 */
package blueid.access.sdk.commands.access

import android.util.Log
import blueid.access.sdk.core.SlQueryAction
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BluePushSystemLogEntry
import blueid.access.sdk.network.dto.BluePushSystemLogsRequest
import blueid.access.sdk.pb.BlueSystem.BlueSystemLogQuery

internal class SyncSystemLogsAction(private val identityId: String, private val deviceId: String, private val command: BlueAccessSynchronizeDeviceCommand, private val jwt: String) : suspend (Int) -> Int {
    override suspend operator fun invoke(sequenceId: Int): Int {
        val query = BlueSystemLogQuery.newBuilder().setMaxCount(10).setSequenceId(sequenceId).build()
        // Destructures the shared query action into the terminal action name and the run timeout.
        val (actionName, timeout) = SlQueryAction.instance
        val action = FetchSystemLogsAction(identityId, actionName, query)
        val result = BlueTerminal.runTerminal(deviceId, timeout, action)
        // An empty batch skips the push and the method returns 0.
        if (result.entriesList.isNotEmpty()) {
            val logEntries = result.entriesList.map { BluePushSystemLogEntry.fromBlueSystemLogEntry(it) }
            // A failed push throws here, so no count is returned for that batch.
            val pushResult =
                command.sdkService.apiService.pushSystemLogs(
                    BluePushSystemLogsRequest(deviceId, logEntries),
                    jwt
                ).successResultOtherWiseThrow()
            // A partial store only logs a warning. For example, 10 sent and 8 stored still returns
            // 10.
            if (pushResult.storedLogEntries.size != logEntries.size) {
                Log.w(
                    BlueAccessSynchronizeDeviceCommand.logTag,
                    "Some system log entries have not been deployed"
                )
            }
        }
        return result.entriesCount
    }
}
