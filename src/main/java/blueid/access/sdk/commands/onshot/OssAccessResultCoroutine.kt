/*
 * Fetches an OSS SID access result over an open device session. It sends the terminal command
 * keyed "ossSidMobile" for the identity, then decodes the reply bytes as a length-delimited
 * BlueOssAccessResult. runOssSidMobile calls it inside BlueTerminal.runTerminal, which supplies
 * the session.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

class OssAccessResultCoroutine(private val identityId: String,

) {
    private val ossSidKey: String = "ossSidMobile"

    suspend fun run(session: BlueDevice): BlueCore.BlueOssAccessResult {

        val addOssAcsCmd = BlueTerminal.sendTerminalCommand(session, identityId, ossSidKey, null)
        // A null reply is reported as InvalidState before any decoding is tried.
        if (addOssAcsCmd == null){
            throw BlueError(BlueReturnCode.InvalidState, " While executing terminal command")
        }

        // Parse the length-delimited protobuf result
        return try {
            // Reflection or parse failures, and an empty reply whose parse yields null, all
            // surface as InvalidArguments.
            BlueCore.BlueOssAccessResult::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(addOssAcsCmd)) as BlueCore.BlueOssAccessResult
        } catch (e: Throwable) {
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }

    }

}
