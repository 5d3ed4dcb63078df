/*
 * Validates three arguments in a fixed order and returns the provisioning data that
 * OssSoNfcCommands.createProvisioningData builds from them. Each argument is checked for null
 * first and then for its expected type. The first bad argument ends the call with an
 * InvalidArguments BlueError, so later arguments are not examined. Only the three-argument run
 * works; the other overloads throw IllegalAccessException.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueSyncCommand
import blueid.access.sdk.commands.access.InvalidArgumentText
import blueid.access.sdk.commands.access.NullArgumentText
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueOssSoProvisioningConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoProvisioningData
import blueid.access.sdk.pb.BlueCore.BlueReturnCode

import com.google.protobuf.Message

import java.io.InputStream

/**
 * Builds provisioning data from a credential id (arg0), a site id (arg1) and a provisioning
 * configuration (arg2). Each argument may be its own type, or a length-delimited byte array when
 * that type is a protobuf message.
 */
class OssProvisionCommand : BlueSyncCommand {
    override fun run(arg0: Any?, arg1: Any?, arg2: Any?): BlueOssSoProvisioningData {
        val credentialId: String
        val siteId: Int
        // This is nullable because a byte array that parses to null is accepted and passed on.
        // Protobuf's delimited parse returns null at end of stream, for example on an empty array.
        val provisioningConfig: BlueOssSoProvisioningConfiguration?

        if (arg0 == null) {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                NullArgumentText.of(String::class.java, StringBuilder("Argument is null for type "))
            )
        } else {
            // Only a String is taken. String is not a protobuf Message, so the byte-array test
            // below is false, and a ByteArray goes to the InvalidArguments error like any other
            // type.
            if (arg0 is String) {
                credentialId = arg0
            } else {
                // Byte arrays are accepted only for protobuf message types
                if (Message::class.java.isAssignableFrom(String::class.java) && arg0 is ByteArray) {
                    credentialId =
                        String::class.java.getDeclaredMethod(
                            "parseDelimitedFrom",
                            InputStream::class.java
                        )
                            .invoke(null, arg0.inputStream()) as String
                } else {
                    throw BlueError(
                        BlueReturnCode.InvalidArguments,
                        InvalidArgumentText.of(arg0, StringBuilder("Else Invalid argument type: "))
                    )
                }
            }
            if (arg1 == null) {
                // Int::class.javaObjectType is java.lang.Integer, so the message names the boxed
                // type.
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    NullArgumentText.of(Int::class.javaObjectType, StringBuilder("Argument is null for type "))
                )
            } else {
                // Likewise only a boxed Int is taken. Integer is not a Message either, so a Long
                // such as 5L, or a ByteArray, is rejected with InvalidArguments.
                if (arg1 is Int) {
                    siteId = arg1
                } else {
                    if (Message::class.java.isAssignableFrom(Int::class.javaObjectType) && arg1 is ByteArray) {
                        siteId =
                            Int::class.javaObjectType.getDeclaredMethod(
                                "parseDelimitedFrom",
                                InputStream::class.java
                            )
                                .invoke(null, arg1.inputStream()) as Int
                    } else {
                        throw BlueError(
                            BlueReturnCode.InvalidArguments,
                            InvalidArgumentText.of(arg1, StringBuilder("Else Invalid argument type: "))
                        )
                    }
                }
                if (arg2 == null) {
                    throw BlueError(
                        BlueReturnCode.InvalidArguments,
                        NullArgumentText.of(
                            BlueOssSoProvisioningConfiguration::class.java,
                            StringBuilder("Argument is null for type ")
                        )
                    )
                } else {
                    // Here the byte-array path can run, because the configuration is a generated
                    // protobuf message.
                    if (arg2 is BlueOssSoProvisioningConfiguration) {
                        provisioningConfig = arg2
                    } else {
                        if (Message::class.java.isAssignableFrom(BlueOssSoProvisioningConfiguration::class.java) && arg2 is ByteArray) {
                            // The static parser is called with a null receiver, and the nullable
                            // cast lets a null result through to createProvisioningData. Parse
                            // errors are not caught; they come out wrapped in
                            // InvocationTargetException, not as BlueError.
                            provisioningConfig =
                                BlueOssSoProvisioningConfiguration::class.java.getDeclaredMethod(
                                    "parseDelimitedFrom",
                                    InputStream::class.java
                                )
                                    .invoke(
                                        null,
                                        arg2.inputStream()
                                    ) as BlueOssSoProvisioningConfiguration?
                        } else {
                            throw BlueError(
                                BlueReturnCode.InvalidArguments,
                                InvalidArgumentText.of(arg2, StringBuilder("Else Invalid argument type: "))
                            )
                        }
                    }
                    // The first argument is always true here. The others go in the order
                    // credential id, site id, configuration.
                    return OssSoNfcCommands.createProvisioningData(
                        true,
                        credentialId,
                        siteId,
                        provisioningConfig,
                    )
                }
            }
        }
    }

    /**
     * The unsupported arities throw IllegalAccessException, so a caller that catches only
     * BlueError will not catch them.
     */
    override fun run(): Any? {
        throw IllegalAccessException("Without any argument Run command is not implemented")
    }

    override fun run(arg0: Any?): Any? {
        throw IllegalAccessException("Expected one argument for this command but not provided the correct parameters")
    }

    override fun run(arg0: Any?, arg1: Any?): Any? {
        throw IllegalAccessException("Expected two arguments for this command but not provided the correct parameters")
    }
}
