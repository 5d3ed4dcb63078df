/*
 * Sends a protobuf request to a device as a terminal command and decodes the reply into the
 * caller's chosen message type R, giving a missing reply and a decoding failure different
 * BlueError codes.
 */
package blueid.access.sdk

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.I18nHolder
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * The function is inline with a reified R, so that R's class is available at run time for the
 * reflective lookup below.
 */
@Suppress("UNCHECKED_CAST")
suspend inline fun <reified R : Message> BlueDevice.sendRequestAndParse(
    identityId: String,
    action: String,
    request: Message
): R {
    val message =
        BlueTerminal.sendTerminalCommand(
            this,
            identityId,
            action,
            I18nHolder.encode(request)
        )
            ?: throw BlueError(
                BlueCore.BlueReturnCode.InvalidState,
                " While executing terminal command"
            )
    return try {
        // Decode via the generated static parseDelimitedFrom of the expected message type
        val method =
            R::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
        // parseDelimitedFrom is static, so invoke gets a null receiver, and the reply must begin
        // with a varint length prefix.
        method.invoke(null, ByteArrayInputStream(message)) as R
    } catch (ex: Throwable) {
        throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Error decoding message"
        )
    }
}
