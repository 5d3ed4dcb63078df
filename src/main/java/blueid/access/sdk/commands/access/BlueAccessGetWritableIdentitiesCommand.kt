/*
 * Fetches the identities writable for an identity id parsed as a String from the first argument;
 * the second and third arguments are never read.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueAccessGetWritableIdentitiesCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): BlueSDK.BlueIdentitiesList {

        val identityId =
            parseArgument<String>(arg0)
        // The fetch runs on the service's dispatcher, and run suspends until that result comes
        // back.
        return withContext(sdkService.dispatcher) {
            fetchWritableIdentities(identityId)
        }
    }
}
