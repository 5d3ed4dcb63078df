/*
 * Serializable request body that carries a single device identifier as a string.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueGenerateUnclaimedDeviceAccessTokenRequest(
    val deviceId: String
)
