package blueid.access.sdk.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

import blueid.access.sdk.security.KeyStoreCipher
import blueid.access.sdk.security.SecurityComponent

/**
 * Entity to store the settings for an identity (encrypted for each identity).
 *
 * @property identityId The identity id.
 */
@Entity(
    tableName = "ossSettings"
)
/**
 * Each settings column is encrypted under its own keystore key, one per identity and OSS type; a
 * null column means nothing is stored for that type.
 */
data class BlueOssSettingsEntity(
    @PrimaryKey
    val identityId: String,
    val encryptedOssSoSettings: ByteArray? = null,
    val encryptedOssSidSettings: ByteArray? = null
) {
    companion object {
        /**
         * Example: identity "abc" with So gives
         * "blueid.access.sdk.entities.BlueOssSettingsEntity:abc:0". The alias depends on the
         * class's qualified name, so moving or renaming the class loses access to existing
         * ciphertext.
         */
        fun keyAlias(identityId: String, oss: BlueOss): String =
            "${BlueOssSettingsEntity::class.java.name}:${identityId}:${oss.type}"

        /**
         * Encrypts the supplied settings with a key from the specified keyStore.
         *
         * @param keyStore The [KeyStoreCipher] instance.
         * @param identityId The identity id.
         * @param ossSettings The settings to encrypt.
         * @return The encrypted settings.
         */
        fun encryptOssSoSettings(
            keyStore: SecurityComponent,
            identityId: String,
            ossSettings: ByteArray
        ): ByteArray =
            (keyStore as KeyStoreCipher).encrypt(
                keyAlias(identityId, BlueOss.So),
                ossSettings
            )

        /**
         * Encrypts the supplied settings with a key from the specified keyStore.
         *
         * @param keyStore The [KeyStoreCipher] instance.
         * @param identityId The identity id.
         * @param ossSettings The settings to encrypt.
         * @return The encrypted settings.
         */
        fun encryptOssSidSettings(
            keyStore: SecurityComponent,
            identityId: String,
            ossSettings: ByteArray
        ): ByteArray =
            (keyStore as KeyStoreCipher).encrypt(
                keyAlias(identityId, BlueOss.Sid),
                ossSettings
            )
    }

    /**
     * Decrypts the stored settings with a key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     * @return The settings.
     */
    fun decryptOssSoSettings(keyStore: SecurityComponent): ByteArray? =
        encryptedOssSoSettings?.let {
            (keyStore as KeyStoreCipher).decrypt(
                keyAlias(identityId, BlueOss.So),
                it
            )
        }

    /**
     * Decrypts the stored settings with a key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     * @return The settings.
     */
    fun decryptOssSidSettings(keyStore: SecurityComponent): ByteArray? =
        encryptedOssSidSettings?.let {
            (keyStore as KeyStoreCipher).decrypt(
                keyAlias(identityId, BlueOss.Sid),
                it
            )
        }

    /**
     * Deletes the settings key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     */
    fun deleteOssSoSettings(keyStore: SecurityComponent) {
        // Any SecurityComponent other than KeyStoreCipher throws ClassCastException here, as on
        // the encrypt and decrypt paths.
        keyStore as KeyStoreCipher
        // Only the keystore entry is removed; the row keeps its ciphertext, which can no longer be
        // decrypted under this alias.
        KeyStoreCipher.loadKeyStore().deleteEntry(
            keyAlias(identityId, BlueOss.So)
        )
    }

    /**
     * Deletes the settings key from the specified keyStore.
     *
     * @param keyStore The [KeyStoreCipher] instance.
     */
    fun deleteOssSidSettings(keyStore: SecurityComponent) {
        // Same as the So path, for the Sid alias.
        keyStore as KeyStoreCipher
        KeyStoreCipher.loadKeyStore().deleteEntry(
            keyAlias(identityId, BlueOss.Sid)
        )
    }

    // Identity is determined by the primary key only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueOssSettingsEntity

        return identityId == other.identityId
    }

    override fun hashCode(): Int = identityId.hashCode()
}
