/*
 * Wraps the initial task view state in a flow observers can collect.
 */
package blueid.access.sdk.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

internal class BlueTaskViewModel(state: BlueTaskViewState) : ViewModel() {

    val stateFlow = MutableStateFlow(state)
}
