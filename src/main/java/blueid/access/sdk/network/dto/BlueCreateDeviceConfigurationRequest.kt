/*
 * Serializable request body carrying a device id, plus force and extended-id flags that may be
 * null.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueCreateDeviceConfigurationRequest(
    val deviceId: String,
    val force: Boolean?,
    val useExtendedId: Boolean?
)
