/*
 * Runs the task's handler through BlockRunnerLambda inside runBlocking on the given context,
 * blocking the calling thread until it returns.
 */
package blueid.access.sdk.data

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking

internal class RunBlockingLambda(
    private val context: CoroutineContext,
    private val task: SerialTask,
    private val runner: SerialTaskRunner
) {
    operator fun invoke(): Any? = runBlocking(context) {
        BlockRunnerLambda(task, runner).invoke(this)
    }
}
