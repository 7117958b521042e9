package dev.ralvilia

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dev.ralvilia.data.NotificationMetadata
import dev.ralvilia.data.NotificationMode
import dev.ralvilia.data.NotificationPrivacy
import dev.ralvilia.net.Frame
import kotlinx.serialization.json.JsonPrimitive

/**
 * Relays the phone's notifications to the paired computer as `notif.post` frames, as the
 * notification settings panel allows: only while enabled, only allowed apps, titles and texts only
 * in full-text mode, and no more than [NotificationPrivacy] lets through.
 */
class RemoteNotificationListener : NotificationListenerService() {
    // One filter for the life of the service, so its rate limit spans notifications.
    private val privacy = NotificationPrivacy(System::currentTimeMillis)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val appName = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        // Every posting app becomes a candidate in the panel, whether or not relaying is on.
        NotificationBridge.observed.value = NotificationBridge.observed.value + (sbn.packageName to appName)
        val prefs = notificationPrefs
        if (!prefs.getBoolean("enabled", false)) return
        val notification = sbn.notification
        val payload = privacy.filter(
            NotificationMetadata(
                packageName = sbn.packageName,
                appName = appName,
                ongoing = sbn.isOngoing,
                secret = notification.visibility == Notification.VISIBILITY_SECRET,
            ),
            prefs.getStringSet("apps", emptySet()).orEmpty(),
            if (prefs.getBoolean("full", false)) NotificationMode.FULL_TEXT else NotificationMode.APP_NAME,
        ) {
            val extras = notification.extras
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty() to
                extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        } ?: return
        NotificationBridge.sender.get()?.invoke(
            Frame.of(
                "notif.post",
                "app" to JsonPrimitive(payload.app),
                "title" to JsonPrimitive(payload.title),
                "text" to JsonPrimitive(payload.text),
            ),
        )
    }
}
