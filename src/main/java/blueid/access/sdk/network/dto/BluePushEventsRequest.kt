/*
 * Wraps a list of BluePushEvent values in one serializable object under the key events.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BluePushEventsRequest(val events: List<BluePushEvent>)
