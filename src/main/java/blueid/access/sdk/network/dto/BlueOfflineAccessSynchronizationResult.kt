/*
 * Holds a kotlinx-serializable offline access synchronization result: the credential id, optional
 * configuration strings, blacklist file, validity and shared configurations.
 */
package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Only credentialId and acknowledgeable lack defaults, so only they must be passed to the
 * constructor; acknowledgeable is a var and can change afterwards.
 */
@Serializable
data class BlueOfflineAccessSynchronizationResult(
    override val credentialId: String,
    override val noRefresh: Boolean? = null,
    var acknowledgeable: Boolean?,

    val configuration: String? = null,
    val provisioningConfiguration: String? = null,

    val blacklistFile: String? = null,
    val validity: Long? = null,
    val sharedConfigurations: List<BlueOfflineAccessSharedConfigurationResult> = emptyList()
) : BlueSynchronizationResult()
