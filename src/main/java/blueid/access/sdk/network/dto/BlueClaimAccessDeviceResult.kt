/*
 * Serializable result that holds one site string, read from a field named site.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueClaimAccessDeviceResult(
    val site: String
)
