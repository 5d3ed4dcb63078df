package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
sealed class BlueOfflineAccessSynchronizationRequest {
    /**
     * True if the function has to be executed all the time
     * False otherwise
     */
    abstract val forceRefresh: Boolean

    /**
     * True if the function has to be acknowledged
     * False otherwise
     */
    abstract val acknowledgeable: Boolean

    /**
     * The Id of the card to match with the offline credentials
     * Has to be null if the request is an offline identity request
     */
    abstract val nfcCardId: String?

    abstract val slimConfiguration: Boolean
}
