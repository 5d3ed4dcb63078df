package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Offline sync request that names its credential by id; acknowledgeable defaults to false.
 */
@Serializable
data class BlueOfflineAccessSynchronizationRequestWithCredentialId(
    val credentialId: String,
    override val forceRefresh: Boolean,
    override val slimConfiguration: Boolean,
    override val nfcCardId: String?,
    override val acknowledgeable: Boolean = false
) : BlueOfflineAccessSynchronizationRequest()
