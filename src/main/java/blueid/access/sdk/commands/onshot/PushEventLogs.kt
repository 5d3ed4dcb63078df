package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BluePushEvent
import blueid.access.sdk.network.dto.BluePushEventsRequest
import blueid.access.sdk.network.dto.BluePushEventsResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.IdentityLookupAction
import blueid.access.sdk.services.SocketServices

internal class PushEventLogs(
    private val sdkService: SocketServices,
    private val identityId: String,
    private val transponderConfiguration: BlueCore.BlueOssSoConfiguration
) : BlueAsyncCommand {
    override suspend fun run(first: Any?, second: Any?, third: Any?): List<BluePushEventsResult> {
        // Return early if there are no transponderConfiguration events.
        if (transponderConfiguration.event.eventsList.isEmpty()) return emptyList()

        // Looked up only after the empty check, so an empty log makes no lookup and no request.
        val identityAtom = IdentityLookupAction(sdkService.authIdentityService, identityId).lookup()

        val transponderEvents = transponderConfiguration.event.eventsList
        // Holds one result per request, not per event: 120 events give requests of 50, 50 and 20,
        // so three results.
        val items = mutableListOf<BluePushEventsResult>()

        // Split the transponder events into chunks of 50 and iterate
        for (chunk in transponderEvents.chunked(50)) {
            // Map the transponder events to BluePushEvent objects
            val mappedPushEvents = chunk.map {
                BluePushEvent.fromBlueOssEvent(
                    it,
                    transponderConfiguration.info.credentialId.id
                )
            }

            if (mappedPushEvents.isNotEmpty()) {
                // Create a request object with the mapped push events
                val data = BluePushEventsRequest(mappedPushEvents)

                // A failing chunk throws; earlier chunks stay pushed and their collected results
                // are not returned.
                val response = sdkService.apiService.pushEvents(data, identityAtom)

                // Add the result, throwing if the request failed
                items.add(response.successResultOtherWiseThrow())
            }
        }

        // Log the number of pushed results
        sdkService.logger.info("PushEventLogs", "Pushed events: ${items.size}")

        return items
    }
}
