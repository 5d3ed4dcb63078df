/*
 * Serializable result holding a single boolean flag named unclaimed.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueUnclaimAccessDeviceResult(
    val unclaimed: Boolean
)
