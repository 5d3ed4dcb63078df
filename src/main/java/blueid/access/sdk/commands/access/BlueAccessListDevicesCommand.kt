package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueAccessListDevicesCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(identityId: Any?, after: Any?, arg2: Any?): blueid.access.sdk.pb.BlueSDK.BlueAccessDeviceList {

        val _identityId =
            super.checkArgument(identityId, identityId is String, String::class.java)
        val _after =
            super.checkArgument(after, after is Boolean, Boolean::class.javaObjectType, false)
        return withContext(sdkService.dispatcher) {
            sdkService.listDevices(_identityId, _after)
        }
    }
}
