/*
 * Room entity storing one access token and its expiry per credential in the accessTokens table,
 * keyed by credentialId.
 */
package blueid.access.sdk.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "accessTokens"
)
data class BlueAccessTokenEntity(
    @PrimaryKey
    val credentialId: String,
    val token: String,
    val expiresAt: Long
) {
    // Identity is determined by the primary key only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any other class, since other?.javaClass is null when other is null.
        if (javaClass != other?.javaClass) return false

        other as BlueAccessTokenEntity

        return credentialId == other.credentialId
    }

    override fun hashCode(): Int = credentialId.hashCode()
}
