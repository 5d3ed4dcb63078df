/*
 * Runs a block through RunBlockingTask inside runInterruptible, so cancelling the calling
 * coroutine interrupts the thread that runBlocking is holding.
 */
package blueid.access.sdk

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runInterruptible

/**
 * Adds [runInterruptible] cancellation support around [RunBlockingTask].
 */
class InterruptibleBlockingCoroutine(
    private val context: CoroutineContext,
    private val block: suspend (Any?) -> Any?,
    private val ref: Ref.ObjectRef<Any?>,
) {
    suspend fun run(): Any? = runInterruptible {
        RunBlockingTask(context, block, ref).invoke()
    }
}
