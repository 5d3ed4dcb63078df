package blueid.access.sdk.data

/**
 * State of a SerialTask: READY until the runner starts it, then SUCCEEDED or FAILED; SKIPPED tasks
 * are passed over.
 */
enum class TaskStatus { READY, STARTED, SUCCEEDED, FAILED, SKIPPED }
