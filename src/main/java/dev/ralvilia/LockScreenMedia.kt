/*
 * Shows a button that pins or unpins an ongoing notification, visible on the lock screen, whose
 * action buttons send media commands for one peer to LockMediaReceiver. The pinned peer and mode
 * live in a private preferences file, and the button counts as pinned only while both that record
 * and the active notification match. Pinning on Android 13 or later first asks for
 * POST_NOTIFICATIONS when it is missing.
 */
package dev.ralvilia

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

private const val CHANNEL = "airpad-lock-controls"
private const val NOTICE = 1002
/**
 * Each pair is the command string put in the broadcast extra and the label of its action button,
 * and the list order gives each action its request code.
 */
internal val music = listOf("play_pause" to R.string.play_pause, "next" to R.string.next, "mute" to R.string.mute)
internal val movies = listOf("play_pause" to R.string.play_pause, "back_5" to R.string.movie_back_5, "forward_30" to R.string.movie_forward_30)
/**
 * Holds only the "peer" and "movie" keys, and the whole file is cleared on unpin.
 */
internal fun Context.mediaPin() = getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)

@Composable fun LockMediaPin(peerId: String, movie: Boolean) {
    val context = LocalContext.current; val resources = LocalResources.current
    // Without a NotificationManager the composable returns early and draws no button.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return; val prefs = context.mediaPin()
    // Pinned only if the stored target matches and the notification is still showing.
    val pinned = remember(peerId, movie) { mutableStateOf(
        prefs.getString("peer", null) == peerId && prefs.getBoolean("movie", false) == movie &&
            manager.activeNotifications.any { it.id == NOTICE }) }
    fun publish() {
        // Returns without changing anything when the permission is missing, so nothing is stored
        // or shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // The target is saved before notifying, so a later composition for the same peer and mode
        // reads the button as pinned.
        prefs.edit { putString("peer", peerId); putBoolean("movie", movie) }
        manager.createNotificationChannel(NotificationChannel(CHANNEL,
            resources.getString(R.string.lock_media_title), NotificationManager.IMPORTANCE_LOW).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
        val builder = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_quick_remote)
            .setContentTitle(resources.getString(if (movie) R.string.mode_movies else R.string.media_controls))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(true)
        (if (movie) movies else music).forEachIndexed { index, (command, label) ->
            val intent = Intent(context, LockMediaReceiver::class.java).putExtra("peer", peerId)
                .putExtra("movie", movie).putExtra("command", command)
            // The request code is the action index, so play_pause gets 0, next gets 1 and mute
            // gets 2. Intents that differ only in extras would otherwise share one PendingIntent,
            // and FLAG_UPDATE_CURRENT would give every button the last command.
            builder.addAction(0, resources.getString(label), PendingIntent.getBroadcast(context, index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // Reusing the id NOTICE replaces any earlier pinned notification, so at most one is shown.
        manager.notify(NOTICE, builder.build()); pinned.value = true
    }
    // A denied request leaves the button unpinned, with no retry.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) publish() }
    TextButton(onClick = { if (pinned.value) {
        // The stored target is cleared along with the notification, so no stale peer can later
        // read as pinned.
        prefs.edit { clear() }; manager.cancel(NOTICE); pinned.value = false
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else publish() }) { Text(stringResource(if (pinned.value) R.string.unpin_lock_media
        else R.string.pin_lock_media)) }
}
