package blueid.access.sdk.core.sp

import blueid.access.sdk.nfc.NfcCallback
import java.nio.ByteBuffer

/**
 * Native OSS ID functions for a credential on an NFC tag.
 */
 class BlueOssId(private val tag: NfcCallback) : BlueOssNfc(tag) {
    /**
     * Stays null unless native code sets it, and cleanup calls cleanupNative only while it is
     * non-null.
     */
    private var nativePtr: Long? = null

    /**
     * Reads the storage data for the given transponder type.
     */
    external fun blueOssSoIdGetStorageExt(
        transponderType: Int,
        settingBuffer: ByteBuffer?,
        outputBuffer: ByteBuffer?
    ): Int

    /**
     * Provisions the credential.
     */
    external fun blueOssSoIdProvisionExt(provisionBuffer: ByteBuffer): Int

    /**
     * Check if credential is provisioned or not
     */
    external fun blueOssSoIdIsProvisioned(): Int

    /**
     * Perform an unprovision operation on the credential.
     */
    external fun blueOssSoUnProvision(): Int

    /**
     * Reads the storage profile.
     */
    external fun blueOssSoIdGetStorageProfile(configBuffer: ByteBuffer?, profileBuffer: ByteBuffer): Int

    /**
     * Raw native status is returned unmapped.
     */
    external fun factoryReset(factoryReset: Boolean): Int

    external fun blueOssSoReadConfiguration(outputBuffer: ByteBuffer): Int

    /**
     * Lets the garbage collector run cleanup when callers never call it themselves.
     */
    fun finalize() {
        cleanup()
    }

    /**
     * Safe to call before any native state exists, because a null pointer skips cleanupNative.
     */
    fun cleanup() {
        nativePtr?.let {
            cleanupNative(it)
            nativePtr = 0
        }
    }

    private external fun cleanupNative(nativePtr: Long)

    /**
     * Unprovisions the credential
     */
    fun unProvision() = blueOssSoUnProvision() == 0

    /**
     * Checks if a credential is provisioned or not
     */
    val isProvisioned: Boolean
        get() = blueOssSoIdIsProvisioned() == 0
}
