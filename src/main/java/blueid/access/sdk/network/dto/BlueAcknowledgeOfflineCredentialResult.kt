/*
 * Serializable result type whose only field is the Boolean ack flag.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueAcknowledgeOfflineCredentialResult(
    val ack: Boolean
)
