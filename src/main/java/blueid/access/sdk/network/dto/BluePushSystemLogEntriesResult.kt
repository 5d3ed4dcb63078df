/*
 * Serializable result that carries a single list of integers in its storedLogEntries field.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BluePushSystemLogEntriesResult(val storedLogEntries: List<Int>)
