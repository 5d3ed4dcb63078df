package blueid.access.sdk.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Set initialStatus to SKIPPED to have the runner pass over the task. Its handler gets the stored
 * task and the runner, and returns its (result, status) pair.
 */
class SerialTask(
    val id: Enum<*>,
    initialLabel: String,
    initialStatus: TaskStatus = TaskStatus.READY,
    progress: Float? = null,
    val optional: Boolean = false,
    var result: Any? = null,
    var error: Throwable? = null,
    val handler: suspend (SerialTask, SealedMarker) -> Any?,
    val onCancel: Function0<*>? = null,
    val priority: Int? = null,
    val delayMs: Int? = null,
    initialDetail: String? = null,
) {
    val labelFlow = MutableStateFlow<String>(initialLabel)
    val detailFlow = MutableStateFlow<String?>(initialDetail)
    val statusFlow = MutableStateFlow<TaskStatus>(initialStatus)
    val progressFlow = MutableStateFlow<Float?>(progress)

    /**
     * The same task under the names the firmware update gives its parts.
     */
    constructor(
        taskId: Enum<*>,
        taskName: String,
        action: suspend (SerialTask, SealedMarker) -> Any?,
        progress: Float? = null,
        onAbort: Function0<*>? = null,
    ) : this(taskId, taskName, progress = progress, handler = action, onCancel = onAbort)
}
