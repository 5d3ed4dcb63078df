/*
 * Runs a serial task's handler with retries, making up to maxRetries plus one attempts with
 * one-second pauses between them. A task with delayMs runs under that timeout through
 * RunInterruptibleLambda, and any other task runs through WithContextLambda in the scope's
 * context. Each attempt writes its outcome to the shared resultRef. The first non-null result is
 * returned at once, otherwise the last failure is returned.
 */
package blueid.access.sdk.data

import android.os.Looper
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class RetryTaskLambda(
    private val maxRetries: Int,
    private val task: SerialTask,
    private val resultRef: Ref.ObjectRef<Pair<Any?, TaskStatus>?>,
    private val runner: SerialTaskRunner,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // Starting at -1 gives maxRetries + 1 attempts: maxRetries 2 runs attempts 0, 1 and 2,
        // with no pause before the first.
        var attempt = -1
        while (attempt < maxRetries) {
            if (attempt >= 0) {
                delay(1000)
            }
            attempt++
            try {
                task.delayMs?.let { delay ->
                    if (Looper.getMainLooper().isCurrentThread) {
                        throw IllegalArgumentException("Cannot run on main thread")
                    }
                    resultRef.element =
                        withTimeoutOrNull(delay.toLong()) {
                            RunInterruptibleLambda(
                                scope.coroutineContext,
                                task,
                                runner
                            ).invoke()
                        } as Pair<Any?, TaskStatus>?
                } ?: withContext(scope.coroutineContext) {
                    resultRef.element = WithContextLambda(
                        task,
                        runner,
                    ).invoke(this) as Pair<Any?, TaskStatus>?
                }
                // A null result, from a timeout or from a handler returning null, is recorded as a
                // Timeout failure, and the loop tries again.
                if (resultRef.element != null) return resultRef.element
                task.error = BlueError(BlueCore.BlueReturnCode.Timeout)
                resultRef.element = Pair(null, TaskStatus.FAILED)
            } catch (e: Throwable) {
                runner.logger.error(
                    runner.TAG,
                    "Task failed: ${task.id} : Error: ${e.message}"
                )
                task.error = e
                resultRef.element = Pair(null, TaskStatus.FAILED)
            }
        }
        return resultRef.element
    }
}
