package blueid.access.sdk.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Set initialStatus to SKIPPED to have the runner pass over the task. Its handler gets the stored
 * error and a progress callback.
 */
class SerialTask(
    val id: Enum<*>,
    initialLabel: String,
    initialStatus: TaskStatus = TaskStatus.READY,
    initialProgress: Float? = null,
    val optional: Boolean = false,
    var result: Any? = null,
    var error: Throwable? = null,
    val handler: suspend (Throwable?, (Float?) -> Unit) -> Pair<Any?, TaskStatus?>?,
    val onCancel: Function0<*>? = null,
    val priority: Int? = null,
    val delayMs: Int = 3,
    initialDetail: String? = null,
) {
    val labelFlow = MutableStateFlow<String>(initialLabel)
    val detailFlow = MutableStateFlow<String?>(initialDetail)
    val statusFlow = MutableStateFlow<TaskStatus>(initialStatus)
    val progressFlow = MutableStateFlow<Float?>(initialProgress)

}
