package blueid.access.sdk.data

import blueid.access.sdk.pb.BlueCore
import kotlin.math.pow

/**
 * Data class representing analytics of a BLE device.
 */
data class DeviceAnalytics(
    /**
     * Received signal strength (RSSI) of the device.
     */
    val rssi: Int,
    /**
     * Transmitted power level of the device.
     */
    val txPower: Int,
    /**
     * Manufacturer-specific information.
     */
    val manufacturerInfo: BlueCore.BlueBleManufacturerInfo?,
    /**
     * Whether the device is flagged.
     */
    val flagged: Boolean = false
) {
    /**
     * Estimates the distance from the device based on the RSSI/TxPower ratio.
     *
     * @return Estimated distance, or 0 if RSSI or TxPower is 0.
     */
    fun estimateDistance(): Float {
        // A zero on either reading returns 0 instead of a distance.
        if (txPower == 0 || rssi == 0)
            return 0f
        val ratio = rssi.toFloat() / txPower
        // Example: rssi -50, txPower -59 gives ratio 0.847, so 0.847^10 ≈ 0.19. Example: rssi -60,
        // txPower -59 gives ratio 1.017, so 0.111 + 0.89976 × 1.139 ≈ 1.14.
        return if (ratio < 1.0) {
            ratio.pow(10).toFloat()
        } else {
            // Ratio of 1 or more: scaled power curve with an offset
            val pathLossExponent = 7.7095
            val distance = 0.111 + (0.89976 * ratio.toDouble().pow(pathLossExponent))
            distance.toFloat()
        }
    }

    override fun toString(): String {
        return "BlueDeviceAnalytics(rrsi=$rssi, txPower=$txPower, distance=${estimateDistance()})"
    }
}
