/*
 * Runs a suspend block inside runBlocking with the given context, within runInterruptible, so
 * cancelling the caller interrupts the blocked thread.
 */
package blueid.access.sdk.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

object InterruptibleBlockRunner {
    suspend fun <T> runInterruptibleBlocking(context: CoroutineContext, block: suspend () -> T): T {
        return runInterruptible {
            runBlocking(context) {
                block()
            }
        }
    }
}
