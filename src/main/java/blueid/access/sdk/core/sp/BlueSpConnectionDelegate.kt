package blueid.access.sdk.core.sp

import java.nio.ByteBuffer

/**
 * Object to notify send/receive events to the SP delegate object.
 */
interface BlueSpConnectionDelegate {
    /**
     * Implementations are passed to native code through BlueSpConnection.initSpConnection.
     */
    val maxSize: Int

    fun receive(): ByteArray
    fun transmit(data: ByteBuffer)
}
