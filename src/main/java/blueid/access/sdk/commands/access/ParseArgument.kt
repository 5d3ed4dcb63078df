package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Reads a command argument as the plugin passes it: the value itself, a number of another width
 * (a JS bridge sends Double), or a protobuf message as its length-delimited bytes. Null or any
 * other type throws InvalidArguments.
 */
internal inline fun <reified T : Any> parseArgument(value: Any?): T {
    if (value == null) {
        throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Argument is null for type ${T::class.java.simpleName}")
    }
    (value as? T)?.let { return it }
    if (value is Number) {
        when (T::class) {
            Int::class -> return value.toInt() as T
            Long::class -> return value.toLong() as T
            Double::class -> return value.toDouble() as T
        }
    }
    // Protobuf messages may also arrive as length-delimited bytes
    if (Message::class.java.isAssignableFrom(T::class.java) && value is ByteArray) {
        return T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, ByteArrayInputStream(value)) as T
    }
    throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${value::class.java.simpleName}")
}

/**
 * As above, with [default] for a missing argument.
 */
internal inline fun <reified T : Any> parseArgument(value: Any?, default: T): T =
    if (value == null) default else parseArgument(value)
