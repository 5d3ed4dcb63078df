/*
 * Serializable request payload holding one credential identifier string and nothing else.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueGetAccessTokenRequest(
  val credentialId: String
)
