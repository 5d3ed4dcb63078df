/*
 * Renders a modal with a title, a list of serial tasks and an optional dismiss button, all driven
 * by flows inside the view model's state. Content first collects the outer state flow. It then
 * collects each inner flow (title, tasks, dismiss label, dismissEnabled), so an emission on any of
 * them recomposes the modal. Drawing the task rows is handed to StepProgressListContent inside a
 * LazyColumn. The button forwards clicks to the view model's onDismiss callback. The preview
 * builds a view model over fixed flows holding five tasks in different statuses.
 */
package blueid.access.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.pb.BlueCore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class BlueStepProgressModalView {
    companion object {

        @Composable
        fun Content(viewModel: BlueStepProgressModalViewModel) {
            // The outer flow is collected only while the lifecycle is at least STARTED. If a whole
            // new state object is emitted, the inner flows below are read from that new instance.
            val state = viewModel.state.asStateFlow().collectAsStateWithLifecycle()
            // The inner flows use plain collectAsState, so they stay collected for as long as this
            // composable is in composition.
            val tasks = state.value.tasks.collectAsState()
            val dismiss = state.value.dismiss.collectAsState()
            val dismissEnabled = state.value.dismissEnabled.collectAsState()
            Column(modifier = Modifier.padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally

            ) {

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    val title = state.value.title.collectAsState().value
                    Text(
                        title,
                        Modifier.padding(16.dp),
                        color = Color.Gray,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Items have no key, so rows are matched by position. Each task is wrapped in
                    // a new BlueTaskViewModel on each composition of its row.
                    LazyColumn {
                        // Receives the State holder rather than the list itself, so the list is
                        // read wherever StepProgressListContent reads it.
                        StepProgressListContent(tasks)
                    }
                }



                // An empty label hides the whole button row. The state's default label is "", so
                // the button only appears once a label such as the preview's "Cancel" is set.
                if (dismiss.value.isNotEmpty()) {
                    // Read once, so the enabled flag and both color choices come from the same
                    // value.
                    val enabled = dismissEnabled.value
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The button is dimmed while dismissing is not allowed
                        Button(
                            onClick = { viewModel.onDismiss() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            shape = RoundedCornerShape(CornerSize(10.dp)),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Gray.copy(alpha = if (enabled) 0.5f else 0.3f),
                                contentColor = if (enabled) Color.Black else Color.Gray
                            )
                        ) {
                            // Shows the current dismiss label, which is known to be non-empty
                            // here.
                            Text(dismiss.value)
                        }
                    }
                }


            }
        }




        @Preview
        @Composable
        private fun BlueStepProgressModalViewPreview() {
            // These flows never emit again, so the preview stays static.
            val titleState = MutableStateFlow("DFU")
            val dismissState = MutableStateFlow("Cancel")
            // There is one task per status: succeeded, failed with a network error, skipped,
            // started at progress 50, and ready. Every handler returns null, and all five share
            // TaskKind.A.
            val tasksState = MutableStateFlow(listOf(
                SerialTask(TaskKind.A, "Issue Authentication Token", initialStatus = TaskStatus.SUCCEEDED, handler = { _, _ -> null }),
                SerialTask(TaskKind.A, "Push events", initialStatus = TaskStatus.FAILED, error = BlueError(BlueCore.BlueReturnCode.SdkNetworkError), handler = { _, _ -> null }),
                SerialTask(TaskKind.A, "Something else", initialStatus = TaskStatus.SKIPPED, handler = { _, _ -> null }),
                SerialTask(TaskKind.A, "Update firmware", initialStatus = TaskStatus.STARTED, progress = 50f, handler = { _, _ -> null }),
                SerialTask(TaskKind.A, "Wait device to restart", initialStatus = TaskStatus.READY, handler = { _, _ -> null }))
            )

            // dismissEnabled keeps its default of true, so the Cancel button is shown enabled, and
            // pressing it does nothing.
            val modalViewModel = BlueStepProgressModalViewModel(
                onDismiss = {},
                state = BlueStepProgressModalViewState(
                    title = titleState,
                    dismiss = dismissState,
                    tasks = tasksState
                )
            )

            Content(modalViewModel)
        }
    }
}

/** Ids of the preview's tasks. */
private enum class TaskKind { A }
