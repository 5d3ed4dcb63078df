/*
 * Runs SerialTask objects one after another in a scope built from the caller's coroutine context,
 * a SupervisorJob and the service dispatcher. Each task is marked STARTED, its handler runs
 * through runTask, and its result and final status are stored on the task. The first non-optional
 * failure sets failed and then either returns or rethrows; otherwise finished is set after the
 * last task. Handlers receive the runner itself, and getResult reads the stored results by id
 * afterwards.
 */
package blueid.access.sdk.data

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SerialTaskRunner(
    val sdkService: SocketServices,
    val tasks: List<SerialTask>,
) : SealedMarker {

    internal val TAG = "BlueSerialTaskRunner"
    val logger = sdkService.logger
    var failed: Boolean = false
    /**
     * Read only before each task starts, so setting it lets the running task finish and stops the
     * loop after it.
     */
    var stopped: Boolean = false
    var finished: Boolean = false
    var currentTask: SerialTask? = null
    var scope: CoroutineScope? = null
    var failure: Throwable? = null


    suspend fun runTasks(isRaiseException: Boolean) {
        scope = CoroutineScope(
            coroutineContext
                    + SupervisorJob()
                    + sdkService.dispatcher
        )
        for (i in tasks.indices) {
            val task = tasks[i]
            if (stopped || !(scope?.isActive ?: true)) {
                logger.debug(TAG, "Cancelled")
                return
            }
            // Skip SKIPPED tasks.
            if (task.statusFlow.value == TaskStatus.SKIPPED) {
                logger.debug(TAG, "Skipping already completed task: ${task.id}")
                continue
            }
            currentTask = task
            try {
                logger.debug(TAG, "Started ${task.id}")
                // Each started task first waits half a second, so a list of n tasks takes at least
                // n × 500 ms.
                delay(500)

                task.statusFlow.value = TaskStatus.STARTED
                val (result, status) = runTask(task, task.delayMs)

                // A null status counts as success: a handler returning (x, null) leaves x stored
                // and the task SUCCEEDED.
                val doneStatus = status ?: TaskStatus.SUCCEEDED
                task.result = result
                task.statusFlow.value = doneStatus


                if (doneStatus == TaskStatus.FAILED && !task.optional) {
                    failed = true
                    // With no error stored on the task, a FAILED status returns quietly even when
                    // raising is requested.
                    if (isRaiseException) {
                        val error: Throwable? = task.error
                        if (error != null) {
                            this.failure = error
                            throw error
                        }
                    }
                    return
                }
                logger.debug(TAG, "Finished: ${task.id}")

            } catch (error: Throwable) {
                logger.warn(TAG, "Failed: ${task.id}")
                task.error = error
                task.statusFlow.value = TaskStatus.FAILED

                // An optional task keeps its FAILED status, and the loop continues with the next
                // task.
                if (!task.optional) {
                    failed = true
                    failure = error
                    if (isRaiseException) {
                        throw error
                    }
                    return
                }
            }
        }

        finished = true

    }

    fun <T> getResult(id: Enum<*>): T {
        val task = tasks.firstOrNull { it.id == id }
            ?: throw BlueError(BlueCore.BlueReturnCode.InvalidArguments)
        // Unchecked cast: a wrong T surfaces only where the caller uses the value.
        return task.result as T
    }

    suspend fun runTask(
        task: SerialTask,
        oneTimeDelay: Int?
    ): Pair<Any?, TaskStatus?> {
        var result: Pair<Any?, TaskStatus?> = Pair(null, TaskStatus.FAILED)
        // A null scope, meaning runTasks has not run, gives a null Deferred and so the FAILED
        // default.
        val work = scope?.async {
            // Run in the runner's scope so that cancelling the scope cancels the work
            val progressCallback: (Float?) -> Unit = { progress ->
                if (progress != null) task.progressFlow.tryEmit(progress) else task.progressFlow.tryEmit(null)
            }
            // The handler receives the task and this runner. A null return becomes (null, null),
            // which counts as success.
            task.handler.invoke(task, this@SerialTaskRunner) as Pair<Any?, TaskStatus?>? ?: TaskResultFactory.result(null, null)
        }

        try {
            result = work?.await() ?: Pair(null, TaskStatus.FAILED)
        } catch (error: Throwable) {
            // The work runs in the runner's own scope, so a cancelled caller ends it here.
            work?.cancel()
            logger.error(TAG, "Task failed while work await: ${task.id}", error)
            task.error = error
            result = Pair(null, TaskStatus.FAILED)
        }
        return result
    }
}
