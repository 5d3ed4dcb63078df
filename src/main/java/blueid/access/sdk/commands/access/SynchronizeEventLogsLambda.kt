/*
 * Fetches one batch of event log entries from a device for a given sequence id and uploads any
 * entries it gets, using the JWT. It returns the number of events in the batch, which is zero when
 * the device sent none.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.evQueryAction
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.utils.buildEvents
import blueid.access.sdk.utils.syncEvents

class SynchronizeEventLogsLambda constructor(
    private val identityId: String,
    private val deviceId: String,
    private val command: BlueAccessSynchronizeDeviceCommand,
    private val jwt: String,
) : suspend (Int) -> Int {
    override suspend fun invoke(sequenceId: Int): Int {
        val query = buildQuery(sequenceId)

        val terminalAction = evQueryAction

        // The terminal exchange uses the event query action's timeout and name, while
        // EventLogQueryLambda sends the query and decodes the reply.
        val result: BlueSystem.BlueEventLogResult =
            BlueTerminal.runTerminal(
                deviceId,
                terminalAction.timeout,
                EventLogQueryLambda(identityId, terminalAction.name, query)
            )

        if (result.eventsList.isNotEmpty()) {
            val logsThisBatch = buildEvents(result.eventsList, deviceId)

            syncEvents(logsThisBatch, command.sdkService, jwt)
        }

        return result.eventsCount
    }

    /**
     * Builds a query capped at 40 entries for the given sequence id.
     */
    private fun buildQuery(sequenceId: Int): BlueSystem.BlueEventLogQuery {
        return BlueSystem.BlueEventLogQuery.newBuilder()
            .setMaxCount(40)
            .setSequenceId(sequenceId)
            .build()
    }
}
