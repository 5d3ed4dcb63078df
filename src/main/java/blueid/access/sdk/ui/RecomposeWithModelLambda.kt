/*
 * Holds a BlueTaskViewModel and, when invoked in composition, renders BlueTaskView for it.
 */
package blueid.access.sdk.ui

import androidx.compose.runtime.Composable

internal class RecomposeWithModelLambda(private val model: BlueTaskViewModel) {
    @Composable
    operator fun invoke() {
        BlueTaskView(model)
    }
}
