package dev.ralvilia.net

/**
 * Where an internet relay lives, plus the key that goes with it. Always
 * `https`. [key] is 43 characters of the URL-safe base64 alphabet.
 */
data class RelayEndpoint(val origin: String, val key: String) {
    init {
        // A bare host name with at least one dot: no path, no port, no
        // credentials.
        require(origin.matches(Regex("https://[a-zA-Z0-9.-]{3,150}")) && '.' in origin)
        // 43 unpadded URL-safe base64 characters carry 258 bits, enough for exactly 32 bytes.
        require(key.matches(Regex("[A-Za-z0-9_-]{43}")))
    }

    /** The secrets stay out of logs and crash reports. */
    override fun toString(): String = "RelayEndpoint(redacted)"
}
