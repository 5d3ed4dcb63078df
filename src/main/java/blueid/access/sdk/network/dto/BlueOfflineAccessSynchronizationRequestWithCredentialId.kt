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
) : BlueOfflineAccessSynchronizationRequest() {
    /** The request as the offline sync builds it; offlineAccessEnabled asks for the slim configuration. */
    constructor(credentialId: String, ignoreCheckCache: Boolean, offlineAccessEnabled: Boolean, nfcSerialNumber: String?) :
        this(credentialId, ignoreCheckCache, offlineAccessEnabled, nfcSerialNumber, false)
}
