/*
 * Asks the native layer for a storage profile from a BlueOss, optionally passing a provisioning
 * configuration, and decodes the reply. A present configuration is encoded and copied into a
 * direct buffer; the native call fills a 4096-byte direct output buffer whose bytes are parsed as
 * a length-delimited protobuf message.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer

class StorageProfileLambda(private val configuration: BlueCore.BlueOssSoProvisioningConfiguration?) : suspend (
    BlueOss
) -> BlueCore.BlueOssSoStorageProfile  {
    override suspend operator fun invoke(it: BlueOss): BlueCore.BlueOssSoStorageProfile {
        return if (configuration != null) {
            val sourceBuf = I18nHolder.encodeMsg(I18nHolder.encode(configuration))
            val input = ByteBuffer.allocateDirect(sourceBuf.size)
            input.put(sourceBuf)

            val output = ByteBuffer.allocateDirect(4096)
            val code = it.blueOssSoGetStorageProfile(input, output)
            I18nHolder.checkReturnCode(I18nHolder.toReturnCode(code))

            // Copies every byte from position to limit, not just the message; the length prefix
            // tells the parser where the message ends, so trailing bytes are ignored.
            val bytes = ByteArray(output.remaining())
            output.get(bytes)
            decodeProfile(bytes)
        } else {
            val buf = ByteBuffer.allocateDirect(4096)
            val code = it.blueOssSoGetStorageProfile(null, buf)
            I18nHolder.checkReturnCode(I18nHolder.toReturnCode(code))

            val bytes = ByteArray(buf.remaining())
            buf.get(bytes)
            decodeProfile(bytes)
        }
    }

    // The native output holds a length-delimited message
    private fun decodeProfile(bytes: ByteArray): BlueCore.BlueOssSoStorageProfile {
        return try {
            val parseMethod = BlueCore.BlueOssSoStorageProfile::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            parseMethod.invoke(null, ByteArrayInputStream(bytes)) as BlueCore.BlueOssSoStorageProfile
        } catch (e: Throwable) {
            // Any failure, including empty input where parseDelimitedFrom returns null and the
            // cast fails, becomes an InvalidArguments BlueError.
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
