/*
 * Opens the fullscreen desktop over a paired connection from ComputerFilesFixture and waits for
 * the screen picture. It taps the picture's centre and checks that the fixture saw pointer actions
 * carrying the centre position and the left button. Then it presses Done and checks that the close
 * callback ran.
 */
package dev.ralvilia

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.net.ConnectionState
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The fullscreen desktop view against the helper stand-in, which answers captures with real images. */
@RunWith(AndroidJUnit4::class)
class FullscreenDesktopTest {
    @get:Rule
    val compose = createAndroidComposeRule<FragmentActivity>()
    /**
     * Built on first use inside a test, once the compose rule is running.
     */
    private val fixture by lazy { ComputerFilesFixture(compose) }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun showsTheScreenAndClicksWhereTapped() {
        val (model, _) = fixture.paired()
        // The cast fails the test at once if the paired model is not online.
        val online = model.connection.value as ConnectionState.Online
        var closed = false
        fixture.show { FullscreenDesktop(model, 0, online.computer.capabilities, online.session) { closed = true } }
        val screen = compose.activity.getString(R.string.mode_screen)
        fixture.waitUntil(15_000) { compose.onAllNodesWithContentDescription(screen).fetchSemanticsNodes().isNotEmpty() }
        // A tap in the middle of the picture is a left click in the middle of the monitor.
        compose.onNodeWithContentDescription(screen).performClick()
        fixture.awaitAction("screen.pointer", "\"x\":0.5")
        fixture.awaitAction("screen.pointer", "\"button\":\"left\"")
        compose.onNodeWithText(compose.activity.getString(R.string.screen_done)).performClick()
        // Lets the Done click reach the callback before the flag is read.
        compose.waitForIdle()
        assertTrue(closed)
    }
}
