/*
 * Serializable request body that pairs a device identifier with that device's system status.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BluePushDeviceSystemStatusRequest(
    val deviceId: String,
    val systemStatus: BlueDeviceSystemStatus,
)
