/*
 * Composable wrapper that draws the progress modal content for the given view model.
 */
package blueid.access.sdk.ui

import androidx.compose.runtime.Composable

internal class FirmwareProgressContent(private val state: BlueStepProgressModalViewModel) {
    @Composable
    operator fun invoke() {
        BlueStepProgressModalView.Content(state)
    }
}
