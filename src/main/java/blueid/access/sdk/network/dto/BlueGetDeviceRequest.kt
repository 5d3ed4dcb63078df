/*
 * Serializable request payload carrying only a single device identifier string.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueGetDeviceRequest(
  val deviceId: String
)
