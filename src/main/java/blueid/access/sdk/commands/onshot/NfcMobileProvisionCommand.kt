/*
 * Provisions the connected NFC tag as a mobile transponder and returns the decoded mobile record.
 * The two-argument run takes provisioning data and a configuration, each as its message or as a
 * length-delimited byte array, and checks arg0 before arg1. It then gets the current tag from the
 * SDK's NFC provider and reads mobile-transponder storage into a direct buffer. Next it sends the
 * provisioning data without its configuration, and sends the configuration in a separate call.
 * Last it decodes the buffer as a delimited BlueOssSoMobile. The zero- and one-argument overloads
 * only throw.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueSyncCommand
import blueid.access.sdk.Sdk
import blueid.access.sdk.commands.access.InvalidArgumentText
import blueid.access.sdk.commands.access.NullArgumentText
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueOssSoConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoMobile
import blueid.access.sdk.pb.BlueCore.BlueOssSoProvisioningData
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueTransponderType
import blueid.access.sdk.utils.check
import blueid.access.sdk.utils.encodeMessage
import blueid.access.sdk.utils.toDirectBuffer
import blueid.access.sdk.utils.toReturnCode

import com.google.protobuf.Message

import java.io.InputStream
import java.nio.ByteBuffer

class NfcMobileProvisionCommand : BlueSyncCommand {
    override fun run(arg0: Any?, arg1: Any?): BlueOssSoMobile {
        val provisioningData: BlueOssSoProvisioningData
        val configuration: BlueOssSoConfiguration
        // A null first argument fails before the second is looked at, so the error names the
        // provisioning data type.
        if (arg0 == null) {
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                NullArgumentText.of(BlueOssSoProvisioningData::class.java, StringBuilder("Argument is null for type "))
            )
        } else {
            if (arg0 is BlueOssSoProvisioningData) {
                provisioningData = arg0
            } else {
                // Byte arrays are parsed as length-delimited protobuf messages
                if (Message::class.java.isAssignableFrom(BlueOssSoProvisioningData::class.java) && arg0 is ByteArray) {
                    // parseDelimitedFrom is the generated static parser, called with a null
                    // receiver. An empty array makes it return null, and the non-null cast then
                    // throws. Neither that nor a parse error, which reflection wraps in
                    // InvocationTargetException, is caught or turned into a BlueError here.
                    provisioningData =
                        BlueOssSoProvisioningData::class.java.getDeclaredMethod(
                            "parseDelimitedFrom",
                            InputStream::class.java
                        )
                            .invoke(
                                null,
                                arg0.inputStream()
                            ) as BlueOssSoProvisioningData
                } else {
                    throw BlueError(
                        BlueReturnCode.InvalidArguments,
                        InvalidArgumentText.of(arg0, StringBuilder("Else Invalid argument type: "))
                    )
                }
            }
            if (arg1 == null) {
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    NullArgumentText.of(BlueOssSoConfiguration::class.java, StringBuilder("Argument is null for type "))
                )
            } else {
                if (arg1 is BlueOssSoConfiguration) {
                    configuration = arg1
                } else {
                    if (Message::class.java.isAssignableFrom(BlueOssSoConfiguration::class.java) && arg1 is ByteArray) {
                        configuration =
                            BlueOssSoConfiguration::class.java.getDeclaredMethod(
                                "parseDelimitedFrom",
                                InputStream::class.java
                            )
                                .invoke(
                                    null,
                                    arg1.inputStream()
                                ) as BlueOssSoConfiguration
                    } else {
                        throw BlueError(
                            BlueReturnCode.InvalidArguments,
                            InvalidArgumentText.of(arg1, StringBuilder("Else Invalid argument type: "))
                        )
                    }
                }
                // The tag manager is fetched at call time.
                val nfcTagProvider = Sdk.sdkComponent.nfcProvider()
                // The tag is taken from the flow's current value with no waiting, so if no tag is
                // connected the call ends at once with InvalidState.
                val nfcTag =
                    nfcTagProvider.tagStateFlow.value
                        ?: throw BlueError(
                            BlueReturnCode.InvalidState,
                            "NFC tag not connected"
                        )
                // A tag that cannot act as an OSS SO gives the same InvalidState message as a
                // missing tag.
                val ossSo = nfcTag.asBlueOss() ?: throw BlueError(
                    BlueReturnCode.InvalidState,
                    "NFC tag not connected"
                )
                // Storage of the mobile transponder is read into this buffer and decoded at the end
                val buffer = ByteBuffer.allocateDirect(4096)
                // Only this storage read fills the buffer, and it runs before provisioning and
                // configuration. The buffer is not read again, so the decoded result comes from
                // this call.
                ossSo.blueOssSoGetStorageExt(BlueTransponderType.MobileTransponder.number,
                    null, buffer).toReturnCode().check()
                // The configuration is cleared from the provisioning data, so it is sent only
                // through the separate update call below.
                ossSo.blueOssSoProvisionExt(
                    provisioningData.toBuilder()
                        .clearConfiguration()
                        .build()
                        .encodeMessage().toDirectBuffer()
                ).toReturnCode().check()
                // The configuration is encoded on its own and handed over after provisioning, with
                // the flag set to false.
                ossSo.blueOssSoUpdateConfigurationExt(
                    configuration.encodeMessage().toDirectBuffer(),
                    false
                ).toReturnCode().check()

                BlueReturnCode.Ok.check()
                // Copies the bytes between the position and the limit that the storage read left
                // in the buffer; the count is at most 4096.
                val dst = ByteArray(buffer.remaining())
                buffer.get(dst)
                try {
                    // Any decode failure becomes InvalidArguments with a fixed message, and the
                    // original exception is dropped. This includes the null that an empty buffer
                    // yields, which fails the non-null cast.
                    val parseFrom = BlueOssSoMobile::class.java.getDeclaredMethod(
                        "parseDelimitedFrom",
                        InputStream::class.java
                    ).invoke(null, dst.inputStream())
                    return parseFrom as BlueOssSoMobile
                } catch (ex: Throwable) {
                    throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
                }
            }
        }
    }

    /**
     * Only the two-argument form works. The other overloads throw IllegalAccessException rather
     * than a BlueError.
     */
    override fun run(): Any? {
        throw IllegalAccessException("Without any argument Run command is not implemented")
    }

    override fun run(arg0: Any?): Any? {
        throw IllegalAccessException("Expected one argument for this command but not provided the correct parameters")
    }
}
