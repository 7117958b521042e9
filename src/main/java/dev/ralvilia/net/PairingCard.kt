/*
 * Decodes a JSON pairing card of at most 512 characters inside runCatching, so any failed check
 * becomes a failed Result, then builds a Peer from it.
 */
package dev.ralvilia.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PairingCard(
    val v: Int,
    val host: String,
    val port: Int,
    val fingerprint: String,
    val code: String,
    val relay_origin: String? = null,
    val relay_key: String? = null,
) {
    override fun toString() = "PairingCard(redacted)"

    fun peer(): Peer {
        require((relay_origin == null) == (relay_key == null))
        return Peer(
            host.replace('.', '-') + "-" + port,
            host,
            port,
            fingerprint.lowercase(),
            relay_origin?.let { RelayEndpoint(it, requireNotNull(relay_key)) },
        )
    }

    companion object {
        fun parse(text: String): Result<PairingCard> = runCatching {
            require(text.length <= 512)
            Json.decodeFromString<PairingCard>(text).also {
                require(it.v == 1 && codePattern.matches(it.code))
                // The Peer is built here only for its checks; a bad host, port, fingerprint or
                // relay pairing throws.
                it.peer()
            }
        }
    }
}
