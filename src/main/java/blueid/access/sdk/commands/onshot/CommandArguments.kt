package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.google.protobuf.Message
import java.io.InputStream

/**
 * A command argument as the plugin passes it, as [argumentType]: the value itself, a protobuf
 * message from its varint-delimited bytes, or an Int from a whole number of another type (a
 * Double from a JavaScript bridge). Null when the argument is none of these, so callers pick
 * their own default or error.
 */
fun <T : Any> getArgumentFromType(argument: Any?, argumentType: Class<T>): T? {
    val value: Any? = when {
        argument == null || argumentType.isInstance(argument) -> argument
        Message::class.java.isAssignableFrom(argumentType) && argument is ByteArray -> try {
            argumentType.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, argument.inputStream())
        } catch (e: Throwable) {
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
        argumentType == Int::class.javaObjectType && argument is Number ->
            argument.toInt().takeIf { it.toDouble() == argument.toDouble() }
        else -> null
    }
    return argumentType.cast(value)
}
