package dev.ralvilia

import dev.ralvilia.net.RelayEndpoint
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.SocketFactory

/**
 * Builds the fixed relay proof string as a hex HMAC-SHA256:
 *   subkey     = SHA-256(token)              // 32 bytes
 *   mac        = HMAC-SHA256(subkey, DOMAIN) // 32 bytes
 *   deviceKey  = hex(mac)                    // 64 lowercase hex
 *
 * Pure: no Android dependencies.
 */
fun relayDeviceProof(token: String): String {
    // Hashing first turns a token of any length into a fixed 32-byte HMAC key.
    val subkey = MessageDigest.getInstance("SHA-256").digest(token.encodeToByteArray()) // 32 bytes
    val mac = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(subkey, "HmacSHA256"))
        // Changing this label or its encoding changes every derived proof.
        doFinal("airpad-relay-device-v1".encodeToByteArray()) // canonical UTF-8 bytes
    }
    return hex(mac) // 64 lowercase hex chars
}

/** Lowercase hex encoding, two digits per byte. */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * Sockets that reach the helper through the relay: each one connects by TCP to the relay origin's
 * host (port 443 unless the origin names one), asks with `CONNECT <relay key>` to be joined to the
 * helper, proving itself with [relayDeviceProof] of [token] or, for a first pairing, with
 * [pairingCode]. After a `200` the socket is a raw pipe to the helper, so TLS to the helper runs
 * end to end inside it; the address the caller asks for is not used.
 */
class RelaySocketFactory(
    private val relay: RelayEndpoint,
    private val token: String? = null,
    private val pairingCode: String? = null,
) : SocketFactory() {
    override fun createSocket(): Socket = RelaySocket()

    override fun createSocket(host: String?, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address, port)

    private inner class RelaySocket : Socket() {
        override fun connect(endpoint: SocketAddress?, timeout: Int) {
            val proof = token?.let { "X-Device-Proof: ${relayDeviceProof(it)}" }
                ?: "X-Pairing-Code: ${requireNotNull(pairingCode)}"
            val authority = relay.origin.removePrefix("https://")
            val host = authority.substringBefore(':')
            val port = authority.substringAfter(':', "443").toInt()
            super.connect(InetSocketAddress(host, port), timeout)
            // The handshake gets the connect timeout too, so a silent relay cannot hang the caller.
            val previousTimeout = soTimeout
            soTimeout = timeout
            try {
                getOutputStream().apply {
                    write("CONNECT ${relay.key} HTTP/1.1\r\n$proof\r\n\r\n".toByteArray(Charsets.US_ASCII))
                    flush()
                }
                val head = readHead()
                val status = head.substringBefore("\r\n").split(' ').getOrNull(1)
                if (status != "200") throw IOException("Relay refused the tunnel: $status")
            } catch (failure: IOException) {
                close()
                throw failure
            }
            soTimeout = previousTimeout
        }

        /**
         * Reads the relay's reply byte by byte up to and including the blank line, so not one byte
         * of the helper's TLS stream behind it is consumed.
         */
        private fun readHead(): String {
            val input = getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                if (head.length > 8192) throw IOException("Relay reply too long")
                val next = input.read()
                if (next < 0) throw IOException("Relay closed the tunnel")
                head.append(next.toChar())
            }
            return head.toString()
        }
    }
}
