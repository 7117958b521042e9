package dev.ralvilia

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app starts as the launcher starts it: onboarding on a first install, then the tabs. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

    @Test
    fun firstInstallShowsOnboardingThenTheTabs() {
        rule.onNodeWithText(text(R.string.airpad_intro_pc)).assertExists()
        rule.onNodeWithText(text(R.string.next)).performClick()
        rule.onNodeWithText(text(R.string.airpad_intro_remotes)).assertExists()
        rule.onNodeWithText(text(R.string.airpad_skip)).performClick()
        rule.onNodeWithText(text(R.string.nav_computers)).assertIsSelected()
        // Without an IR emitter the Infrared tab is not offered.
        rule.onNodeWithText(text(R.string.nav_infrared)).assertDoesNotExist()
        listOf(R.string.camera_tab, R.string.scenes, R.string.settings).forEach {
            rule.onNodeWithText(text(it)).performClick().assertIsSelected()
        }
        // Finishing is remembered: the explainer is not due again.
        assert(!AirPadOnboarding(rule.activity).shouldShow())
    }
}
