/*
 * Serializable result holding one boolean flag for the status update.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueUpdateDeviceSystemStatusResult(
    val updated: Boolean
)
