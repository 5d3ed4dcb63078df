/*
 * Runs a suspend block under a time limit, throwing TimeoutException instead of returning null; T:
 * Any keeps null meaning only timeout.
 */
package blueid.access.sdk.utils

import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

object TimeoutRunner {
    /**
     * Helper for creating a timeout task
     */
    suspend fun<T: Any> runWithTimeout(timeout: Duration, block: suspend () -> T): T =
        withTimeoutOrNull(timeout) {
            block()
        } ?: throw TimeoutException("Timeout while running blocked")
}
