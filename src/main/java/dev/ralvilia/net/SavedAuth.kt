package dev.ralvilia.net

/**
 * A peer this phone is paired with, plus the session token it reconnects
 * with. The token stays off logs and crash reports via the explicit
 * [toString] below.
 */
data class SavedAuth(val peer: Peer, val token: String) {
    /**
     * A malformed token fails here with IllegalArgumentException, so every SavedAuth holds a
     * well-formed one.
     */
    init {
        // 43 characters of the URL-safe base64 alphabet, without padding.
        require(token.matches(Regex("[A-Za-z0-9_-]{43}")))
    }

    /** The token stays out of logs and crash reports. */
    override fun toString(): String = "SavedAuth(redacted)"
}
