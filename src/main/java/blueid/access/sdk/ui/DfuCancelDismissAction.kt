/*
 * Cancels an unfinished firmware-update run when the modal is dismissed: it runs the current
 * task's cancel hook, cancels the runner's scope, marks the run stopped and shows the cancelling
 * title. A run that has already finished or failed only closes the dialog.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.cancel
import kotlin.jvm.internal.Ref

internal class DfuCancelDismissAction(
    private val model: SealedMarker,
    private val uiState: BlueStepProgressModalViewState,
    private val dialogRef: Ref.ObjectRef<LayoutDialogFragment?>,
) : () -> Unit {
    override fun invoke() {
        val runner = model as SerialTaskRunner
        if (runner.finished || runner.failed) {
            dialogRef.element?.let { DialogUtils.dismissSafely(it) }
            return
        }
        runner.currentTask?.onCancel?.invoke()
        runner.scope?.cancel()
        // This flag is set after cancelling, so when runTasks returns, ProgressModalEffect sees
        // stopped and only dismisses the dialog.
        runner.stopped = true
        uiState.dismissEnabled.value = false
        uiState.title.value = I18nHolder.i18n.dfuCancellingTitle
        dialogRef.element?.let { DialogUtils.dismissSafely(it) }
    }
}
