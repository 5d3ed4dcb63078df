/*
 * Encrypts and decrypts byte arrays with AES-GCM keys held in the Android keystore and looked up
 * by alias. Encrypt and decrypt each load the keystore and reuse the key stored under the alias,
 * generating an AES key limited to GCM without padding if none exists. Encrypt returns the
 * cipher's nonce followed by the ciphertext, and decrypt splits that layout apart again.
 */
package blueid.access.sdk.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeyStoreCipher : SecurityComponent {

    companion object {
        @JvmStatic
        fun loadKeyStore(): KeyStore {
            // The Android keystore provider needs no stream or password, so load(null) is enough
            // to initialise it.
            return KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        }
    }


    override fun encrypt(keyAlias: String, data: ByteArray): ByteArray {
        val keyStore = loadKeyStore()
        // Reusing the stored key means that calls with the same alias share one key, which decrypt
        // needs in order to read what encrypt wrote.
        val key: SecretKey = if (keyStore.containsAlias(keyAlias)) {
            keyStore.getKey(keyAlias, null) as SecretKey
        } else {
            val keyGenerator: KeyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val keyGenParameterSpec: KeyGenParameterSpec =
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No nonce is passed in, so the cipher chooses one, and it is read back through
            // cipher.iv.
            init(Cipher.ENCRYPT_MODE, key)
        }
        val encryptedData = cipher.doFinal(data)
        val nonce = cipher.iv

        // Combine nonce + encrypted data
        val combined = ByteArray(nonce.size + encryptedData.size)
        // For example, a 12-byte nonce and 5 bytes of data with a 16-byte tag give a 33-byte
        // result.
        System.arraycopy(nonce, 0, combined, 0, nonce.size)
        System.arraycopy(encryptedData, 0, combined, nonce.size, encryptedData.size)
        return combined
    }

    override fun decrypt(keyAlias: String, encryptedDataWithNonce: ByteArray): ByteArray {
        val keyStore = loadKeyStore()
        val key: SecretKey = if (keyStore.containsAlias(keyAlias)) {
            keyStore.getKey(keyAlias, null) as SecretKey
        } else {
            val keyGenerator: KeyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val keyGenParameterSpec: KeyGenParameterSpec =
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
        }
        // The first 12 bytes hold the GCM nonce
        val nonce = encryptedDataWithNonce.copyOfRange(0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128 is the GCM tag length in bits; doFinal checks the tag and throws
            // AEADBadTagException if the key or data do not match.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
        }
        return cipher.doFinal(encryptedDataWithNonce.copyOfRange(12, encryptedDataWithNonce.size))
    }

    override fun deleteKey(keyAlias: String) {
        // Once the key is deleted, the next encrypt call creates a new key, so data encrypted with
        // the old key can no longer be decrypted.
        loadKeyStore().deleteEntry(keyAlias)
    }
}
