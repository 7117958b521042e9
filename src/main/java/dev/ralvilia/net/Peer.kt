package dev.ralvilia.net

/** A peer on a private IPv4 address, with its expected fingerprint and an optional relay. */
data class Peer(
    val id: String,
    val host: String,
    val port: Int,
    val fingerprint: String,
    val relay: RelayEndpoint? = null,
) {
    /**
     * Construction throws unless host is private IPv4 and fingerprint is 64 hex digits.
     */
    init {
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(id))
        require(isLocalIpv4(host) && port in 1..65535)
        require(fingerprintPattern.matches(fingerprint))
    }
}
