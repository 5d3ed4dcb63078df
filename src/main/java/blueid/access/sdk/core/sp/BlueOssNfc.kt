/*
 * Gives native OSS code access to an NFC tag: transceiver drains the buffer's remaining bytes,
 * sends them through the tag's wrapping transceiver and returns the reply as a direct buffer. The
 * casts require an NfcTag whose technology is a WrappingTransceiver.
 */
package blueid.access.sdk.core.sp

import blueid.access.sdk.nfc.NfcCallback
import blueid.access.sdk.nfc.NfcTag
import blueid.access.sdk.nfc.desfire.ev1.model.command.WrappingTransceiver
import blueid.access.sdk.utils.toDirectBuffer
import java.nio.ByteBuffer

open class BlueOssNfc(private val tag: NfcCallback) {
    fun transceiver(buffer: ByteBuffer): ByteBuffer {
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        val output = ((tag as NfcTag).technology as WrappingTransceiver).transceiver.transceive(
            bytes
        )

        return output.toDirectBuffer()
    }

    val id: String get() = (tag as NfcTag).hexId

    fun isConnected(): Boolean = (tag as NfcTag).isConnected

    fun asBlueOss(): BlueOss = BlueOss(tag)

    fun asBlueOssId(): BlueOssId = BlueOssId(tag)
}
