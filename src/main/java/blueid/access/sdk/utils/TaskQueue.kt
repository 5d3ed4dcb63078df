package blueid.access.sdk.utils

import blueid.access.sdk.services.ServiceBridge
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

internal class TaskQueue(
        val logger: ServiceBridge,
        val blueManager: BluetoothStateChecker,
        dispatcher: CoroutineDispatcher
) {
        // Event channel for event queue management
        val channel: Channel<suspend () -> Unit> = Channel(Channel.UNLIMITED)
        init {
                // Runs queued tasks one after another and wakes the scanner after each one
                CoroutineScope(dispatcher + SupervisorJob()).launch {
                        // Tasks run strictly one at a time in send order. The unlimited channel
                        // means senders never suspend.
                        channel.consumeEach { event ->
                                // Each task runs as a child job of its own, so a task that cancels
                                // its context (the NFC sheet's Cancel) ends itself, not the queue. A
                                // task that fails is logged, and the queue takes the next one.
                                launch {
                                        try {
                                                event()
                                        } catch (e: Throwable) {
                                                if (e !is CancellationException) logger.error("TaskQueue", "Task failed", e)
                                        }
                                }.join()
                                // The scanner is woken after each task, a cancelled one included.
                                blueManager.scanner.kickStartScannerIfPaused()
                        }
                }
        }
}
