/*
 * Serializable value holding only the deviceId string, which toString prints in full.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueCheckDeviceConfigurationRequest(val deviceId: String) {
    override fun toString() = "BlueCheckDeviceConfigurationRequest(deviceId=$deviceId)"
}
