/*
 * Native SP connection: construction registers the delegate with native code, sendRequest
 * exchanges buffers through it, and cleanup releases native state.
 */
package blueid.access.sdk.core.sp

import java.nio.ByteBuffer

class BlueSpConnection(private val delegate: BlueSpConnectionDelegate) {
    private var nativePtr: Long = 0

    init {
        initSpConnection(delegate)
    }

    external fun initSpConnection(context: BlueSpConnectionDelegate): Int

    external fun sendRequest(
        deviceId: String?, tokenBuffer: ByteBuffer?, resultBuffer: ByteBuffer?, statusBuffer: ByteBuffer
    ): Int

    external fun cleanup()

}
