/*
 * Runs the modal's task runner and turns the outcome into UI state and a result for the waiting
 * caller. runTasks(retry) is awaited first. On a normal return, a stopped run only dismisses the
 * dialog and leaves completion untouched. Otherwise the title becomes successMessage or
 * failureMessage, depending on runner.failed, and completion receives null. Any exception, whether
 * from the run or the follow-up steps, sets the failure title and completes the deferred with that
 * throwable.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

internal class ProgressModalEffect(
    private val model: SealedMarker,
    private val retry: Boolean,
    private val uiState: BlueStepProgressModalViewState,
    private val failureMessage: String,
    private val successMessage: String,
    private val completion: CompletableDeferred<Throwable?>,
    private val dialogRef: Ref.ObjectRef<LayoutDialogFragment?>,
) {
    suspend fun run() {
        var failure: Throwable? = null
        try {
            (model as SerialTaskRunner).runTasks(retry)
        } catch (t: Throwable) {
            failure = t
        }

        if (failure == null) {
            try {
                val runner = model as SerialTaskRunner
                if (runner.stopped) {
                    dialogRef.element?.let { DialogUtils.dismissSafely(it) }
                    return
                }
                uiState.dismiss.value = I18nHolder.i18n.cmnCloseLabel
                // Example: if runTasks returns normally with failed set to true, the title shows
                // failureMessage, yet completion still receives null.
                uiState.title.value = if (runner.failed) failureMessage else successMessage
                completion.complete(null)
                return
            } catch (t: Throwable) {
                failure = t
            }
        }

        // Any exception is reported as a failure and handed to the waiting caller
        uiState.title.value = failureMessage
        uiState.dismiss.value = I18nHolder.i18n.cmnCloseLabel
        completion.complete(failure)
    }
}
