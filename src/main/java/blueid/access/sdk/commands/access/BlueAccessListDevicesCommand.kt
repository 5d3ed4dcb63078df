/*
 * Lists access devices for an identity id from the first argument, passing a value parsed from the
 * second argument and the command itself to listDevicesCoroutine; the third argument is never
 * read.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueAccessListDevicesCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): blueid.access.sdk.pb.BlueSDK.BlueAccessDeviceList {

        val identityId =
            parseArgument<String>(arg0)
        val after =
            parseArgument(arg1, false)
        return withContext(sdkService.dispatcher) {
            // The label in this@BlueAccessListDevicesCommand is needed because a bare this inside
            // the withContext block refers to the coroutine scope, not the command.
            listDevicesCoroutine(this@BlueAccessListDevicesCommand, identityId, after)
        }
    }
}
