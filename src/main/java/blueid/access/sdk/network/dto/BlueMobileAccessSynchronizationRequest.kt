/*
 * Serializable request payload holding one optional boolean flag that defaults to null.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class BlueMobileAccessSynchronizationRequest(
    val forceRefresh: Boolean? = null,
)
