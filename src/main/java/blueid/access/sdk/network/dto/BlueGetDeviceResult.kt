/*
 * Serializable result of a device lookup, pairing a configuration id with its hardware
 * description.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueGetDeviceResult(
    val configId: String,
    val hardware: BlueDeviceHardware,
)
