/*
 * Turns Sentry logging on or off by passing a Boolean argument to Sdk.setSentryLogging. Only the
 * one-argument run does the work. The three-argument form forwards its first argument to it, while
 * the zero-argument and two-argument forms throw IllegalAccessException.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.Sdk
import blueid.access.sdk.commands.access.ClassSimpleNameBuilder
import blueid.access.sdk.commands.access.ObjectSimpleNameBuilder
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

class SetSentryLoggingCommand : Command {

    /**
     * A call without arguments has no flag to apply, so it always throws.
     */
    override fun run(): Any? {
        throw IllegalAccessException("Without any argument Run command is not implemented")
    }

    /**
     * Returns whatever Sdk.setSentryLogging returns for the given flag.
     */
    override fun run(parameter: Any?): Boolean {
        // A null argument fails with InvalidArguments, and the message names the Boolean type.
        val param = parameter ?: throw BlueError(
            BlueReturnCode.InvalidArguments,
            ClassSimpleNameBuilder.appendSimpleName(
                Boolean::class.javaObjectType,
                StringBuilder("Argument is null for type ")
            )
        )

        // A Boolean is used as it is. Any other type, including a ByteArray, ends in
        // InvalidArguments with a message naming the argument's type.
        val value = when (parameter) {
            is Boolean -> parameter
            else -> if (Message::class.java.isAssignableFrom(Boolean::class.javaObjectType)) {
                if (parameter is ByteArray) {
                    Boolean::class.javaObjectType
                        .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                        .invoke(null, ByteArrayInputStream(parameter)) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
                } else {
                    throw BlueError(
                        BlueReturnCode.InvalidArguments,
                        ObjectSimpleNameBuilder.appendSimpleName(param, StringBuilder("Else Invalid argument type: "))
                    )
                }
            } else {
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    ObjectSimpleNameBuilder.appendSimpleName(param, StringBuilder("Else Invalid argument type: "))
                )
            }
        } as Boolean

        return Sdk.setSentryLogging(value)
    }

    /**
     * This form always throws, whatever the two arguments are.
     */
    override fun run(parameter1: Any?, parameter2: Any?): Any? {
        throw IllegalAccessException("Expected two arguments for this command but not provided the correct parameters")
    }

    /**
     * The second and third arguments are ignored. For example, run(true, x, y) behaves exactly
     * like run(true).
     */
    override fun run(parameter1: Any?, parameter2: Any?, parameter3: Any?): Boolean {
        return run(parameter1)
    }
}
