/*
 * Holds a token string and its signature, both serializable through kotlinx.serialization.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlueAuthenticationToken(var token: String, var signature: String) {
    override fun toString(): String {
        return "BlueAuthenticationToken(token=$token, signature=$signature)"
    }
}
