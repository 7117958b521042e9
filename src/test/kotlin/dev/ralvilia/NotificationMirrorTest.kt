/*
 * Checks the notification mirror end to end. With the computer paired through ComputerFilesFixture
 * and mirroring switched on for one chat package, a notification handed to
 * RemoteNotificationListener reaches the computer as a notif.post action carrying its text. The
 * fixture is closed after each test.
 */
package dev.ralvilia

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** A phone notification reaches the computer when the helper lists "notifications". */
@RunWith(AndroidJUnit4::class)
class NotificationMirrorTest {
    @get:Rule
    val compose = createAndroidComposeRule<FragmentActivity>()
    private val fixture by lazy { ComputerFilesFixture(compose) }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun mirrorsAPostedNotification() {
        fixture.paired()
        val app = compose.activity
        // commit writes before it returns, so the listener sees these settings.
        app.notificationPrefs.edit()
            .putBoolean("enabled", true)
            .putBoolean("full", true)
            .putStringSet("apps", setOf("com.example.chat"))
            .commit()
        val notification = Notification.Builder(app, "messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Lunch")
            .setContentText("At noon?")
            .build()
        // The package and op package both match the one allowed app.
        val posted = StatusBarNotification(
            "com.example.chat", "com.example.chat", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L,
        )
        // The service is created and its callback is called directly, with no real notification
        // system involved.
        Robolectric.buildService(RemoteNotificationListener::class.java).create().get().onNotificationPosted(posted)
        fixture.awaitAction("notif.post", "At noon?")
    }
}
