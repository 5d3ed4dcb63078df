/*
 * Synchronizes one identity by parsing its id and a force flag from the arguments, then running
 * SyncIdentityRunLambda on the SDK service's dispatcher.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueAccessSynchronizeIdentityCommand(
    sdkService: SocketServices
) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {

        val identityId = parseArgument<String>(arg0)
        // false is passed as the fallback value for force.
        val force = parseArgument(arg1, false)

        return withContext(sdkService.dispatcher) {
            SyncIdentityRunLambda(this@BlueAccessSynchronizeIdentityCommand, identityId, force)()
        }
    }

}
