/*
 * Base type for seen devices, identified only by device ID: equals and hashCode both use
 * getDeviceInfo().deviceId.
 */
package blueid.access.sdk.services.bluetooth

import blueid.access.sdk.core.sp.BlueSpConnection
import blueid.access.sdk.core.sp.BlueSpConnectionDelegate
import blueid.access.sdk.data.DeviceAnalytics
import blueid.access.sdk.pb.BlueSDK
import java.util.Date

sealed class BlueDevice: BlueSpConnectionDelegate {

    /**
     * BlueDeviceManager compares this against its purge threshold.
     */
    var lastSeen = Date()

    var connection: BlueSpConnection? = null

    abstract val address: String

    abstract fun getDeviceInfo(): BlueSDK.BlueDeviceInfo
    abstract fun updateAdvertisement(advertisement: DeviceAnalytics)
    abstract suspend fun connect(): BlueDevice
    abstract fun writeBytes(bytes: ByteArray): ByteArray?
    abstract fun disconnect()

    /**
     * Final so subclasses keep ID-based identity; lastSeen and connection are ignored, so changing
     * them never moves a device within a hash set.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlueDevice) return false
        return this.getDeviceInfo().deviceId == other.getDeviceInfo().deviceId
        // Compare the key properties you want to use for equality
    }

    final override fun hashCode(): Int {
        return this.getDeviceInfo().deviceId.hashCode()
    }

}
