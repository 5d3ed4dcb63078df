package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Data class that holds user shared configuration.
 */
@Serializable
data class BlueOfflineAccessSharedConfigurationResult(
    /**
     * Signed user credentials configuration.
     */
    var configuration: String,
    /**
     * Encrypted keys for Signing Object.
     */
    var ossSoSettings: String,
    /**
     * Encrypted keys for Signing Identity.
     */
    var ossSidSettings: String,
    /**
     * provisioning public keys
     */
    var provisioningConfiguration: String?,
)
