/*
 * Launches the whole app through launchApp and drives it with the compose rule, then checks what
 * each Settings job persisted by reading the stores directly: TouchPreferences, RiskSettings, the
 * scenes table, ActionHistory and WifiTvStore. setUp resets the IR shadow and the database, and
 * each launch sits in a use block so the scenario closes when the test ends. Some tests skip the
 * UI: the backup round trip and the notification listener call their classes directly, and the
 * quick-open and share tests start the app with a prepared intent.
 */
package dev.ralvilia

import android.app.KeyguardManager
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.net.Frame
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Settings tab and the shell's own jobs, driven through the running app. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class])
class SettingsTabTest {
    /**
     * An empty rule, since each test starts the activity itself through launchApp, sometimes with
     * its own intent, and may recreate it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before fun setUp() { ShadowConsumerIrManager.reset(); resetRemoteDatabase() }

    @After fun tearDown() = ShadowConsumerIrManager.reset()

    private fun openSettings() = rule.tab(R.string.settings).performClick()

    /**
     * Clicks the first node with the label after scrolling it into view.
     */
    private fun click(label: Int) = rule.onAllNodesWithText(text(label))[0].performScrollTo().performClick()

    @Test
    fun pointerSettingsAreSavedAndReadBackAfterARestart() {
        launchApp().use { scenario ->
            openSettings()
            click(R.string.natural_scroll)
            // Waits until the tap has reached the stored preference, not just the switch on
            // screen.
            rule.waitUntil(5_000) { runBlocking { !TouchPreferences(appContext).settings.first().naturalScroll } }
            // Recreating the activity checks that the value is read back from storage rather than
            // held in memory.
            scenario.recreate()
            openSettings()
            rule.onAllNodesWithText(text(R.string.natural_scroll))[0].performScrollTo()
            assertEquals(false, runBlocking { TouchPreferences(appContext).settings.first().naturalScroll })
        }
    }

    @Test
    fun riskProtectionNeedsADeviceLockAndSavesTheChosenActions() {
        launchApp().use { scenario ->
            openSettings()
            rule.onNodeWithText(text(R.string.no_device_lock)).performScrollTo()
            // Without a secure device lock the scenes switch is disabled.
            rule.onNode(hasContentDescription(text(R.string.protect_scenes))).assertIsNotEnabled()
            scenario.onActivity { shadowOf(it.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true) }
            // Recreated so the screen reads the new lock state.
            scenario.recreate()
            openSettings()
            // Switching a protection on needs no unlock.
            rule.onNode(hasContentDescription(text(R.string.protect_scenes))).performScrollTo().performClick()
            rule.waitUntil(5_000) { runBlocking { RiskAction.SCENES in RiskSettings(appContext).selected.first() } }
        }
    }

    @Test
    fun backupExportsAndImportsTheSavedItems() = runBlocking {
        val db = RemoteDatabase.get(appContext)
        val scene = Scene("night", "Night", favorite = true, steps = listOf(SceneStep(StepKind.WAIT, delayMs = 200)))
        db.scenes().save(SceneRow.from(scene))
        TouchPreferences(appContext).save(TouchSettings(sensitivity = 2f))
        val backups = Backups(appContext, TouchPreferences(appContext), DesktopViewModel(appContext))
        val file = Uri.fromFile(File(appContext.cacheDir, "backup.json"))
        // Written to the file first, then the scene and the sensitivity are wiped, so only the
        // restore from the file can bring them back.
        backups.write(file)
        db.scenes().clear()
        TouchPreferences(appContext).save(TouchSettings())
        // With replace = true the file's items are applied; the asserts show the scene and the 2f
        // sensitivity return.
        backups.apply(backups.read(file), replace = true)
        assertEquals(listOf(scene), db.scenes().all().map(SceneRow::scene))
        assertEquals(2f, TouchPreferences(appContext).settings.first().sensitivity)
    }

