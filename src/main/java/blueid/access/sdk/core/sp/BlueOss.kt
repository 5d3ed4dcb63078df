package blueid.access.sdk.core.sp

import blueid.access.sdk.nfc.NfcCallback
import blueid.access.sdk.utils.toReturnCode
import java.nio.ByteBuffer

/**
 * Native OSS functions for a credential on an NFC tag.
 */
 class BlueOss(private val tag: NfcCallback) : BlueOssNfc(tag) {
    /**
     * Stays null unless native code sets it, and cleanup calls cleanupNative only while it is
     * non-null.
     */
    private var nativePtr: Long? = null

    /**
     * Reads the storage data for the given transponder type.
     */
    external fun blueOssSoGetStorageExt(
        transponderType: Int, settingBuffer: ByteBuffer?, outputBuffer: ByteBuffer?
    ): Int

    /**
     * Provisions the credential.
     */
    external fun blueOssSoProvisionExt(provisionBuffer: ByteBuffer): Int

    /**
     * Reads the storage profile.
     */
    external fun blueOssSoGetStorageProfile(configBuffer: ByteBuffer?, profileBuffer: ByteBuffer): Int

    /**
     * Updates the credential configuration.
     */
    external fun blueOssSoUpdateConfigurationExt(configBuffer: ByteBuffer, clearEvents: Boolean): Int

    /**
     * Reads the credential configuration.
     */
    external fun blueOssSoReadConfiguration(outputBuffer: ByteBuffer, readWriteFlags: Int): Int

    /**
     * Check if credential is provisioned or not
     */
    external fun blueOssSoIsProvisioned(): Int

    /**
     * Perform an unprovision operation on the credential.
     */
    external fun blueOssSoUnProvision(): Int

    /**
     * Clears the events stored on the credential.
     */
    external fun blueOssSoClearEvents(): Int

    external fun factoryReset(factoryReset: Boolean): Int

    external fun readRemainingMemory(): Int

    /**
     * Only a native result of 0 counts as provisioned. Any other code reads as false.
     */
    val isProvisioned: Boolean
        get() = blueOssSoIsProvisioned() == 0

    fun unProvision() {
        // Unlike BlueOssId.unProvision, the native result is not returned to the caller.
        blueOssSoUnProvision()
    }

    /**
     * Lets the garbage collector run cleanup when callers never call it themselves.
     */
    fun finalize() {
        cleanup()
    }

    fun cleanup() {
        nativePtr?.let {
            cleanupNative(it)
            nativePtr = 0
        }
    }

    private external fun cleanupNative(nativePtr: Long)

    /**
     * Maps the raw native int to a return code for callers.
     */
    fun clearEvents() = blueOssSoClearEvents().toReturnCode()
}
