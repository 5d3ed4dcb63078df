/*
 * Serializable payload holding a single mutable device id for an unclaim request.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueUnclaimAccessDeviceRequest(var deviceId: String)
