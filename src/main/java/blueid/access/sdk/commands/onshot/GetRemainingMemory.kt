/*
 * Runs ReadRemainingMemoryWorker with the first argument and this command on the service's
 * dispatcher; the other two arguments are ignored.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.services.SocketServices

import kotlinx.coroutines.withContext

class GetRemainingMemory constructor(
    val sdkService: SocketServices
) : BlueAsyncCommand {

    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
    ): Any? {
        // The caller suspends until the worker's run returns.
        return withContext(sdkService.dispatcher) { ReadRemainingMemoryWorker(arg0, this@GetRemainingMemory).run() }
    }
}
