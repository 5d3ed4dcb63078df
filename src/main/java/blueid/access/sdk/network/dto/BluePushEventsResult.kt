/*
 * Serializable result that carries a single list of integers in its storedEvents field.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BluePushEventsResult(val storedEvents: List<Int>)
