/*
 * Checks that the identity id and device id are non-null Strings and that the scanner service
 * knows the device, then runs UnclaimDeviceLambda on the SDK dispatcher and returns its result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueUnclaimAccessDeviceCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        // Both arguments follow the same rule: a value that is not a String gives an
        // InvalidArguments error naming its class, and a null gives one naming String.
        val identityId = arg0 as? String ?: kotlin.run {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                arg0?.let { "Else Invalid argument type: " + it::class.java.simpleName }
                    ?: kotlin.run { "Argument is null for type " + String::class.java.simpleName }
            )
        }

        val deviceId = arg1 as? String ?: kotlin.run {
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                arg1?.let { "Else Invalid argument type: " + it::class.java.simpleName }
                    ?: kotlin.run { "Argument is null for type " + String::class.java.simpleName }
            )
        }

        return unclaimDevice(identityId, deviceId)
    }

    private suspend fun unclaimDevice(identityId: String, deviceId: String): Any? {
        // The lookup only checks that the device is known, and the device it finds is not kept. If
        // the device is unknown, SdkDeviceNotFound is thrown before any work moves to the
        // dispatcher.
        sdkService
            .scannerService
            .getBlueDevice(deviceId)
            ?: throw BlueError(BlueCore.BlueReturnCode.SdkDeviceNotFound)
        return withContext(sdkService.dispatcher) {
            UnclaimDeviceLambda(this@BlueUnclaimAccessDeviceCommand, identityId, deviceId)()
        }
    }
}
