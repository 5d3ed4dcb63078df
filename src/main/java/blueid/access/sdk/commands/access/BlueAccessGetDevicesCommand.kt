/*
 * Returns the access devices for one identity. The generic run takes the identity id as a String
 * in p1, ignores p2 and p3, and passes the id to the private run, which invokes
 * DevicesByIdentityLambda on the SDK dispatcher. A null p1 or a value of any other type ends in a
 * BlueError with InvalidArguments, and its message names the type that was received or expected.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices

import com.google.protobuf.Message

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.withContext

internal class BlueAccessGetDevicesCommand(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {
    override suspend fun run(p1: Any?, p2 : Any?, p3 : Any?): BlueSDK.BlueAccessDeviceList {
        if (p1 != null) {
            (p1 as? String)?.let { return run(it) }
            // Protobuf messages may also arrive as length-delimited bytes
            if (Message::class.java.isAssignableFrom(String::class.java) && p1 is ByteArray) {
                return run(String::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(p1)) as String)
            }
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, ("Else Invalid argument type: " + (p1::class.java.simpleName)))
        }
        throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, ("Argument is null for type " + String::class.java.simpleName))
    }

    /**
     * withContext switches to sdkService.dispatcher and suspends the caller until the device list
     * comes back.
     */
    private suspend fun run(identityId: String): BlueSDK.BlueAccessDeviceList = withContext(sdkService.dispatcher) {

        DevicesByIdentityLambda(this@BlueAccessGetDevicesCommand, identityId)(this)
    }
}
