package dev.ralvilia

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no AndroidKeyStore, so tests register this small software provider under that
 * name: a key store of secret keys in memory and an AES key generator that files its key under the
 * alias of the KeyGenParameterSpec it is given. Test code only.
 */
object SoftwareKeystore {
    /**
     * One map for every Store and Generator instance, living as long as the JVM. A
     * ConcurrentHashMap, so reads and writes from different threads need no extra locking.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Checks by name first, so calling install in every test's setup adds the provider only
        // once; addProvider puts it at the end of the provider list.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    /**
     * The JCA builds service objects by reflection from the class names put here, so Store and
     * Generator need public no-argument constructors, which these nested classes have.
     */
    class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "software AndroidKeyStore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * An unknown alias gives null; the password is ignored.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        /**
         * Copies the key set first, so the enumeration is a snapshot that later inserts or deletes
         * do not change.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        /**
         * There is nothing to read, since all contents live in keys; KeyStore.load(null) therefore
         * succeeds and keeps existing entries.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys fit: any other Key type fails here with ClassCastException.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        /**
         * No certificates are ever held, so certificate lookups answer null and certificate
         * entries are refused.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        // The spec class comes from the Robolectric sandbox, so its alias is read reflectively.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Calls getKeystoreAlias on whatever spec it is given; a spec class without that
            // method throws NoSuchMethodException here.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Makes 32 random bytes (a 256-bit AES key) and files it under the alias from engineInit
         * before returning it, replacing any key already there. Without a prior spec init,
         * requireNotNull throws IllegalArgumentException.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[requireNotNull(alias)] = it }
    }
}
