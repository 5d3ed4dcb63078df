/*
 * Holds one device system log entry in a kotlinx-serializable form. The companion factory builds
 * it from the protobuf BlueSystemLogEntry by copying each field one to one.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueSystem
import kotlinx.serialization.Serializable

@Serializable
data class BluePushSystemLogEntry(
    val sequenceId: Int,
    val logTime: BlueLocalTimestampDTO,
    val severity: Int,
    val line: Int,
    val file: String,
    val message: String,
) {
    companion object {
        fun fromBlueSystemLogEntry(
            logEntry: BlueSystem.BlueSystemLogEntry,
        ): BluePushSystemLogEntry {
            return BluePushSystemLogEntry(
                sequenceId = logEntry.sequenceId,
                logTime = BlueLocalTimestampDTO.fromBlueLocalTimestamp(logEntry.time),
                severity = logEntry.severity,
                line = logEntry.line,
                file = logEntry.file,
                message = logEntry.message
            )
        }
    }
}
