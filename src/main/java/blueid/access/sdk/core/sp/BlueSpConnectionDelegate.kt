package blueid.access.sdk.core.sp

import java.nio.ByteBuffer

/**
 * Object to notify send/receive events to the SP delegate object.
 */
interface BlueSpConnectionDelegate {
    /**
     * Implementations are passed to native code through BlueSpConnection.initSpConnection.
     */
    fun getMaxSize(): Int

    fun receive(): ByteArray?
    fun transmit(data: ByteBuffer)
}
