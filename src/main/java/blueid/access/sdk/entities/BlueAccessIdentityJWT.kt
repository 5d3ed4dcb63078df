/*
 * Room entity holding one JWT and its expiry per identity in the identitiesjwt table, keyed by
 * identityId.
 */
package blueid.access.sdk.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "identitiesjwt"
)
data class BlueAccessIdentityJWT (
    @PrimaryKey
    val identityId: String,
    val jwt: String,
    val expiresAt: Long
) {
    // Identity is determined by the primary key only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueAccessIdentityJWT

        return identityId == other.identityId
    }

    /**
     * Matches equals, so entries differing only in jwt or expiresAt count as one key in sets and
     * maps.
     */
    override fun hashCode(): Int = identityId.hashCode()
}
