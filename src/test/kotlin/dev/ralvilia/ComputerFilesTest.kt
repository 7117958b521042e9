package dev.ralvilia

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.net.NetworkChanges
import dev.ralvilia.net.RemoteFile
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.TransferClient
import dev.ralvilia.net.TransferSizeExceeded
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The computer-files jobs (upload, browse and download, offers, the transfer queue) driven through
 * FileTransferPanel against the helper stand-in, then the rules of TransferClient and DownloadQueue
 * against a misbehaving peer on loopback.
 */
@RunWith(AndroidJUnit4::class)
class ComputerFilesTest {
    // Effects run on a queued test dispatcher, so a reply that resumes one on a network thread is
    // handed back to the test thread instead of recomposing the screen on the network thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule(FragmentActivity::class.java, StandardTestDispatcher())
    /**
     * Lazy so the fixture's init, which reads compose.activity, runs only once the rule has
     * started the activity.
     */
    private val fixture by lazy { ComputerFilesFixture(compose) }
    private val activity get() = compose.activity
    /**
     * Every server started by serve, stopped with no grace period in tearDown.
     */
    private val servers = mutableListOf<HttpServer>()
    private val placed = mutableListOf<File>()

    @After
    fun tearDown() {
        fixture.close()
        servers.forEach { it.stop(0) }
        placed.forEach(File::delete)
    }

