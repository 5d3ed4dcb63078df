/*
 * Wraps RunBlockingLambda in runInterruptible, so cancelling the caller, as a withTimeoutOrNull
 * timeout does, interrupts the thread blocked on the task.
 */
package blueid.access.sdk.data

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runInterruptible

internal class RunInterruptibleLambda(
    private val context: CoroutineContext,
    private val task: SerialTask,
    private val runner: SerialTaskRunner
) {
    suspend operator fun invoke(): Any? = runInterruptible {
        RunBlockingLambda(
            context,
            task,
            runner,
        ).invoke()
    }
}
