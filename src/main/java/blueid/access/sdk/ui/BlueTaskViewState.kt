/*
 * Describes how one task is displayed: its label, status, optional progress and error or info
 * text, and whether it is last.
 */
package blueid.access.sdk.ui

import androidx.compose.ui.graphics.Color
import blueid.access.sdk.data.TaskStatus

internal data class BlueTaskViewState(
    val label: String,
    val status: TaskStatus,
    val progress: Float?,
    val errorDescription: String?,
    val isLast: Boolean,
    val generalInfoDescription: String? = null
) {
    /**
     * Failures show red, success half-intensity green, other statuses black.
     */
    fun statusColor() = when (status) {
        TaskStatus.SKIPPED,
        TaskStatus.STARTED,
        TaskStatus.READY -> Color.Black
        TaskStatus.FAILED -> Color.Red
        TaskStatus.SUCCEEDED -> Color(0f, 0.5f, 0f)
    }
}
