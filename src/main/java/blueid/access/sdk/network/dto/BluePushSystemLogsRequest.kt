/*
 * Serializable request pairing a device ID with its list of system log entries.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BluePushSystemLogsRequest(
    val deviceId: String,
    val logEntries: List<BluePushSystemLogEntry>,
)
