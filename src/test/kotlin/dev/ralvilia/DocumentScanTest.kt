package dev.ralvilia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The document scanner: imported images and a photo become one PDF in the chosen paper and colour,
 * which can then be shared; and the page sizes ScanPdf gives each picture.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [DocumentScanTest.PagesOnlyPdf::class])
class DocumentScanTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        ComputerFilesFixture.forgetFileProviderRoots()
        // Robolectric's image decoder reads pictures from streams only; a provider file of no known
        // type is read as a stream, as the platform does for files it cannot open as images.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings()
    }

    @Test
    fun turnsImportsAndAPhotoIntoASharedPdf() {
        val images = arrayListOf(image("portrait.jpg", 300, 400), image("landscape.jpg", 400, 300))
        val target = uri("scan.pdf", ByteArray(0))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scenario = ActivityScenario.launch<DocumentScanActivity>(
            Intent(app, DocumentScanActivity::class.java).putParcelableArrayListExtra(SCAN_IMPORTED_IMAGES, images),
        )
        awaitText(app.getString(R.string.scan_page, 2))
        // The camera app writes its picture into the file the scanner offered it.
        click(R.string.scan_capture)
        answer(scenario) { request ->
            val output = requireNotNull(IntentCompat.getParcelableExtra(request, MediaStore.EXTRA_OUTPUT, Uri::class.java))
            app.contentResolver.openOutputStream(output)!!.use { it.write(picture(250, 500, Bitmap.CompressFormat.JPEG)) }
            Intent()
        }
        awaitText(app.getString(R.string.scan_page, 3))
        click(R.string.scan_letter)
        click(R.string.scan_grayscale)
        // Turning the portrait first page gives it a landscape page; its buttons are the highest of
        // the pages' shown (the list also holds rows it has not placed, with empty bounds).
        val rotateLabel = app.getString(R.string.scan_rotate)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(rotateLabel))
        val rotate = compose.onAllNodesWithContentDescription(rotateLabel)
        val first = rotate.fetchSemanticsNodes().withIndex()
            .filter { !it.value.boundsInRoot.isEmpty }.minBy { it.value.boundsInRoot.top }.index
        rotate[first].performClick()
        click(R.string.scan_save)
        answer(scenario) { Intent().setData(target) }
        awaitText(app.getString(R.string.scan_saved))
        assertEquals(
            listOf("792x612", "792x612", "612x792"),
            String(file(target).readBytes()).lines().filter { "MediaBox" in it }.map { box(it) },
        )
        click(R.string.scan_share)
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            val share = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(target, IntentCompat.getParcelableExtra(share, Intent.EXTRA_STREAM, Uri::class.java))
        }
        scenario.close()
    }

    @Test
    fun pagesFollowThePaperAndThePicture() = runBlocking<Unit> {
        val pages = listOf(
            ScanPage(image("tall.jpg", 300, 400)),
            ScanPage(image("wide.jpg", 400, 300)),
            ScanPage(image("turned.jpg", 400, 300), rotation = 90),
        )
        val output = ByteArrayOutputStream()
        writeScanPdf(app.contentResolver, pages, ScanPaper.A4, ScanColor.INK, false, output)
        assertEquals(
            listOf("595x842", "842x595", "595x842"),
            output.toString().lines().filter { "MediaBox" in it }.map { box(it) },
        )
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { writeScanPdf(app.contentResolver, List(33) { pages[0] }, ScanPaper.A4, ScanColor.ORIGINAL, false, output) }
        }
    }

    private fun box(line: String) = line.substringAfter("[0 0 ").substringBefore("]").replace(' ', 'x')

    private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
            .toByteArray()

    private fun image(name: String, width: Int, height: Int) =
        uri(name, picture(width, height, if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG))

    private fun uri(name: String, bytes: ByteArray): Uri {
        val file = File(app.cacheDir, "document-scans/$name").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "${app.packageName}.scan", file)
    }

    private fun file(uri: Uri) = File(app.cacheDir, "document-scans/${uri.lastPathSegment}")

    /** Answers the activity the scanner started for a result, as that app would. */
    private fun answer(scenario: ActivityScenario<DocumentScanActivity>, result: (Intent) -> Intent) {
        var answered = false
        awaitOnMainLooper(compose, 10_000) {
            scenario.onActivity { activity ->
                if (shadowOf(activity).peekNextStartedActivityForResult() == null) return@onActivity
                val started = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result(started.intent))
                answered = true
            }
            answered
        }
    }

    // The editor is a lazy list, so a row off screen is composed only once scrolled to.
    private fun awaitText(text: String) = awaitOnMainLooper(compose, 10_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun click(label: Int) {
        awaitText(app.getString(label))
        compose.onAllNodesWithText(app.getString(label))[0].performClick()
    }

    /**
     * Robolectric has no PDF writer: this shadow draws each page on a bitmap and writes a text
     * document naming each page's box, which is what the tests read. Test code only.
     */
    @Implements(PdfDocument::class)
    class PagesOnlyPdf {
        private val pages = mutableListOf<PdfDocument.PageInfo>()

        @Implementation
        protected fun __constructor__() = Unit

        @Implementation
        protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            pages += info
            val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
            return PdfDocument.Page::class.java
                .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }
                .newInstance(canvas, info)
        }

        @Implementation
        protected fun finishPage(page: PdfDocument.Page) = Unit

        @Implementation
        protected fun writeTo(out: OutputStream) {
            val boxes = pages.joinToString("") { "<< /Type /Page /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>\n" }
            out.write("%PDF-1.4\n$boxes%%EOF\n".toByteArray())
        }

        @Implementation
        protected fun close() = Unit
    }
}
