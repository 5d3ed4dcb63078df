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

internal class BlueAccessClaimIdentityCommand(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {
    /**
     * Only p1 is read and must be the claim code as a String. Null or any other type throws
     * BlueError with InvalidArguments.
     */
    override suspend fun run(p1: Any?, p2 : Any?, p3 : Any?): BlueSDK.BlueIdentity {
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
     * Runs on the SDK dispatcher: the claim code is redeemed, and the identity stored and synced.
     */
    private suspend fun run(claimCode: String): BlueSDK.BlueIdentity = withContext(sdkService.dispatcher) {
        ClaimIdentityLambda(this@BlueAccessClaimIdentityCommand, claimCode)(this)
    }
}
