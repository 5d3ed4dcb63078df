/*
 * Implements the one-argument form of Command for SID provisioning. The argument may be a
 * BlueOssSidProvisioningData or a ByteArray holding one length-delimited, which is decoded through
 * the generated parseDelimitedFrom. The resulting data is wrapped in OssSidProvisionLambda and
 * passed to executeOssSoIdNfc, whose result is returned. The zero-argument and two-argument forms
 * throw IllegalAccessException, and the three-argument form defers to the Command default.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.commands.access.ClassSimpleNameBuilder
import blueid.access.sdk.commands.access.ObjectSimpleNameBuilder
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueOssSidMobile
import blueid.access.sdk.pb.BlueCore.BlueOssSidProvisioningData
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

class OssSidProvisioningCommand : Command {


    override fun run(arg0: Any?): BlueOssSidMobile? {
        // A null argument throws InvalidArguments with a message naming the expected provisioning
        // data class.
        if (arg0 == null) {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                ClassSimpleNameBuilder.appendSimpleName(
                    BlueOssSidProvisioningData::class.java,
                    StringBuilder("Argument is null for type ")
                )
            )
        }
        val input = if (arg0 is BlueOssSidProvisioningData) {
            arg0
        } else {
            // An argument that is neither the message itself nor a ByteArray is rejected with
            // InvalidArguments naming its runtime type.
            if (!Message::class.java.isAssignableFrom(BlueOssSidProvisioningData::class.java) || arg0 !is ByteArray) {
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    ObjectSimpleNameBuilder.appendSimpleName(arg0, StringBuilder("Else Invalid argument type: "))
                )
            }
            // The bytes must carry a varint length prefix, because parseDelimitedFrom reads the
            // prefix before the message.
            BlueOssSidProvisioningData::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
                .invoke(null, ByteArrayInputStream(arg0)) as BlueOssSidProvisioningData
        }
        // The NFC executor gets null as its first argument, and the lambda carries all of the
        // provisioning data.
        return executeOssSoIdNfc(null, OssSidProvisionLambda(input))
    }

    /**
     * Calling with no argument always fails.
     */
    override fun run(): Any {
        throw IllegalAccessException("Without any argument Run command is not implemented")
    }

    /**
     * Calling with two arguments always fails, whatever they are.
     */
    override fun run(arg0: Any?, arg1: Any?): Any {
        throw IllegalAccessException("Expected two arguments for this command but not provided the correct parameters")
    }

    override fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        return super.run(arg0, arg1, arg2)
    }
}
