/*
 * Groups the modal's observable values; by default the title is empty, there is no dismiss label
 * and so no button, dismissing is enabled, and there are no tasks.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.data.SerialTask
import kotlinx.coroutines.flow.MutableStateFlow

data class BlueStepProgressModalViewState(
    val title: MutableStateFlow<String> = MutableStateFlow(""),
    val dismiss: MutableStateFlow<String> = MutableStateFlow(""),
    val dismissEnabled: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val tasks: MutableStateFlow<List<SerialTask>> = MutableStateFlow(listOf())
)
