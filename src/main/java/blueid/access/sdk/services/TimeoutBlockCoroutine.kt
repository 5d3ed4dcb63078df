package blueid.access.sdk.services

import blueid.access.sdk.utils.TimeoutException

import kotlin.time.Duration

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns a result from Bluetooth Request Coroutine
 *
 * @property timeout time allowed for the request
 * @property transport transport the request reads from
 */
class TimeoutBlockCoroutine(
    private val timeout: Duration,
    private val transport: BlockingTransport
) {
    suspend fun run(): ByteArray {
        // On timeout the request is cancelled and yields null, which becomes TimeoutException. The
        // request itself never returns null.
        return withTimeoutOrNull(timeout) {
            BluetoothTransceiveCoroutine(transport).run()
        }
            ?: throw TimeoutException("Timeout while running blocked")
    }
}
