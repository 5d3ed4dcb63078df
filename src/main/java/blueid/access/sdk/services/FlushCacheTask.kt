/*
 * Wraps a flush of the service cache for one device address as a suspendable task.
 */
package blueid.access.sdk.services

internal class FlushCacheTask(
    private val service: BluetoothScannerService,
    private val address: String,
) {
    suspend fun run() {
        service.flushCache(address)
    }
}
