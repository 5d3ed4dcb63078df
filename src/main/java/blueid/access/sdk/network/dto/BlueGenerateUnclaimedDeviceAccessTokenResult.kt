/*
 * Serializable response holding a token and a terminal public key, both strings.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueGenerateUnclaimedDeviceAccessTokenResult(
    val token: String,
    val terminalPublicKey: String
)
