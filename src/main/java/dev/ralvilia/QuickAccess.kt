/*
 * Chooses the quick screen from three flags and builds the intents that open MainActivity with
 * OPEN_QUICK; quickPending wraps quickIntent, so both carry the same action and flags.
 */
package dev.ralvilia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Picks the quick destination: favorites first, then a recent IR remote, else settings. */
fun quickDestination(hasFavorites: Boolean, hasIr: Boolean, hasRecentRemote: Boolean): QuickDestination = when {
    hasFavorites -> QuickDestination.FAVORITES
    // A recent remote counts only with IR present: hasIr=false and hasRecentRemote=true falls
    // through to SETTINGS.
    hasIr && hasRecentRemote -> QuickDestination.RECENT_IR
    else -> QuickDestination.SETTINGS
}

const val OPEN_QUICK = "dev.ralvilia.OPEN_QUICK"

internal fun quickIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
    .setAction(OPEN_QUICK)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent.
 */
internal fun quickPending(context: Context): PendingIntent = PendingIntent.getActivity(
    context,
    0,
    quickIntent(context),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)
