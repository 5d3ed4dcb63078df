package blueid.access.sdk.data

/**
 * Builds the (value, status) pair a handler returns. A null status means success.
 */
object TaskResultFactory {
    // - `result(value = x, status = TaskStatus.SUCCEEDED)` → Pair(x, SUCCEEDED)
    // - `result(value = null, status = null)` → Pair(null, null)
    fun result(value: Any?, status: TaskStatus? = null): Pair<Any?, TaskStatus?> = Pair(value, status)
}
