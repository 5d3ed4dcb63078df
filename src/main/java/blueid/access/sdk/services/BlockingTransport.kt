package blueid.access.sdk.services

import android.os.Looper
import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.utils.TimeoutException
import java.nio.ByteBuffer
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class BlockingTransport(internal val logger: Logger, internal val connectionLink: BleDeviceSession) {
    internal val scope = connectionLink.scope

    fun write(data: ByteBuffer) {
        runBlocked {
            // The session's service client is created on first use and then reused.
            TransmitBytesLambda(data, this@BlockingTransport).run()
        }
    }

    fun read(): ByteArray {
        return runBlocked {
            BluetoothTransceiveCoroutine(this@BlockingTransport).run()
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
