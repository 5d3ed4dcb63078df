/*
 * Defines the Room row for a locally cached credential, keyed by id, with optional lifecycle
 * timestamps held as BlueLocalTimestamp values.
 */
package blueid.access.sdk.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import blueid.access.sdk.pb.BlueCore

/**
 * Local cached credential object.
 */
@Entity(
    tableName = "credentials"
)
data class BlueAccessCredentialEntity(
    @PrimaryKey
    val id: String,
    val siteId: Int,
    val identityId: String,
    val organisationId: String? = null,
    val accessType: AccessType? = null,
    val activatedAt: BlueCore.BlueLocalTimestamp? = null,
    val updatedAt: BlueCore.BlueLocalTimestamp? = null,
    val invalidatedAt: BlueCore.BlueLocalTimestamp? = null,
    val revokedAt: BlueCore.BlueLocalTimestamp? = null,
    val validTo: BlueCore.BlueLocalTimestamp? = null,
    val createdAt: BlueCore.BlueLocalTimestamp? = null
) {
    /**
     * Equality checks only id, replacing the data class default, so two rows with the same id but
     * different siteId or timestamps compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueAccessCredentialEntity

        if (id != other.id) return false

        return true
    }

    /**
     * Hashes only id so that hashCode stays consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
