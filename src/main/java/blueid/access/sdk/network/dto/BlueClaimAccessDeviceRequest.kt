/*
 * Serializable request body with a device ID and an object string; object is backticked because it
 * is a Kotlin keyword.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlueClaimAccessDeviceRequest(
    @SerialName("deviceId")
    var deviceId: String,
    @SerialName("object")
    var `object`: String
)
