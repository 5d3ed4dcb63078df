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
) : BlueOfflineAccessSynchronizationRequest() {
    /** The request as the offline sync builds it; offlineAccessEnabled asks for the slim configuration. */
    constructor(identity: String, ignoreCheckCache: Boolean, offlineAccessEnabled: Boolean, nfcSerialNumber: String?) :
        this(identity, ignoreCheckCache, offlineAccessEnabled, nfcSerialNumber, true)
}
