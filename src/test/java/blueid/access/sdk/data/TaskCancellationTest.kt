/*
 * Checks, under Robolectric with the test component installed, that cancelling a coroutine also
 * cancels the work it launched through SerialTaskRunner and TaskRetry. Each test waits on a
 * CompletableDeferred until the work is running before it cancels. That way the cancel reaches a
 * running task, not one that has yet to start.
 */
package blueid.access.sdk.data

import blueid.access.sdk.Sdk
import blueid.access.sdk.installTestComponent
import blueid.access.sdk.utils.TaskRetry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cancelled caller ends the task work it started: the step runner's task and a retried task. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["blueid.access.sdk"])
class TaskCancellationTest {
    /**
     * Installs the test component first, then reads Sdk.sdkService from it.
     */
    private val services = installTestComponent().let { Sdk.sdkService }

    @Test
    fun cancellingTheRunCancelsItsRunningTask() = runBlocking {
        val started = CompletableDeferred<Unit>()
        val ended = CompletableDeferred<Throwable>()
        // The handler records whatever exception ends it and rethrows it, so the runner still sees
        // the cancellation.
        val task = SerialTask(TaskStatus.READY, "waits", handler = { _, _ ->
            started.complete(Unit)
            try { awaitCancellation() } catch (e: Throwable) { ended.complete(e); throw e }
        })
        val run = launch(Dispatchers.IO) { SerialTaskRunner(services, listOf(task)).runTasks(false) }
        started.await()
        run.cancelAndJoin()
        // The timeout stops the test from hanging if the handler is never cancelled.
        assertTrue(withTimeout(5_000) { ended.await() } is CancellationException)
    }

    @Test
    fun aCancelledRetryIsNotTriedAgain() = runBlocking {
        val started = CompletableDeferred<Unit>()
        var attempts = 0
        val retry = launch(Dispatchers.IO) { TaskRetry({ attempts++; started.complete(Unit); awaitCancellation() }) }
        started.await()
        retry.cancelAndJoin()
        // A count of one shows TaskRetry made no second attempt after the cancellation.
        assertEquals(1, attempts)
    }
}
