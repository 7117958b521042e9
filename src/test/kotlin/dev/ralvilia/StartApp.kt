/*
 * Launches MainActivity in a Robolectric test with an intent chosen from a system property, then
 * reports what rendered. The intent is built first. The activity is then launched and left to
 * settle through the compose rule. Next, the semantics tree is walked for every text, and the
 * decor view is drawn into a PNG. Native graphics mode is what makes that drawing produce real
 * pixels.
 */
package dev.ralvilia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's launcher (README): Android's part and no more. It starts MainActivity
 * under Robolectric with the intent named by -Dstart.intent (none, `share:<text>` or `quick`),
 * prints the texts on screen and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule, because ActivityScenario launches the activity below; the rule only supplies
     * waitForIdle and the semantics tree.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        // A missing property becomes "", which falls through to the launcher intent.
        val asked = System.getProperty("start.intent").orEmpty()
        when {
            // Example: -Dstart.intent=share:hello gives ACTION_SEND, type text/plain, EXTRA_TEXT
            // "hello". The prefix is checked before "quick".
            asked.startsWith("share:") -> intent.setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, asked.removePrefix("share:"))
            asked == "quick" -> intent.setAction(OPEN_QUICK)
            else -> intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // use closes the scenario at the end, which takes the activity down.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            val texts = mutableListOf<String>()
            // Depth-first, with parents before children; a node may carry several texts, and each
            // becomes its own line.
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            // The unmerged tree keeps each text on its own node instead of folding children into a
            // merged parent.
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("On screen:\n" + texts.joinToString("\n") { "  $it" })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // coerceAtLeast(1) because createBitmap rejects a zero width or height, which an
                // unmeasured view would have.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Relative to the test run's working directory, made absolute so the printed path
                // can be opened as is.
                val file = File("target/screenshots/start.png").absoluteFile
                // The result of mkdirs is not checked; if the directory cannot be made,
                // outputStream throws.
                file.parentFile.mkdirs()
                // The quality of 100 has no effect for PNG, which is lossless.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
    }
}
