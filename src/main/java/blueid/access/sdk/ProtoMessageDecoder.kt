/*
 * Sends a terminal command over a connection and parses the reply with the result type's static
 * parseDelimitedFrom, found by reflection, turning each failure into a BlueError.
 */
package blueid.access.sdk

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice
import com.google.protobuf.Message
import java.io.InputStream

/**
 * Sends a terminal command and decodes the length-delimited protobuf [Message] of type
 * [resultType] it returns.
 */
class ProtoMessageDecoder(
    private val identityId: String,
    private val action: String?,
    private val resultType: Class<out Message>,
) {
    suspend fun decode(connection: BlueDevice): Message {
        // A null reply becomes an InvalidState BlueError, and no parsing is attempted.
        val bytes = BlueTerminal.sendTerminalCommand(
            connection, identityId, action, null
        ) ?: throw BlueError(
            BlueCore.BlueReturnCode.InvalidState,
            " While executing terminal command"
        )
        return runCatching {
            // getDeclaredMethod looks only at methods declared on resultType itself; if none
            // matches, the lookup throws inside runCatching.
            val parseDelimitedFrom = resultType.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
            parseDelimitedFrom.invoke(null, bytes.inputStream()) as Message
        }.getOrElse {
            // Any lookup or parse error is replaced with InvalidArguments, and the original
            // exception is not attached.
            throw BlueError(
                BlueCore.BlueReturnCode.InvalidArguments,
                "Error decoding message"
            )
        }
    }
}
