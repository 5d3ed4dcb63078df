/*
 * Holds a deserialized mobile access synchronization result and turns its optional fields into
 * local entities for one identity. Each token becomes an access device entity, while a credential
 * entity exists only when both identifiers arrived.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.entities.BlueAccessCredentialEntity
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import kotlinx.serialization.Serializable

@Serializable
data class BlueMobileAccessSynchronizationResult(
    override val credentialId: String? = null,
    override val noRefresh: Boolean? = null,
    val siteId: Int? = null,
    val siteName: String? = null,
    val validity: Long? = null,
    val tokens: List<BlueAccessDeviceTokenDTO>? = null,
    val deviceTerminalPublicKeys: Map<String, String>? = null
): BlueSynchronizationResult() {

    fun getAccessDevices(identityId: String): List<BlueAccessDeviceEntity> {
        // A missing token list yields an empty list, so callers never receive null.
        return tokens?.map {
            BlueAccessDeviceEntity(identityId, it.deviceId, it.objectId, it.objectName, it.deviceStatus)
        } ?: emptyList()
    }

    fun getCredentialEntity(identityId: String): BlueAccessCredentialEntity? {
        // If either value is null, no credential is produced, even when the other is set.
        return if (credentialId != null && siteId != null) {
            BlueAccessCredentialEntity(credentialId, siteId, identityId)
        }
        else {
            null
        }
    }
}
