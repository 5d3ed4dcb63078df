/*
 * Serializable holder pairing an access token string with its Long expiry value.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueAccessTokenDTO(
    val token: String,
    val expiresAt: Long
)
