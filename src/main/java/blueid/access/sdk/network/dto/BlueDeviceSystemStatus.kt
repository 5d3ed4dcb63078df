/*
 * Serializable device status; every field defaults to null, so each may be left out when decoding.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueDeviceSystemStatus(
    val batteryLevel: Int? = null,
    val applicationVersion: Int? = null,
    val localTimeInUTC: Long? = null
)
