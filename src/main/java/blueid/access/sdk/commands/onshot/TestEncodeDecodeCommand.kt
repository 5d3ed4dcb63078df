/*
 * Builds a _BlueTestEncodeDecode test message from three loosely typed arguments. Only the
 * three-argument run does any work. It converts each argument in turn, either taking the native
 * type directly or, when the target type is a protobuf Message, decoding a length-delimited
 * ByteArray. It then copies the base message with the new hardware name and version set.
 * Conversion stops at the first bad argument, so a bad hardwareName is reported even when later
 * arguments are also bad.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore._BlueTestEncodeDecode
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

class TestEncodeDecodeCommand : Command {

    /**
     * The zero-, one- and two-argument overloads always throw IllegalAccessException, so callers
     * must pass exactly three arguments.
     */
    @Throws(IllegalAccessException::class)
    override fun run(first: Any?): Any? {
        throw IllegalAccessException("Expected one argument for this command but not provided the correct parameters")
    }

    @Throws(IllegalAccessException::class)
    override fun run(first: Any?, second: Any?): Any? {
        throw IllegalAccessException("Expected two arguments for this command but not provided the correct parameters")

    }


    @Throws(IllegalAccessException::class)
    override fun run(): Any? {
        throw IllegalAccessException("Without any argument Run command is not implemented")
    }

    /**
     * Expects hardwareName as a String, hardwareVersion as an Int, and message as a
     * _BlueTestEncodeDecode or its delimited bytes. A null in any position throws BlueError
     * InvalidArguments naming the expected type.
     */
    override fun run(
        hardwareName: Any?,
        hardwareVersion: Any?,
        message: Any?
    ): _BlueTestEncodeDecode {

        // Arg 0: hardwareName -> String

        val newHardwareName: String

        if (hardwareName != null) {
            newHardwareName = when {
                hardwareName is String -> hardwareName
                // String does not implement Message, so this check is false and a ByteArray name
                // falls through to the else branch and throws InvalidArguments.
                Message::class.java.isAssignableFrom(String::class.java) && hardwareName is ByteArray -> {
                    // parse length-delimited protobuf bytes
                    val parseDelimitedFrom = String::class.java.getDeclaredMethod(
                        "parseDelimitedFrom",
                        InputStream::class.java
                    )
                        parseDelimitedFrom.invoke(null, ByteArrayInputStream(hardwareName as ByteArray)) as String
                }

                else -> throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${hardwareName::class.java.simpleName}"
                )
            }
        }
        else {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                "Argument is null for type ${String::class.java.simpleName}"
            )
        }

        // Arg 1: hardwareVersion -> int

        val newHardwareVersion: Int

        if (hardwareVersion != null) {
            newHardwareVersion = when {
                hardwareVersion is Int -> hardwareVersion
                // Integer is not a Message either, so only a boxed Int passes. For example, 3L is
                // a Long and is rejected as "Else Invalid argument type: Long".
                Message::class.java.isAssignableFrom(Int::class.javaObjectType) && hardwareVersion is ByteArray -> {
                    // parse length-delimited protobuf bytes
                    val parseDelimitedFrom = Int::class.javaObjectType.getDeclaredMethod(
                        "parseDelimitedFrom",
                        InputStream::class.java
                    )
                    parseDelimitedFrom.invoke(null, ByteArrayInputStream(hardwareVersion as ByteArray)) as Int
                }

                else -> throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${hardwareVersion::class.java.simpleName}"
                )
            }
        }
         else {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                "Argument is null for type ${Int::class.javaObjectType.simpleName}"
            )
        }

        // Arg 2: message -> _BlueTestEncodeDecode

        val baseMessage: _BlueTestEncodeDecode

        if (message != null) {
            baseMessage = when {
                message is _BlueTestEncodeDecode -> message
                // Here the check holds, so a ByteArray is read as a varint length prefix followed
                // by that many message bytes. An empty array makes the parse return null and the
                // cast throw. Parse errors come out wrapped by invoke, not as BlueError.
                Message::class.java.isAssignableFrom(_BlueTestEncodeDecode::class.java) && message is ByteArray -> {
                    // parse length-delimited protobuf bytes
                    val parseDelimitedFrom = _BlueTestEncodeDecode::class.java.getDeclaredMethod(
                        "parseDelimitedFrom",
                        InputStream::class.java
                    )
                    parseDelimitedFrom.invoke(null, ByteArrayInputStream(message as ByteArray)) as _BlueTestEncodeDecode
                }

                else -> throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${message::class.java.simpleName}"
                )
            }
        }  else {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                "Argument is null for type ${_BlueTestEncodeDecode::class.java.simpleName}"
            )
        }


        // Execute Command Logic with built protobuf

        val testMessage = baseMessage
            .toBuilder()
            .setHardwareName(newHardwareName)
            .setHardwareVersion(newHardwareVersion)
            .build()

        // For example, name "reader", version 3 and a message with other fields set return a copy
        // carrying "reader" and 3 plus those fields. toBuilder leaves the passed message
        // unchanged.
        return testMessage
    }

}
