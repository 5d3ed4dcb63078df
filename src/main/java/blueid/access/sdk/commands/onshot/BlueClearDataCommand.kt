/*
 * Runs ClearDataTablesLambda for this command on the service's dispatcher and suspends until it
 * finishes, then returns true.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext
import javax.inject.Singleton

@Singleton
class BlueClearDataCommand(val service: SocketServices) : BlueAsyncCommand {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        withContext(service.dispatcher) { ClearDataTablesLambda(this@BlueClearDataCommand)() }
        return true
    }
}
