/*
 * Adds an access identity. The generic run takes the identity from p1, either as a BlueIdentity or
 * as bytes parsed into one, ignores p2 and p3, and returns Unit. The typed run then executes
 * AddIdentityLambda on the SDK dispatcher. A null or other-typed p1 throws BlueError with
 * InvalidArguments.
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

import kotlinx.coroutines.withContext

internal class BlueAccessAddIdentityCommand(sdkService: SocketServices) : BlueAccessCommand(sdkService) {
    override suspend fun run(p1: Any?, p2 : Any?, p3 : Any?): Any? {
        if (p1 != null) {
            (p1 as? BlueSDK.BlueIdentity)?.let { run(it); return Unit }
            // Protobuf messages may also arrive as length-delimited bytes
            if (Message::class.java.isAssignableFrom(BlueSDK.BlueIdentity::class.java) && p1 is ByteArray) {
                // parseDelimitedFrom is found by reflection and called statically; it reads a
                // varint length prefix, then that many message bytes.
                run(BlueSDK.BlueIdentity::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(p1)) as BlueSDK.BlueIdentity)
                return Unit
            }
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, ("Else Invalid argument type: " + (p1::class.java.simpleName)))
        }
        throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, ("Argument is null for type " + BlueSDK.BlueIdentity::class.java.simpleName))
    }

    suspend fun run(identity: BlueSDK.BlueIdentity) {
        withContext(sdkService.dispatcher) {
            // The lambda gets the withContext scope and finishes before run returns.
            AddIdentityLambda(identity, this@BlueAccessAddIdentityCommand)(this)
        }
    }
}
