/*
 * Adds one lazy-list row per task. Each row subscribes to the task's label, status, progress and
 * detail flows and passes them, together with the error message and a last-row flag, into a
 * BlueTaskView.
 */
package blueid.access.sdk.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import blueid.access.sdk.data.SerialTask

internal fun LazyListScope.StepProgressListContent(
    tasks: State<List<SerialTask>>
) {
    // The item count is read from tasks.value, so a new list value rebuilds the rows.
    items(tasks.value.size) { idx ->
        val task = tasks.value[idx]
        val label = task.labelFlow.collectAsState().value
        val status = task.statusFlow.collectAsState().value
        val progress = task.progressFlow.collectAsState().value
        // The error is read directly rather than from a flow, so it appears only when the row
        // recomposes for another reason.
        val errorMessage = task.error?.localizedMessage
        // True only for the final index, for example index 2 when there are three tasks.
        val isLast = idx == tasks.value.size - 1
        val detail = task.detailFlow.collectAsState().value
        BlueTaskView(
            BlueTaskViewModel(
                BlueTaskViewState(
                    label = label,
                    status = status,
                    progress = progress,
                    errorDescription = errorMessage,
                    isLast = isLast,
                    generalInfoDescription = detail
                )
            )
        )
    }
}
