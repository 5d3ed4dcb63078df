package blueid.access.sdk.entities

import androidx.room.Entity

import blueid.access.sdk.security.KeyStoreCipher
import blueid.access.sdk.security.SecurityComponent

/**
 * Entity to store terminal public keys (encrypted for each identity).
 *
 * @property key The key type.
 * @property identityId The identity id.
 */
@Entity(
    tableName = "terminalPublicKeys",
    primaryKeys = ["key", "identityId"]
)
/**
 * Rows are unique per key and identityId, and each pair encrypts under its own keystore alias.
 */
data class BlueTerminalPublicKeyEntity(
    val key: String,
    val identityId: String,
    val encryptedPublicKey: ByteArray
) {
    companion object {
        /**
         * No separator joins identityId and key: identityId "id1" with key "k" gives
         * "blueid.access.sdk.entities.BlueTerminalPublicKeyEntity:id1k".
         */
        private fun keyAlias(identityId: String, key: String): String =
            "${BlueTerminalPublicKeyEntity::class.java.name}:$identityId$key"

        /**
         * Encrypts the supplied publicKey with a key from the specified keyStore.
         *
         * @param keyStore The [KeyStoreCipher] instance.
         * @param identityId The identity id.
         * @param key The key type.
         * @param publicKey The publicKey to encrypt.
         * @return The encrypted publicKey.
         */
        fun encryptPublicKey(
            keyStore: SecurityComponent,
            identityId: String,
            key: String,
            publicKey: ByteArray
        ): ByteArray =
            (keyStore as KeyStoreCipher).encrypt(
                keyAlias(identityId, key),
                publicKey
            )
    }

    /**
     * Decrypts the stored terminal public key with a key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     * @return The terminal public key.
     */
    fun decryptPublicKey(keyStore: SecurityComponent): ByteArray =
        (keyStore as KeyStoreCipher).decrypt(
            keyAlias(identityId, key),
            encryptedPublicKey
        )

    /**
     * Deletes the terminal public key's key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     */
    fun deletePublicKey(keyStore: SecurityComponent) {
        // Throws ClassCastException for any other SecurityComponent; removing the entry leaves
        // encryptedPublicKey in the row but no longer decryptable.
        keyStore as KeyStoreCipher
        KeyStoreCipher.loadKeyStore().deleteEntry(
            keyAlias(identityId, key)
        )
    }

    // Equality is determined by the primary key, the key and the identity id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueTerminalPublicKeyEntity

        return key == other.key && identityId == other.identityId
    }

    override fun hashCode(): Int = 31 * key.hashCode() + identityId.hashCode()
}
