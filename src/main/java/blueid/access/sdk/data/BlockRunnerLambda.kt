/*
 * Runs the task's handler with the task and runner; the scope argument is not used.
 */
package blueid.access.sdk.data

import kotlinx.coroutines.CoroutineScope

internal class BlockRunnerLambda(
    private val task: SerialTask,
    private val runner: SerialTaskRunner
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return task.handler(task, runner)
    }
}
