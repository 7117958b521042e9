package dev.ralvilia

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

internal val appContext: Context get() = ApplicationProvider.getApplicationContext()

internal fun text(id: Int) = appContext.getString(id)

/** A bottom-navigation tab by its label. */
internal fun ComposeTestRule.tab(label: Int): SemanticsNodeInteraction =
    onNode(hasText(text(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Starts MainActivity as the launcher (or [intent]) does, past the first-run explainer unless [intro]. */
internal fun launchApp(intent: Intent = Intent(appContext, MainActivity::class.java), intro: Boolean = false): ActivityScenario<MainActivity> {
    if (!intro) AirPadOnboarding(appContext).finish()
    return ActivityScenario.launch(intent)
}

/** The app starts as the launcher starts it: onboarding on a first install, then its tabs. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class])
class AppShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before fun setUp() { ShadowConsumerIrManager.reset(); resetRemoteDatabase() }

    @After fun tearDown() = ShadowConsumerIrManager.reset()

    @Test
    fun firstInstallShowsOnboardingThenTheTabs() {
        ShadowConsumerIrManager.hasEmitter = false
        launchApp(intro = true).use {
            // The explainer is decided off the main thread, so it may take a moment to appear.
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText(text(R.string.airpad_intro_pc), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText(text(R.string.next)).performClick()
            rule.onNodeWithText(text(R.string.airpad_intro_remotes), useUnmergedTree = true).assertExists()
            rule.onNodeWithText(text(R.string.airpad_skip)).performClick()
            rule.tab(R.string.nav_computers).assertIsSelected()
            // Without an IR emitter the Infrared tab is not offered.
            rule.tab(R.string.nav_infrared).assertDoesNotExist()
            listOf(R.string.camera_tab, R.string.scenes, R.string.settings).forEach {
                rule.tab(it).performClick().assertIsSelected()
            }
            // Finishing is remembered: the explainer is not due again.
            assertFalse(AirPadOnboarding(appContext).shouldShow())
        }
    }

    @Test
    fun aRestoredInfraredTabFallsBackToTheFirstTabWithoutAnEmitter() {
        launchApp().use { scenario ->
            rule.tab(R.string.nav_infrared).performClick().assertIsSelected()
            ShadowConsumerIrManager.hasEmitter = false
            scenario.recreate()
            rule.tab(R.string.nav_infrared).assertDoesNotExist()
            rule.tab(R.string.nav_computers).assertIsSelected()
        }
    }
}
