package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Represents the result of an NFC access synchronization operation.
 *
 * This class extends [BlueSynchronizationResult] with the OSS SO settings and the
 * OSS SID settings, both kept in string form.
 */
@Serializable
data class BlueNfcAccessSynchronizationResult(
    override val credentialId: String? = null,

    override val noRefresh: Boolean? = null,

    /**
     * The OSS SO settings as a string.
     */
    val ossSoSettings: String? = null,

    /**
     * The OSS SID settings as a string.
     */
    val ossSidSettings: String? = null,
) : BlueSynchronizationResult()