    @Test
    fun uploadsASharedFile() {
        val (model, auth) = fixture.paired()
        val bytes = Random.nextBytes(300_000)
        val name = "upload-${UUID.randomUUID()}.bin"
        val received = File(fixture.data, "uploads/$name").also(placed::add)
        panel(model, auth, shared = listOf(fixture.shared(name, bytes)))
        // The button's label is formatted with the count of shared files, here 1.
        click(text(R.string.send_shared_files, 1))
        // The upload is done only once the whole 300,000 bytes arrived unchanged.
        fixture.waitUntil(20_000) { received.isFile && received.readBytes().contentEquals(bytes) }
        fixture.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.transfer_complete)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun browsesPreviewsAndDownloadsAFile() {
        val (model, auth) = fixture.paired()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val run = UUID.randomUUID().toString()
        val name = "shot-$run.png"
        File(fixture.data, "files/$name").also(placed::add).writeBytes(png)
        // An empty shared file stands as the save target that the document picker hands back.
        val target = fixture.shared("saved-$name", ByteArray(0))
        panel(model, auth)
        click(text(R.string.list_files))
        click("files")
        // Filtering by the run id leaves only this run's file in the list.
        compose.onNode(hasSetTextAction()).performTextInput(run)
        click(name)
        fixture.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.file_save_as)).fetchSemanticsNodes().isNotEmpty() }
        // The preview counts as shown once a node described by the file's name exists.
        fixture.waitUntil(10_000) {
            runCatching { compose.onNodeWithContentDescription(name).assertExists() }.isSuccess
        }
        click(text(R.string.file_save_as))
        fixture.pick(target)
        // fixture.file maps the picked URI back to its cache file, which must then hold the PNG.
        fixture.waitUntil(20_000) { fixture.file(target).readBytes().contentEquals(png) }
    }

    @Test
    fun discardsAndSavesOffers() {
        val (model, auth) = fixture.paired()
        val junk = "junk-${UUID.randomUUID()}.txt"
        File(fixture.data, "offers/$junk").also(placed::add).writeText("not wanted")
        panel(model, auth, offers = true)
        fixture.waitUntil(15_000) { compose.onAllNodesWithText(junk).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.discard_offer))
        fixture.awaitAction("offer.discard", junk)
        fixture.waitUntil(15_000) { compose.onAllNodesWithText(junk).fetchSemanticsNodes().isEmpty() }

        val bytes = Random.nextBytes(50_000)
        val keep = "offer-${UUID.randomUUID()}.bin"
        File(fixture.data, "offers/$keep").writeBytes(bytes)
        // tearDown deletes the files/ path for this offer, not the offers/ one.
        placed += File(fixture.data, "files/$keep")
        val target = fixture.shared("accepted-$keep", ByteArray(0))
        fixture.waitUntil(15_000) { compose.onAllNodesWithText(keep).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.save))
        fixture.pick(target)
        fixture.awaitAction("offer.accept", keep)
        fixture.waitUntil(20_000) { fixture.file(target).readBytes().contentEquals(bytes) }
    }

    @Test
    fun importsTheComputersImagesIntoTheScanner() {
        val (model, auth) = fixture.paired()
        val run = UUID.randomUUID().toString()
        // Two JPEGs of swapped size, named scan-run-0.jpg and scan-run-1.jpg.
        val images = listOf(200 to 100, 100 to 200).mapIndexed { index, (width, height) ->
            val bytes = ByteArrayOutputStream().also {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            File(fixture.data, "files/scan-$run-$index.jpg").also(placed::add).writeBytes(bytes)
            "scan-$run-$index.jpg" to bytes
        }
        panel(model, auth)
        click(text(R.string.scan_from_pc))
        click("files")
        compose.onNode(hasSetTextAction()).performTextInput(run)
        images.forEach { (name, _) -> click(name) }
        // Both images selected, so the import button's count is 2.
        click(text(R.string.scan_import_selected, 2))
        fixture.waitUntil(20_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals(DocumentScanActivity::class.java.name, scanner.component?.className)
        // The scanner gets the imported pages as a list of URIs; the check reads each one back and
        // compares bytes in order.
        val pages = IntentCompat.getParcelableArrayListExtra(scanner, SCAN_IMPORTED_IMAGES, Uri::class.java)!!
        assertEquals(images.map { it.second.toList() }, pages.map { activity.contentResolver.openInputStream(it)!!.readBytes().toList() })
    }

    @Test
    fun restoresTheQueueThenResumesDiscardsAndClears() {
        val (model, auth) = fixture.paired()
        val bytes = Random.nextBytes(200_000)
        val name = "queued-${UUID.randomUUID()}.bin"
        File(fixture.data, "files/$name").also(placed::add).writeBytes(bytes)
        val remote = RemoteFile(ComputerFilesFixture.sha256(bytes), name, bytes.size.toLong())
        // What an earlier run left behind: three paused downloads with part of the file, and a
        // record whose name is no download id.
        val folder = File(activity.noBackupFilesDir, "downloads")
        val queue = DownloadQueue(folder)
        val resumed = QueuedDownload(UUID.randomUUID().toString(), remote, auth.peer.id, target = fixture.shared("resumed-$name", ByteArray(0)))
        val dropped = QueuedDownload(UUID.randomUUID().toString(), remote, auth.peer.id, target = fixture.shared("dropped-$name", ByteArray(0)))
        val paused = QueuedDownload(UUID.randomUUID().toString(), remote, auth.peer.id, target = fixture.shared("paused-$name", ByteArray(0)))
        // Resumed holds 80,000 of the 200,000 bytes, dropped 10 and paused none; their records get
        // modification times of 1,000,000, 2,000,000 and 3,000,000 ms in that order.
        listOf(resumed to 80_000, dropped to 10, paused to 0).forEachIndexed { order, (download, held) ->
            queue.save(download)
            queue.partial(download.id).writeBytes(bytes.copyOf(held))
            File(folder, "${download.id}.json").setLastModified(1_000_000L * (order + 1))
        }
        // This record is not named as a download id, so only three paused rows are expected.
        File(folder, "not-a-download.json").writeText("{}")
        lateinit var transfers: FileTransferViewModel
        fixture.show {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The view model is captured so the test can call resume and cancel directly.
                TransferQueuePanel(viewModel { FileTransferViewModel(activity, model.networks) { model.fileAuth(it) } }.also { transfers = it })
            }
        }
        fixture.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.transfer_paused)).fetchSemanticsNodes().size == 3 }
        // The second remove button is expected to belong to dropped, as the next wait shows.
        compose.onAllNodesWithText(text(R.string.remove_download))[1].performScrollTo().performClick()
        // Removing a row deletes both its record and its partial file.
        fixture.waitUntil(5_000) { !File(folder, "${dropped.id}.json").exists() && !queue.partial(dropped.id).exists() }
        // Paused while it starts, and another row resumed before the paused worker has unwound.
        compose.runOnUiThread { transfers.resume(paused.id); transfers.cancel(); transfers.resume(resumed.id) }
        fixture.waitUntil(20_000) { compose.onAllNodesWithText(text(R.string.transfer_complete)).fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(bytes, fixture.file(resumed.target!!).readBytes())
        // A finished download leaves no partial file behind.
        assertFalse(queue.partial(resumed.id).exists())
        fixture.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.transfer_paused)).fetchSemanticsNodes().size == 1 }
        click(text(R.string.resume_all))
        // Resume all finishes paused, so two rows are complete.
        fixture.waitUntil(20_000) { compose.onAllNodesWithText(text(R.string.transfer_complete)).fetchSemanticsNodes().size == 2 }
        assertArrayEquals(bytes, fixture.file(paused.target!!).readBytes())
        click(text(R.string.clear_completed))
        // Clearing completed rows deletes their records.
        fixture.waitUntil(5_000) { !File(folder, "${resumed.id}.json").exists() && !File(folder, "${paused.id}.json").exists() }
        fixture.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.transfer_queue)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun downloadResumesOnlyFromTheRangeItAskedFor() = runBlocking<Unit> {
        val bytes = Random.nextBytes(5_000)
        val sum = ComputerFilesFixture.sha256(bytes)
        val remote = RemoteFile(sum, "a.bin", 5_000)
        // Read by the handler on every request, so changing it later changes the next reply.
        var range = "bytes 1000-4999/5000"
        val client = TransferClient(OkHttpClient(), serve { exchange ->
            assertEquals("bytes=1000-", exchange.requestHeaders.getFirst("Range"))
            exchange.responseHeaders.add("Content-Range", range)
            exchange.responseHeaders.add("X-Content-SHA256", sum)
            // 206 with the remaining 4,000 bytes, which is 5,000 minus the 1,000 held.
            exchange.sendResponseHeaders(206, 4_000)
            exchange.responseBody.write(bytes, 1_000, 4_000)
        }, "t")
        val partial = File(activity.cacheDir, "a.part").apply { writeBytes(bytes.copyOf(1_000)) }
        // download returns the digest of the whole file, which matches the known sum.
        assertEquals(sum, client.download(remote, partial) { _, _ -> })
        assertArrayEquals(bytes, partial.readBytes())
        // A range other than the one asked for would splice the file wrongly.
        range = "bytes 0-4999/5000"
        // The partial file goes back to its first 1,000 bytes before the second try.
        partial.writeBytes(bytes.copyOf(1_000))
        assertThrows(IOException::class.java) { runBlocking { client.download(remote, partial) { _, _ -> } } }
    }

    @Test
    fun aChecksumMismatchDeletesTheDownload() = runBlocking<Unit> {
        val bytes = Random.nextBytes(3_000)
        val client = TransferClient(OkHttpClient(), serve { exchange ->
            exchange.responseHeaders.add("X-Content-SHA256", "0".repeat(64))
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }, "t")
        val file = File(activity.cacheDir, "b.part")
        val failure = assertThrows(IOException::class.java) {
            runBlocking { client.download(RemoteFile(ComputerFilesFixture.sha256(bytes), "b.bin", 3_000), file) { _, _ -> } }
        }
        assertEquals("Download checksum mismatch", failure.message)
        // On a mismatch the partial file is removed, not kept.
        assertFalse(file.exists())
    }

    @Test
    fun theUploadLimitHoldsAndDefaultsForOlderHelpers() = runBlocking<Unit> {
        // Read by the handler on each request, so changing it switches the reply.
        var answer = 404
        val client = TransferClient(OkHttpClient(), serve { exchange ->
            val body = """{"max_upload_bytes":0}""".toByteArray()
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(answer, if (answer == 404) -1 else body.size.toLong())
            if (answer != 404) exchange.responseBody.write(body)
        }, "t")
        // With no limit from the helper, the default is 2 shl 30, which is 2,147,483,648 bytes.
        assertEquals(2L shl 30, client.uploadLimit())
        answer = 200
        // A reply of 200 with a max_upload_bytes of 0 is refused with an IOException.
        assertThrows(IOException::class.java) { runBlocking { client.uploadLimit() } }
        // Bytes past the limit never reach the staged copy.
        val model = FileTransferViewModel(activity, NetworkChanges()) { null }
        val staged = ByteArrayOutputStream()
        assertThrows(TransferSizeExceeded::class.java) {
            // Eleven bytes against a limit of 10; the empty output below shows not even the first
            // ten were written.
            runBlocking { model.copyBounded(ByteArray(11).inputStream(), staged, limit = 10) }
        }
        assertEquals(0, staged.size())
    }

    @Test
    fun aTransferWhoseResultIsNullEndsOnAStableRoute() = runBlocking<Unit> {
        // A transfer whose result is null must return null within five seconds, not wait for ever.
        assertNull(withTimeout(5_000) { NetworkChanges().resumeTransfer({}) { null } })
    }

    @Test
    fun downloadIdsMustBeUuids() {
        val folder = File(activity.cacheDir, "queue")
        val remote = RemoteFile("a".repeat(64), "c.bin", 1)
        assertThrows(IllegalArgumentException::class.java) {
            // An id that is not a UUID, here one naming a parent path, is refused before anything
            // is written.
            DownloadQueue(folder).save(QueuedDownload("../c", remote, "peer", target = Uri.parse("content://x/c")))
        }
        val kept = QueuedDownload(UUID.randomUUID().toString(), remote, "peer", target = Uri.parse("content://x/c"))
        DownloadQueue(folder).save(kept)
        // A copy of a valid record under a name that is no UUID.
        File(folder, "c.json").writeText(File(folder, "${kept.id}.json").readText())
        // A record under another name is never read back, so no path can be slipped in through it.
        assertEquals(listOf(kept), DownloadQueue(folder).load())
    }

    /**
     * The panel sits in a scrolling column, so performScrollTo can bring its rows into view.
     */
    private fun panel(model: DesktopViewModel, auth: SavedAuth, shared: List<Uri> = emptyList(), offers: Boolean = false) =
        fixture.show {
            val actions = rememberComputerFileActions(model)
            Column(Modifier.verticalScroll(rememberScrollState())) {
                FileTransferPanel(model, actions, auth.peer.id, shared, true, true, offers) {}
            }
        }

    /**
     * Port 0 makes the server pick a free port, and backlog 0 leaves the queue length to the
     * system default.
     */
    private fun serve(handler: (HttpExchange) -> Unit): HttpUrl {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            try {
                handler(exchange)
            } finally {
                // Closed even when the handler throws, so the client gets the reply's end and is
                // not left waiting.
                exchange.close()
            }
        }
        server.start()
        servers += server
        // The URL names the port the server actually bound.
        return "http://127.0.0.1:${server.address.port}/".toHttpUrl()
    }

    /**
     * Formats the string resource with args in the activity's locale.
     */
    private fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private fun click(label: String) {
        // A folder list loads once the session is online and the helper's reply has come back.
        fixture.waitUntil(30_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        // Rows of the file dialog do not scroll with the page.
        compose.onAllNodesWithText(label)[0].apply { runCatching { performScrollTo() } }.performClick()
    }
}
