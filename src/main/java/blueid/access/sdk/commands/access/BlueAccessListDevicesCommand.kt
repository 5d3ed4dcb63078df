package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueAccessListDevicesCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(identityId: Any?, after: Any?, arg2: Any?): blueid.access.sdk.pb.BlueSDK.BlueAccessDeviceList {

        val _identityId =
            parseArgument<String>(identityId)
        val _after =
            parseArgument(after, false)
        return withContext(sdkService.dispatcher) {
            listDevicesCoroutine(this@BlueAccessListDevicesCommand, _identityId, _after)
        }
    }
}
