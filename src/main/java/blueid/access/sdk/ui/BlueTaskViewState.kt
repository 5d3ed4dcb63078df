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
     * Failed is red and succeeded dark green; planned, running and already executed tasks stay
     * black.
     */
    fun statusColor() = when (status) {
        TaskStatus.already_executed,
        TaskStatus.in_progress,
        TaskStatus.planned -> Color.Black
        TaskStatus.failed -> Color.Red
        TaskStatus.succeeded -> Color(0f, 0.5f, 0f)
    }
}
