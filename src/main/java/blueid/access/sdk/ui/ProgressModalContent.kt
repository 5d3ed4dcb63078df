/*
 * Composable content of the task progress modal. It draws the view model's content and launches
 * ProgressModalEffect with the same runner, messages, completion deferred and dialog reference.
 */
package blueid.access.sdk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

internal class ProgressModalContent(
    private val state: BlueStepProgressModalViewModel,
    private val model: SealedMarker,
    private val retry: Boolean,
    private val uiState: BlueStepProgressModalViewState,
    private val failureMessage: String,
    private val successMessage: String,
    private val completion: CompletableDeferred<Throwable?>,
    private val dialogRef: Ref.ObjectRef<LayoutDialogFragment?>,
) {
    @Composable
    operator fun invoke() {
        BlueStepProgressModalView.Content(state)
        // Because the key is Unit, the effect starts once per entry into composition and is
        // cancelled when the content leaves composition.
        LaunchedEffect(Unit) {
            ProgressModalEffect(model, retry, uiState, failureMessage, successMessage, completion, dialogRef).run()
        }
    }
}
