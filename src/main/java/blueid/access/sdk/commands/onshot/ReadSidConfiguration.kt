/*
 * Reads an OSS SID configuration from a BlueOssId and decodes it as a length-delimited
 * BlueOssSidConfiguration. The object holds no state, and each call allocates its own 4096-byte
 * direct buffer, fills it through the native read and parses the remaining bytes.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.pb.BlueCore.BlueOssSidConfiguration
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.utils.check
import blueid.access.sdk.utils.toReturnCode

import java.io.InputStream
import java.nio.ByteBuffer

internal object ReadSidConfiguration : (BlueOssId) -> BlueOssSidConfiguration {
    override fun invoke(ossid: BlueOssId): BlueOssSidConfiguration {
        val buffer = ByteBuffer.allocateDirect(4096)
        ossid.blueOssSoReadConfiguration(buffer).toReturnCode().check()
        val dst = ByteArray(buffer.remaining())
        buffer.get(dst)
        try {
            val parseFrom =
                BlueOssSidConfiguration::class.java.getDeclaredMethod(
                    "parseDelimitedFrom",
                    InputStream::class.java
                ).invoke(null, dst.inputStream())
            // Any parse or cast failure, including null from an empty buffer, is reported as
            // InvalidArguments.
            return parseFrom as BlueOssSidConfiguration
        } catch (ex: Throwable) {
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
