/*
 * Serializable request carrying one system status as an unchecked string.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueUpdateDeviceSystemStatusRequest(
    val systemStatus: String
)
