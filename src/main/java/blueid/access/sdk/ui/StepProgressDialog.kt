/*
 * Shows a non-cancelable dialog fragment that hosts a Compose progress view over a
 * SerialTaskRunner's task list and runs those tasks. When they finish, the title switches to a
 * failed or completed text and the button to Close. showProgressSheet starts the run from a
 * LaunchedEffect inside the dialog's composition and suspends on a CompletableDeferred until that
 * run ends, then rethrows any exception wrapped in BlueError. runProgressFlow runs the tasks in
 * the caller's coroutine right after showing the dialog and rethrows exceptions unchanged. In both
 * functions the view model's dismiss callback cancels the runner and closes the dialog. Both throw
 * InvalidState when there is no usable front activity.
 */
package blueid.access.sdk.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import blueid.access.sdk.Sdk
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import blueid.access.sdk.utils.ScreenContent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import net.blueid.access.sdk.R

internal suspend fun showProgressSheet(
    title: String,
    failedTitle: String,
    completedTitle: String,
    runner: SealedMarker,
    interruptible: Boolean
) {
    val titleFlow = MutableStateFlow(title)
    // The runner must be a SerialTaskRunner or this cast throws; the view state holds the runner's
    // tasks list so the dialog can show each task.
    val state = BlueStepProgressModalViewState(
        title = titleFlow,
        dismiss = MutableStateFlow(I18nHolder.i18n.cmnCancelLabel),
        tasks = MutableStateFlow((runner as SerialTaskRunner).tasks)
    )
    // Completed with the failure of the task run, or with null when it went through
    val errorSignal = CompletableDeferred<Throwable?>()
    // Declared before the fragment exists so that the dismiss lambda below can capture it; calling
    // dismissDialog while it is still null does nothing.
    var fragment: LayoutDialogFragment? = null

    fun dismissDialog() {
        fragment?.let { DialogUtils.dismissSafely(it) }
    }

    // The dismiss action runs the current task's onCancel, cancels the runner's scope, marks the
    // runner stopped and closes the dialog.
    val viewModel = BlueStepProgressModalViewModel(state) {
        runner.cancel()
        dismissDialog()
    }
    fragment = LayoutDialogFragment(R.layout.step_progress, ScreenContent { view ->
        val composeView: ComposeView = view.findViewById<ComposeView>(R.id.compose_view)!!
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            BlueStepProgressModalView.Content(viewModel)
            // Keyed on Unit, so the tasks start once, when this content first enters composition,
            // and not on the caller's coroutine.
            LaunchedEffect(Unit) {
                try {
                    // interruptible is passed on as isRaiseException; any exception that escapes
                    // goes to the catch, which shows the failed title and hands the exception to
                    // errorSignal.
                    runner.runTasks(isRaiseException = interruptible)
                    // stopped is set by cancel(), so a run that was dismissed closes the dialog
                    // instead of showing a final title.
                    if (runner.stopped) {
                        dismissDialog()
                    } else {
                        state.dismiss.value = I18nHolder.i18n.cmnCloseLabel
                        state.title.value = if (runner.failed) failedTitle else completedTitle
                    }
                    // A run with failed tasks that threw nothing still completes with null, so the
                    // caller only sees exceptions that were thrown.
                    errorSignal.complete(null)
                } catch (e: Exception) {
                    state.title.value = failedTitle
                    state.dismiss.value = I18nHolder.i18n.cmnCloseLabel
                    errorSignal.complete(e)
                }
            }
        }
    }, true)
    // Back presses and outside taps cannot close the dialog, so the only way out is the view
    // model's dismiss action, which also cancels the runner.
    fragment.isCancelable = false
    // If there is no front activity, or it is finishing, this throws InvalidState before any task
    // runs.
    Sdk.frontActivity?.let { activity ->
        if (!activity.isFinishing && !activity.isDestroyed) {
            fragment.show(activity.supportFragmentManager, "BottomSheetDialogFragment")
        } else throw BlueError(BlueCore.BlueReturnCode.InvalidState)
    } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState)

    val error = errorSignal.await()
    if (error != null) {
        // The original exception is kept as the cause of the InvalidState error.
        throw BlueError(BlueCore.BlueReturnCode.InvalidState, error)
    }
}

/**
 * Shares the dialog setup with showProgressSheet, but always runs with isRaiseException false and
 * rethrows any exception unwrapped.
 */
internal suspend fun runProgressFlow(
    title: String,
    errorTitle: String,
    doneTitle: String,
    runner: SealedMarker
) {
    val titleFlow = MutableStateFlow(title)
    val state = BlueStepProgressModalViewState(
        title = titleFlow,
        dismiss = MutableStateFlow(I18nHolder.i18n.cmnCancelLabel),
        tasks = MutableStateFlow((runner as SerialTaskRunner).tasks)
    )
    var fragment: LayoutDialogFragment? = null
    val viewModel = BlueStepProgressModalViewModel(state) {
        runner.cancel()
        fragment?.let { DialogUtils.dismissSafely(it) }
    }
    fragment = LayoutDialogFragment(R.layout.step_progress, ScreenContent { view ->
        val composeView: ComposeView = view.findViewById<ComposeView>(R.id.compose_view)!!
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            BlueStepProgressModalView.Content(viewModel)
        }
    }, true)
    fragment.isCancelable = false
    Sdk.frontActivity?.let { activity ->
        if (!activity.isFinishing && !activity.isDestroyed) {
            fragment.show(activity.supportFragmentManager, "BottomSheetDialogFragment")
        } else throw BlueError(BlueCore.BlueReturnCode.InvalidState)
    } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState)

    try {
        // DialogFragment.show commits its transaction asynchronously, so tasks can start before
        // the view is composed; the rows catch up by collecting each task's flows.
        runner.runTasks(isRaiseException = false)
        if (runner.stopped) {
            fragment?.let { DialogUtils.dismissSafely(it) }
        } else {
            state.dismiss.value = I18nHolder.i18n.cmnCloseLabel
            if (runner.failed) {
                state.title.value = errorTitle
            } else {
                state.title.value = doneTitle
            }
        }
    } catch (e: Exception) {
        state.title.value = errorTitle
        state.dismiss.value = I18nHolder.i18n.cmnCloseLabel
        // The title and button are updated before the rethrow, so the dialog stays open showing
        // the failure.
        throw e
    }
}

// Cancels the runner's current task and scope, and marks the runner stopped
private fun SerialTaskRunner.cancel() {
    currentTask?.onCancel?.invoke()
    // When scope is null, only onCancel and the stopped flag take effect.
    scope?.cancel()
    stopped = true
}
