/*
 * Serializable request payload with a required device identifier and an optional limit that
 * defaults to null.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueGetBlacklistEntriesRequest(
  val deviceId: String,
  val limit: Int? = null,
)
