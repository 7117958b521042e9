package dev.ralvilia

import android.content.Intent
import android.net.Uri

import androidx.core.content.IntentCompat

import dev.ralvilia.net.ShareText

/**
 * Reads the shared text and file URIs out of an incoming share `Intent`.
 */
object SharedContent {
    /** The text out of a share `Intent`, or null — delegates the accept/reject decision to [ShareText.accept]. */
    fun text(intent: Intent, hasFiles: Boolean): String? = ShareText.accept(
        intent.action,
        intent.type,
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT),
        hasFiles,
    )

    /**
     * Picks the `content://` URIs a SEND (1) or SEND_MULTIPLE (up to 30) intent carries,
     * keeps only those at most 4096 characters long, and dedupes. `file://`
     * and other schemes are dropped.
     */
    fun fileUris(action: String?, values: List<String>): List<String> {
        // Any other action, including null, yields no URIs; SEND keeps only the first value even
        // if more are given.
        val picked = when (action) {
            Intent.ACTION_SEND -> values.take(1)
            Intent.ACTION_SEND_MULTIPLE -> values.take(30)
            else -> emptyList()
        }
        // The cap applies before filtering, so 30 inputs with rejects yield fewer than 30;
        // distinct keeps first-seen order and the prefix check is case-sensitive.
        return picked
            .filter { it.startsWith("content://") && it.length <= 4_096 }
            .distinct()
    }

    /** Parses the share `Intent`'s stream URIs via [fileUris] and returns parsed `content://` `Uri`s. */
    fun files(intent: Intent): List<Uri> {
        val streams = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(
                IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                )
            )

            // A missing stream list becomes empty rather than null.
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java,
            ).orEmpty()

            else -> emptyList()
        }
        // Going through strings lets the same cap and filter as fileUris apply here.
        return fileUris(intent.action, streams.map(Uri::toString)).map(Uri::parse)
    }
}
