package dev.ralvilia

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts exactly one certificate: the leaf whose DER encoding hashes (SHA-256) to [expected], the
 * fingerprint the helper program shows on its pairing card. No certificate authority is consulted,
 * so a self-signed certificate passes and every other certificate is refused.
 */
class FingerprintTrust(private val expected: ByteArray) : X509TrustManager {
    init {
        require(expected.size == 32)
    }

    /** Throws [CertificateException] unless [certificate] is the pinned one. */
    fun verify(certificate: X509Certificate) {
        val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        // Constant-time comparison, so the check leaks nothing about how much of the hash matched.
        if (!MessageDigest.isEqual(actual, expected)) throw CertificateException("Certificate fingerprint mismatch")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Only the leaf counts; whatever else the server sends is ignored.
        verify(chain?.firstOrNull() ?: throw CertificateException("No server certificate"))
    }

    /** This app never accepts connections, so no client is ever trusted. */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("Client certificates are not accepted")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
