/*
 * Reads an SO storage profile into a 4096-byte direct buffer, passing the encoded provisioning
 * configuration as input when one is given and null otherwise. It then decodes the output as a
 * length-delimited protobuf message.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.encodeMsg
import blueid.access.sdk.utils.encodeMessage
import blueid.access.sdk.utils.toReturnCode
import blueid.access.sdk.utils.check
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Reads the storage profile of the provided [BlueOssId] instance,
 * passing the provisioning configuration if provided.
 */
internal class StorageProfileDecoder(
    private val provisioningConfig: BlueCore.BlueOssSoProvisioningConfiguration?
) : (BlueOssId) -> BlueCore.BlueOssSoStorageProfile {

    override operator fun invoke(blueOss: BlueOssId): BlueCore.BlueOssSoStorageProfile {
        return if (provisioningConfig != null) {
            // The configuration is encoded twice, through encodeMessage and then encodeMsg, before
            // being copied into the native input buffer.
            val message = provisioningConfig.encodeMessage().encodeMsg()
            val outputBuffer = ByteBuffer.allocateDirect(4096)
            val inputBuffer = ByteBuffer.allocateDirect(message.size).apply { put(message) }
            val result = blueOss.blueOssSoIdGetStorageProfile(inputBuffer, outputBuffer)
            result.toReturnCode().check()
            // The bytes are copied from the output buffer's current position to its limit.
            // parseDelimitedFrom reads only the length given by the prefix, so unused space after
            // the message is ignored.
            val bytes = ByteArray(outputBuffer.remaining())
            outputBuffer.get(bytes)
            // Any reflection or parsing failure is reported as InvalidArguments with a fixed
            // message, and the original exception is not attached.
            try {
                val method = BlueCore.BlueOssSoStorageProfile::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                method.invoke(null, ByteArrayInputStream(bytes)) as BlueCore.BlueOssSoStorageProfile
            } catch (e: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        } else {
            val outputBuffer = ByteBuffer.allocateDirect(4096)
            // Without a provisioning configuration, null is passed as the input buffer.
            val result = blueOss.blueOssSoIdGetStorageProfile(null, outputBuffer)
            result.toReturnCode().check()
            val bytes = ByteArray(outputBuffer.remaining())
            outputBuffer.get(bytes)
            try {
                val method = BlueCore.BlueOssSoStorageProfile::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                method.invoke(null, ByteArrayInputStream(bytes)) as BlueCore.BlueOssSoStorageProfile
            } catch (e: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        }
    }
}
