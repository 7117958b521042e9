package dev.ralvilia

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/**
 * The computer helper stand-in as the computer-files tests see it (`stubs/netns.sh up`): its pairing
 * card, its data folder (DATA/files served, DATA/offers offered, DATA/uploads received) and its
 * action log; plus desktop models paired with it the way the Computer tab pairs.
 */
internal class ComputerFilesFixture(
    private val compose: AndroidComposeTestRule<ActivityScenarioRule<FragmentActivity>, FragmentActivity>,
) {
    val data = File(projectRoot, "stubs/run/helper")
    private val actions = File(data, "actions.log")
    private val stores = mutableListOf<ViewModelStore>()
    private val mark = if (actions.exists()) actions.length() else 0L
    private val activity get() = compose.activity

    init {
        SoftwareKeystore.install()
        forgetFileProviderRoots()
        // Robolectric knows no file type unless told, and the files panels go by the type; nor
        // does it report free space on a folder it has not been told about, which transfers check
        // before they copy.
        listOf("jpg" to "image/jpeg", "png" to "image/png").forEach { (extension, type) ->
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, type)
        }
        ShadowStatFs.registerStats(requireNotNull(activity.cacheDir.parentFile), 1_000_000, 1_000_000, 1_000_000)
    }

    /** A desktop model online with the stand-in, and the credentials the pairing saved. */
    fun paired(): Pair<DesktopViewModel, SavedAuth> {
        val model = newDesktopModel(activity, stores)
        model.pair(PairingCard.parse(File(data, "pairing.json").readText().trim()).getOrThrow())
        waitUntil(20_000) { model.connection.value is ConnectionState.Online }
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
        waitUntil(5_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity)
            .receiveResult(started.intent, FragmentActivity.RESULT_OK, Intent().setData(uri))
    }

    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = awaitOnMainLooper(compose, timeoutMs, condition)

    /** Waits for the stand-in to log an action of [type] whose detail contains [part]. */
    fun awaitAction(type: String, part: String = "") = waitUntil(15_000) {
        actions.exists() && actions.readText().substring(mark.toInt()).lines().any { " $type " in it && part in it }
    }

    fun close() {
        stores.forEach(ViewModelStore::clear)
        resetRemoteDatabase()
    }

    companion object {
        /**
         * FileProvider keeps each authority's roots in a static map, and Robolectric gives every test
         * a new data folder in the same class loader, so the roots of the test before are dropped.
         */
        fun forgetFileProviderRoots() {
            val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            (cache.get(null) as MutableMap<*, *>).clear()
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** The checkout's root; the stand-ins keep their data and logs under stubs/run/ in it. */
internal val projectRoot: File = generateSequence(File("").absoluteFile) { it.parentFile }
    .first { File(it, "src/main/AndroidManifest.xml").isFile }

/** A desktop model in a store of its own, as a screen's viewModel() makes it; [stores] lets the test end it. */
internal fun newDesktopModel(activity: FragmentActivity, stores: MutableList<ViewModelStore>): DesktopViewModel {
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DesktopViewModel(activity) as T
    }
    return ViewModelProvider(ViewModelStore().also(stores::add), factory)[DesktopViewModel::class.java]
}

/**
 * Waits up to [timeoutMs] for [condition], running the main looper and the composition clock
 * meanwhile, both kept near real time: view models resume on the main thread, and the delays and
 * timeouts of view models and composed effects run on those clocks.
 */
internal fun awaitOnMainLooper(compose: ComposeTestRule, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var before = System.currentTimeMillis()
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition still not met after $timeoutMs ms" }
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(now - before, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(now - before)
        before = now
    }
}
