/*
 * Maps one row of the Room table terminalTokens, which holds a token encrypted under a key from
 * SecurityComponent. encryptToken makes the ciphertext before the entity is built, decryptToken
 * reads it back and deleteToken drops the key. All three build the same alias from identityId,
 * deviceId and action.
 */
package blueid.access.sdk.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import blueid.access.sdk.security.SecurityComponent

@Entity(tableName = "terminalTokens", primaryKeys = ["deviceId", "action", "identityId"])
data class BlueTerminalTokenEntity(
    @ColumnInfo(name = "deviceId")
    val deviceId: String,

    @ColumnInfo(name = "action")
    val action: String,

    @ColumnInfo(name = "identityId")
    val identityId: String,

    @ColumnInfo(name = "encryptedToken")
    val encryptedToken: ByteArray
) {
    fun deleteToken(keyStore: SecurityComponent) {
        val alias = keyAlias(identityId, deviceId, action)
        return keyStore.deleteKey(alias)
    }

    fun decryptToken(keyStore: SecurityComponent): ByteArray {
        val alias = keyAlias(identityId, deviceId, action)
        return keyStore.decrypt(alias, encryptedToken)
    }

    companion object {
        /**
         * The alias is the class's qualified name plus identityId, deviceId and action, e.g.
         * "blueid.access.sdk.entities.BlueTerminalTokenEntity:id1:dev1:open", so renaming or
         * moving the class changes every alias.
         */
        private fun keyAlias(identityId: String, deviceId: String, action: String): String {
            return BlueTerminalTokenEntity::class.java.name + ":" + identityId + ":" + deviceId + ":" + action
        }

        fun encryptToken(
            keyStore: SecurityComponent,
            identityId: String,
            deviceId: String,
            action: String,
            token: ByteArray
        ): ByteArray {
            val alias = keyAlias(identityId, deviceId, action)
            return keyStore.encrypt(alias, token)
        }
    }

    /**
     * Compares only the three primary-key columns and ignores encryptedToken, which a data class
     * would compare by array reference, so rows with the same key are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueTerminalTokenEntity

        if (deviceId != other.deviceId) return false
        if (action != other.action) return false
        if (identityId != other.identityId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + action.hashCode()
        result = 31 * result + identityId.hashCode()
        return result
    }
}
