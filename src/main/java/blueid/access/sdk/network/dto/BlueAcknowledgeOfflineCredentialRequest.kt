/*
 * Serializable payload that carries a single credential id as a String.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueAcknowledgeOfflineCredentialRequest(
    val credentialId: String
)
