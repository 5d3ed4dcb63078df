/*
 * Renders one task of a task list as two rows, driven by a state flow held in a BlueTaskViewModel.
 * The header row shows a status glyph and the label, both tinted by the state's status colour. The
 * row beneath holds a connector line to the next task and, at most, one detail: an error, a
 * progress bar or an info text. Every new state emitted by the flow recomposes the whole view.
 */
package blueid.access.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.asStateFlow
import net.blueid.access.sdk.R
import blueid.access.sdk.data.TaskStatus

@Composable
internal fun BlueTaskView(viewModel: BlueTaskViewModel) {
    // asStateFlow exposes a read-only view of the flow. collectAsStateWithLifecycle only collects
    // while the lifecycle is at least STARTED. Reading .value here makes each emission recompose
    // the view.
    val state = viewModel.stateFlow.asStateFlow().collectAsStateWithLifecycle().value

    Column(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The spinner and the icon are both 20dp, so the label stays in place when the status
            // changes.
            if (state.status == TaskStatus.STARTED) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.Gray
                )
            } else {
                Icon(
                    painter = painterResource(
                        when (state.status) {
                            TaskStatus.FAILED -> R.drawable.task_failed
                            TaskStatus.SUCCEEDED -> R.drawable.task_succeeded
                            TaskStatus.SKIPPED -> R.drawable.task_skipped
                            else -> R.drawable.task_ready
                        },
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = state.statusColor(),
                )
            }
            Text(
                text = state.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 3.dp),
                color = state.statusColor(),
                fontSize = 14.sp,
            )
        }
        // An IntrinsicSize.Min height bounds the row to its tallest child. This lets the divider's
        // fillMaxHeight stretch to the height of the text beside it.
        Row(
            Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The divider has a 9dp start padding and a 2dp thickness, so it spans 9 to 11dp. That
            // centres it at 10dp, the middle of the 20dp icon above. The last task omits it.
            if (!state.isLast) {
                VerticalDivider(
                    modifier = Modifier
                        .padding(start = 9.dp)
                        .fillMaxHeight(),
                    thickness = 2.dp,
                    color = state.statusColor(),
                )
            }

            // The details are checked in order: error, then progress, then info. The error shows
            // only for FAILED with non-empty text. For example, FAILED with an empty
            // errorDescription skips the progress branch, which needs STARTED, and falls to the
            // info text if there is one.
            if (state.errorDescription?.isNotEmpty() == true && state.status == TaskStatus.FAILED) {
                Text(
                    text = state.errorDescription!!,
                    modifier = Modifier.padding(start = 25.dp, bottom = 5.dp),
                    color = Color.Red,
                    fontSize = 11.sp,
                )
            } else if (state.status == TaskStatus.STARTED && state.progress != null) {
                // progress is in percent, so 50 fills half the bar.
                LinearProgressIndicator(
                    progress = ProgressFractionLambda(state),
                    modifier = Modifier.padding(start = 10.dp, top = 5.dp, bottom = 5.dp),
                    color = Color.Blue,
                )
            } else if (state.generalInfoDescription != null) {
                Text(
                    text = state.generalInfoDescription!!,
                    modifier = Modifier.padding(start = 25.dp, bottom = 5.dp),
                    fontSize = 11.sp,
                )
            } else {
                // When no detail applies, the row still gets an empty text beside the optional
                // divider.
                Text("")
            }
        }
    }
}

@Composable
internal fun BlueTaskViewPreview() {
    // The fixed state uses STARTED, so the preview shows the spinner in the header row.
    BlueTaskView(
        BlueTaskViewModel(
            BlueTaskViewState(
                "Issue authentication token",
                TaskStatus.STARTED,
                null,
                "Something went wrong \u00af\\\\_(\u30c4)_/\u00af",
                false,
            )
        )
    )
}
