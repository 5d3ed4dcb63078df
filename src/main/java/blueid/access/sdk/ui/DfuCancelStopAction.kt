/*
 * Stop action for the firmware-update modal. If the runner has neither finished nor failed, it
 * runs the current task's cancel hook, cancels the runner's scope, marks it stopped and shows the
 * cancelling title with dismiss disabled. It then always closes the dialog held by dialogRef.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.cancel
import kotlin.jvm.internal.Ref

internal class DfuCancelStopAction(
    private val model: SealedMarker,
    private val uiState: BlueStepProgressModalViewState,
    private val dialogRef: Ref.ObjectRef<LayoutDialogFragment?>,
) : () -> Unit {
    override fun invoke() {
        val runner = model as SerialTaskRunner
        if (!runner.finished && !runner.failed) {
            runner.currentTask?.onCancel?.invoke()
            runner.scope?.cancel()
            runner.stopped = true
            uiState.dismissEnabled.value = false
            uiState.title.value = I18nHolder.i18n.dfuCancellingTitle
        }
        dialogRef.element?.let { DialogUtils.dismissSafely(it) }
    }
}
