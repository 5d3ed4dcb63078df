package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Adds identityId to the base request; a missing acknowledgeable field decodes as true.
 */
@Serializable
data class BlueOfflineAccessSynchronizationRequestWithIdentity(
    val identityId: String,
    override val forceRefresh: Boolean,
    override val slimConfiguration: Boolean,
    override val nfcCardId: String?,
    override val acknowledgeable: Boolean = true,
) : BlueOfflineAccessSynchronizationRequest()
