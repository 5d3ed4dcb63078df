package blueid.access.sdk.ui

import androidx.compose.runtime.Composable

internal class RecomposeWithModelLambda(private val model: LockOpenViewModel) {
    @Composable
    operator fun invoke() {
        BlueTaskView(model)
    }
}
