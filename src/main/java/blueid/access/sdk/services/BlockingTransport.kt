package blueid.access.sdk.services

import android.os.Looper
import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.utils.TimeoutException
import java.nio.ByteBuffer
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class BlockingTransport(private val logger: Logger, private val connectionLink: BleDeviceSession) {
    internal val scope = connectionLink.scope

    fun write(data: ByteBuffer) {
        runBlocked {
            // A null service makes the block return null, which runBlocked reports as a
            // TimeoutException.
            connectionLink.service?.transmitBytes(data)
        }
    }

    fun read(): ByteArray {
        return runBlocked {
            connectionLink.service?.readValue()
        }
    }

    // Blocks off the main thread on the link's context; a null result counts as a timeout
    private inline fun <T : Any> runBlocked(crossinline block: suspend CoroutineScope.() -> T?): T {
        val timeout = 5.seconds
        // Throws IllegalArgumentException on the main thread, which runBlocking would otherwise
        // freeze for up to five seconds.
        require(!Looper.getMainLooper().isCurrentThread) { "Cannot run on main thread" }
        return runBlocking(scope.coroutineContext) {
            withTimeoutOrNull(timeout) { block() } ?: throw TimeoutException("Timeout while running blocked")
        }
    }
}
