/*
 * Makes BlueTaskViewPreview callable as a composable function object.
 */
package blueid.access.sdk.ui

import androidx.compose.runtime.Composable

class BlueTaskViewPreviewLambda {
    @Composable
    operator fun invoke() {
        BlueTaskViewPreview()
    }
}
