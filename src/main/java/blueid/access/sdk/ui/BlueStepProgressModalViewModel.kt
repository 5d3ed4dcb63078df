/*
 * Holds the modal's state in a MutableStateFlow, plus the callback invoked on dismiss.
 */
package blueid.access.sdk.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class BlueStepProgressModalViewModel(
    state: BlueStepProgressModalViewState = BlueStepProgressModalViewState(),
    val onDismiss: () -> Unit
) : ViewModel() {
    val state = MutableStateFlow(state)
}
