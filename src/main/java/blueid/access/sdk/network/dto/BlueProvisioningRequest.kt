/*
 * Serializable request body that pairs a vendor string with a BlueHardware value.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueProvisioningRequest(
    val vendor: String,
    val hardware: BlueHardware
)
