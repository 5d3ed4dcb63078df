/*
 * Serializable device hardware record; every field is required, since none has a default value for
 * decoding.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueDeviceHardware(
    val name: String,
    val vendor: String,
    val vendorName: String,
    val version: Int,
    val type: Int
)
