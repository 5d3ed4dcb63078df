/*
 * Reads the native version info into a 4096-byte direct buffer, checks the status code, then
 * decodes the bytes as a BlueVersionInfo message.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.getVersionInfo
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import javax.inject.Inject

class VersionInfoCommand @Inject constructor() : Command {

    override fun run(): BlueCore.BlueVersionInfo {
        val buf = ByteBuffer.allocateDirect(4096)
        val code = getVersionInfo(buf)
        I18nHolder.checkReturnCode(I18nHolder.toReturnCode(code))

        // Copies the whole remaining buffer; the length prefix stops parsing at the message's end.
        val bytes = ByteArray(buf.remaining())
        buf.get(bytes)

        // The native output holds a length-delimited message
        return try {
            val parseMethod = BlueCore.BlueVersionInfo::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            parseMethod.invoke(null, ByteArrayInputStream(bytes)) as BlueCore.BlueVersionInfo
        } catch (e: Throwable) {
            // Reflection or parse failures, and a null parse result, all surface as an
            // InvalidArguments BlueError.
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
