/*
 * Serializable record tying a token string to a device ID and numeric object ID, where status and
 * object name are optional and default to null when missing from decoded input.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueAccessDeviceTokenDTO(
    val deviceId: String,
    val deviceStatus: String? = null,
    val objectId: Int,
    val objectName: String? = null,
    val token: String
) {
    override fun toString(): String {
        return "BlueAccessDeviceTokenDTO(deviceId=$deviceId, deviceStatus=$deviceStatus, objectId=$objectId, objectName=$objectName, token=$token)"
    }
}
