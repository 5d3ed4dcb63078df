/*
 * Pairs a BlueReturnCode status with optional raw bytes, comparing byte contents rather than array
 * identity in equals and hashCode. It can decode the bytes as a length-delimited protobuf message
 * of a requested type.
 */
package blueid.access.sdk.data

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

data class BlueTerminalResult(
    val status: BlueCore.BlueReturnCode,
    val data: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueTerminalResult

        if (status != other.status) return false
        if (data != null) {
            if (other.data == null) return false
            if (!data.contentEquals(other.data)) return false
        } else if (other.data != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Calls T's static parseDelimitedFrom by reflection, so T must be a concrete generated message
     * class. Null data returns null, and any failure, including a missing method, becomes
     * BlueError(InvalidArguments).
     */
    inline fun <reified T : Message> toMessage(): T? =
        data?.let {
            try {
            T::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(it)) as T
            } catch (e: Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        }
}
