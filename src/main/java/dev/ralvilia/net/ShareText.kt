package dev.ralvilia.net

import android.content.Intent
import java.net.URI

/**
 * What "Share with Remote Hub" accepts. A share intent carrying any files is
 * rejected whole.
 */
object ShareText {
    /** Largest accepted share, in characters and in UTF-8 bytes. */
    const val LIMIT = 1_048_576

    /**
     * The text to type, or null when the intent must be refused.
     */
    fun accept(action: String?, mime: String?, content: CharSequence?, hasFiles: Boolean): String? {
        if (action != Intent.ACTION_SEND || mime != "text/plain") return null
        if (hasFiles || content.isNullOrEmpty()) return null
        val text = content.toString()
        // This cheap length check bounds the cost of the scans below.
        if (text.length > LIMIT) return null
        // Text containing NUL characters is refused.
        if (text.any { it == '\u0000' }) return null
        // Length counts UTF-16 units, and one unit can need three UTF-8 bytes, so bytes are
        // checked too.
        if (text.encodeToByteArray().size > LIMIT) return null
        return text
    }

    /**
     * A share-inbound URL, validated: an `http`/`https` URL with a host,
     * bounded length and no userinfo. Returns the trimmed URL, or null when
     * the intent should be refused.
     */
    fun webUrl(input: String): String? {
        val url = input.trim()
        if (url.length !in 1..2048) return null
        // Whitespace, control characters and `\` are rejected up front, and
        // `URI` validates what's left.
        if (url.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return null
        // A malformed URL makes URI throw, which becomes a refusal.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return when {
            // Scheme match ignores case; a URL with no scheme gives null and is refused.
            uri.scheme?.lowercase() !in setOf("http", "https") -> null
            uri.host == null -> null
            uri.userInfo != null -> null
            else -> url
        }
    }
}