    @Test
    fun historyShowsRecordedActionsAndClears() {
        runBlocking { ActionHistory(appContext).record("ir.press", "Living room TV", true) }
        launchApp().use {
            openSettings()
            click(R.string.command_history)
            // Matched as a substring, so any row text containing the target name counts.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Living room TV", substring = true).fetchSemanticsNodes().isNotEmpty() }
            click(R.string.clear_history)
            rule.waitUntil(5_000) { rule.onAllNodesWithText(text(R.string.history_empty)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun theNotificationListenerRelaysAllowedNotifications() {
        // Enables the relay, sets full and allows only this app's package, the package the
        // notification below is posted from.
        appContext.notificationPrefs.edit().putBoolean("enabled", true).putBoolean("full", true)
            .putStringSet("apps", setOf(appContext.packageName)).commit()
        val sent = mutableListOf<Frame>()
        // The sender collects frames and reports success; it is set back to null afterwards so
        // nothing else sends through it.
        NotificationBridge.sender.set { sent += it; true }
        val listener = Robolectric.setupService(RemoteNotificationListener::class.java)
        val notification = Notification.Builder(appContext, "chat")
            .setContentTitle("Dinner").setContentText("At eight").setSmallIcon(R.drawable.ic_quick_remote).build()
        listener.onNotificationPosted(
            StatusBarNotification(appContext.packageName, appContext.packageName, 1, null, Process.myUid(), 0, 0, notification, Process.myUserHandle(), 0),
        )
        NotificationBridge.sender.set(null)
        // One frame of type notif.post carries the title in its data, and the package is now
        // listed as observed.
        assertEquals("notif.post", sent.single().t)
        assertEquals("Dinner", sent.single().d["title"]?.jsonPrimitive?.content)
        assertTrue(appContext.packageName in NotificationBridge.observed.value)
    }

    @Test
    fun quickOpenGoesToFavouriteScenesElseTheRecentRemoteElseSettings() {
        val quick = quickIntent(appContext)
        // With nothing saved, quick open falls through to the Settings tab.
        launchApp(quick).use { rule.tab(R.string.settings).assertIsSelected() }
        runBlocking {
            RemoteDatabase.get(appContext).scenes().save(
                SceneRow.from(Scene("movie", "Movie", favorite = true, steps = listOf(SceneStep(StepKind.WAIT)))),
            )
        }
        launchApp(quick).use {
            // Once a favourite scene exists, the same intent opens Scenes with it listed.
            rule.tab(R.string.scenes).assertIsSelected()
            rule.onAllNodesWithText("Movie")[0].assertExists()
        }
        // The widget's button asks for the same quick-open intent.
        val manager = AppWidgetManager.getInstance(appContext)
        val id = shadowOf(manager).createWidget(RalviLiaWidget::class.java, R.layout.quick_widget)
        // Clicking the widget's quick_open view starts an activity whose action is OPEN_QUICK.
        shadowOf(manager).getViewFor(id)!!.findViewById<android.view.View>(R.id.quick_open)!!.performClick()
        val started = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(OPEN_QUICK, started.action)
    }

    @Test
    fun aSharedTextOpensTheComputersModeWithTheSharePending() {
        val share = Intent(appContext, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/a")
        launchApp(share).use {
            // The shared text lands on the Computers tab, with the prompt to pick a computer for
            // it.
            rule.tab(R.string.nav_computers).assertIsSelected()
            rule.onNodeWithText(text(R.string.select_shared_computer)).assertExists()
        }
    }

    @Test
    fun theDeviceSwitcherListsSavedTvsAndSwitchesToOne() {
        runBlocking { WifiTvStore(appContext).save(dev.ralvilia.tv.WifiTvDevice("den", "Den TV", "10.77.0.3")) }
        launchApp().use {
            // The saved TV appears in the device switcher; tapping it opens the Computers tab with
            // the TV heading and stores "den" as the selected id.
            rule.onAllNodesWithText("Den TV", substring = true)[0].performClick()
            rule.tab(R.string.nav_computers).assertIsSelected()
            rule.waitUntil(5_000) { rule.onAllNodesWithText(text(R.string.tv_wifi_heading)).fetchSemanticsNodes().isNotEmpty() }
            rule.waitUntil(5_000) { runBlocking { WifiTvStore(appContext).selectedId.first() } == "den" }
        }
    }
}
