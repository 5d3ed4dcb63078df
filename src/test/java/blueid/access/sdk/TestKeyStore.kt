/*
 * Supplies an in-memory JCA provider named "AndroidKeyStore" with a KeyStore and an AES
 * KeyGenerator. Generator reads the alias from the spec given to engineInit and, on generateKey,
 * stores 32 random bytes as an AES key under that alias. It writes to the companion's map, which
 * Store reads, lists and deletes from. Both classes share that one map for the life of the JVM, so
 * a key generated in one test can still be found in a later one.
 */
package blueid.access.sdk

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-side "AndroidKeyStore" provider, which Robolectric doesn't supply: AES keys made by a
 * KeyGenerator given a KeyGenParameterSpec, kept in memory under the spec's alias.
 */
internal class TestKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
    init {
        // The JCA instantiates these classes by name through reflection, so they need public
        // no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. An alias that is not present yields null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Only this key-object form is accepted; the password and the certificate chain are
         * discarded.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        /**
         * Raw-byte entries and certificate entries throw, so only keys from the generator or from
         * the setter above reach the map.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        /**
         * No certificates, chains or creation dates are kept, and store and load do nothing,
         * because keys live only in the map.
         */
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set by engineInit. engineGenerateKey files each new key under whatever alias was set
         * last.
         */
        private var alias = ""
        private val random = SecureRandom()

        // Read by reflection: another Robolectric sandbox may hand in its own KeyGenParameterSpec class.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is read from the spec, and any other settings are ignored.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * Only the spec form of init is supported; initialising by key size or random alone
         * throws.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * 32 random bytes, so every key is 256-bit AES. The key is stored under the alias before
         * being returned, so a KeyStore lookup by that alias finds it.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES").also { keys[alias] = it }
    }

    companion object {
        /**
         * A concurrent map in the companion, shared by all Store and Generator instances.
         */
        val keys = ConcurrentHashMap<String, Key>()
    }
}

/** Registers [TestKeyStore] once per JVM, so KeyStoreCipher can encrypt and decrypt in tests. */
internal fun installTestKeyStore() {
    // The check is by name, so any provider already registered as "AndroidKeyStore" stays and this
    // one is not added.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TestKeyStore())
}
