package dev.ralvilia

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.PairingCard
import dev.ralvilia.net.SavedAuth
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking

/**
 * The computer helper stand-in as the computer-files tests see it (`stubs/netns.sh up`): its pairing
 * card, its data folder (DATA/files served, DATA/offers offered, DATA/uploads received) and its
 * action log; plus desktop models paired with it the way the Computer tab pairs.
 */
internal class ComputerFilesFixture(
    private val compose: AndroidComposeTestRule<ActivityScenarioRule<FragmentActivity>, FragmentActivity>,
) {
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "src/main/AndroidManifest.xml").isFile }
    val data = File(root, "stubs/run/helper")
    private val actions = File(data, "actions.log")
    private val stores = mutableListOf<ViewModelStore>()
    private val mark = if (actions.exists()) actions.length() else 0L
    private val activity get() = compose.activity

    init {
        SoftwareKeystore.install()
    }

    /** A desktop model online with the stand-in, and the credentials the pairing saved. */
    fun paired(): Pair<DesktopViewModel, SavedAuth> {
        val store = ViewModelStore().also(stores::add)
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = DesktopViewModel(activity) as T
        }
        val model = ViewModelProvider(store, factory)[DesktopViewModel::class.java]
        model.pair(PairingCard.parse(File(data, "pairing.json").readText().trim()).getOrThrow())
        compose.waitUntil(20_000) { model.connection.value is ConnectionState.Online }
        return model to requireNotNull(runBlocking { model.currentAuth() })
    }

    /** Shows [content] with the risk gate the app root provides, nothing protected. */
    fun show(content: @Composable () -> Unit) = compose.setContent {
        val scope = rememberCoroutineScope()
        val gate = remember { RiskGate(activity, scope) { emptySet() } }
        CompositionLocalProvider(LocalRiskGate provides gate) { RalviLiaTheme { content() } }
    }

    /** A file of the app's scan cache shared as a content URI, as the document picker hands one over. */
    fun shared(name: String, bytes: ByteArray): Uri {
        val file = File(activity.cacheDir, "document-scans/$name").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.scan", file)
    }

    fun file(uri: Uri): File = File(activity.cacheDir, "document-scans/${uri.lastPathSegment}")

    /** Answers the next document picker the app opened with [uri]. */
    fun pick(uri: Uri) {
        compose.waitUntil(5_000) { org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
        org.robolectric.Shadows.shadowOf(activity)
            .receiveResult(started.intent, FragmentActivity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits for the stand-in to log an action of [type] whose detail contains [part]. */
    fun awaitAction(type: String, part: String = "") = compose.waitUntil(15_000) {
        actions.exists() && actions.readText().substring(mark.toInt()).lines().any { " $type " in it && part in it }
    }

    fun close() = stores.forEach(ViewModelStore::clear)

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
