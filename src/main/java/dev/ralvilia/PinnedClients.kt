/*
 * Builds an OkHttp client for each peer from one shared base. Each call makes its trust from the
 * peer's fingerprint, can route sockets through the relay, and checks the host name and the pinned
 * leaf certificate together.
 */
package dev.ralvilia

import dev.ralvilia.net.Peer

import java.net.Proxy
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.OkHttpClient

/**
 * OkHttp clients for talking to a peer: no proxy, no redirect following, and only the expected host name
 * with a leaf certificate matching the peer's pinned fingerprint is accepted.
 */
internal object PinnedClients {
    /**
     * Clients made with newBuilder share this base's connection pool and dispatcher.
     */
    private val base: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(8, TimeUnit.SECONDS)
        .build()

    fun forPeer(
        peer: Peer,
        viaRelay: Boolean,
        token: String? = null,
        pairingCode: String? = null,
        expectedHost: String = peer.host,
    ): OkHttpClient {
        // Reads the fingerprint as hex pairs, so "a1ff" becomes 0xA1, 0xFF, and non-hex characters
        // throw NumberFormatException.
        val trust = FingerprintTrust(peer.fingerprint.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
        val builder = base.newBuilder()
        // Relay routing requires peer.relay, and a null relay throws IllegalArgumentException.
        if (viaRelay) builder.socketFactory(requireNotNull(peer.relay).let { RelaySocketFactory(it, token = token, pairingCode = pairingCode) })
        return builder
            .sslSocketFactory(ssl.socketFactory, trust)
            .hostnameVerifier { host, session ->
                host == expectedHost && runCatching {
                    trust.verify(session.peerCertificates.first() as X509Certificate)
                }.isSuccess
            }
            .build()
    }
}
