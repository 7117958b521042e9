package dev.ralvilia

import android.content.Intent

import dev.ralvilia.net.Frame
import dev.ralvilia.net.ShareText

import kotlinx.serialization.json.JsonPrimitive

/**
 * Decides how an accepted share lands: either a link for the desktop to open, or its text
 * sent to the desktop's clipboard.
 */
object SharedDelivery {
    /**
     * Sends an accepted share while online: as a `link.open` frame when [open] and the text is a
     * web URL, otherwise as clipboard text. Returns what [deliver] returns, or false if nothing was sent.
     */
    fun send(value: String, open: Boolean, online: Boolean, deliver: (Frame) -> Boolean): Boolean {
        // Offline returns false before any check runs.
        if (!online) return false
        // Only a rejection matters; the value is rechecked as plain-text SEND with no files.
        ShareText.accept(
            Intent.ACTION_SEND,
            "text/plain",
            value,
            false,
        ) ?: return false
        return if (open) {
            // With open set, a non-web value is not sent as clipboard text; nothing is sent.
            val url = ShareText.webUrl(value) ?: return false
            deliver(Frame.of("link.open", "url" to JsonPrimitive(url)))
        } else {
            deliver(DesktopCommands.clipboard("text", value))
        }
    }
}
