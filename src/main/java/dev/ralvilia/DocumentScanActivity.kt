/*
 * Hosts a Compose editor that gathers images from the document picker, the camera or an intent
 * extra, lets the user choose paper, color and compaction, writes every page into one PDF the user
 * picks, and can share that PDF. The page list, the pending camera target and the options survive
 * recreation through rememberSaveable, while the busy flag starts over. Camera targets and
 * imported pages under this activity's own authority are deleted through discardCapture when the
 * composition is disposed. Export runs on the IO dispatcher in exportPdf and reports back through
 * callbacks that set notice, exported and busy.
 */
package dev.ralvilia

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Intent extra key for a list of image URIs; the editor keeps only content URIs under this
 * activity's authority, capped at MAX_SCAN_PAGES.
 */
const val SCAN_IMPORTED_IMAGES = "dev.ralvilia.scan.IMPORTED_IMAGES"

class DocumentScanActivity : ComponentActivity() {
    /**
     * Derived from the package name; this authority decides which URIs the activity may delete.
     */
    internal val authority: String
        get() = "$packageName.scan"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RalviLiaTheme { ScanEditor() }
        }
    }

    /**
     * All editor state lives in this composable, and the local functions and launchers below close
     * over it.
     */
    @Composable
    private fun ScanEditor() {
        // Pages are saved as flat (uri, rotation) pairs.
        val pagesSaver = listSaver<List<ScanPage>, String>(
            save = { list ->
                list.flatMap { page -> listOf(page.uri.toString(), page.rotation.toString()) }
            },
            restore = { values ->
                values.chunked(2).map { ScanPage(Uri.parse(it[0]), it[1].toInt()) }
            },
        )
        // The initializer reads the intent only on first composition; after recreation the saver
        // restores the list, storing two pages as four strings (uri, rotation, uri, rotation) and
        // chunking them back in twos.
        val pages = rememberSaveable(stateSaver = pagesSaver) {
            val imported = IntentCompat.getParcelableArrayListExtra(
                intent,
                SCAN_IMPORTED_IMAGES,
                Uri::class.java,
            ).orEmpty()
            mutableStateOf(
                imported.filter { it.scheme == "content" && it.authority == authority }
                    .take(MAX_SCAN_PAGES).map { ScanPage(it) },
            )
        }
        // Holds the camera target as a string while the camera is open, so the result callback
        // still finds it after recreation; the state object itself is handed to ScanEditorCapture.
        val pendingCaptureState = rememberSaveable { mutableStateOf<String?>(null) }
        var pendingCapture by pendingCaptureState
        var paper by rememberSaveable { mutableStateOf(ScanPaper.A4) }
        val colorState = rememberSaveable { mutableStateOf(ScanColor.ORIGINAL) }
        var color by colorState
        var compact by rememberSaveable { mutableStateOf(false) }
        var exported by rememberSaveable { mutableStateOf<String?>(null) }
        val noticeState = rememberSaveable { mutableStateOf<Int?>(null) }
        var notice by noticeState
        // Plain remember, so after recreation busy starts as false again.
        val busyState = remember { mutableStateOf(false) }
        var busy by busyState
        val scope = rememberCoroutineScope()

        // Refreshed on every recomposition, so disposal sees the latest pages plus any pending
        // camera target.
        val owned = rememberUpdatedState(
            pages.value.map { it.uri } + listOfNotNull(pendingCapture?.let(Uri::parse)),
        )
        // Keyed on Unit, so this effect is set up once and its cleanup runs only when the
        // composition leaves.
        DisposableEffect(Unit) {
            onDispose {
                // Only owned content URIs are deleted; picker images from other providers are
                // never touched.
                for (uri in owned.value) {
                    if (uri.scheme == "content" && uri.authority == authority) discardCapture(uri)
                }
            }
        }

        // Appends only content URIs, up to the free slots. With 2 slots left and 3 content URIs,
        // two are added and the page-limit notice shows; non-content URIs are dropped without a
        // notice.
        fun addImages(uris: List<Uri>) {
            val remaining = MAX_SCAN_PAGES - pages.value.size
            val valid = uris.filter { it.scheme == "content" }
            pages.value = pages.value + valid.take(remaining).map(::ScanPage)
            notice = if (valid.size > remaining) R.string.scan_page_limit else null
        }

        val openImages = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            if (uris.isNotEmpty()) addImages(uris)
        }
        // The result arrives asynchronously, so the target URI is read back from saved state, not
        // from a local variable.
        val takePicture = rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { saved ->
            val uri = pendingCapture?.let(Uri::parse)
            // Cleared before branching so capture() accepts a new request whichever way this
            // result goes.
            pendingCapture = null
            // A picture that was not saved leaves an unused target, which is deleted.
            if (uri != null && saved) addImages(listOf(uri))
            else uri?.let(::discardCapture)
        }

        // Refuses while busy, while a capture is already pending or when the page list is full,
        // which prevents two camera launches. Busy is set before the coroutine starts so repeated
        // taps are blocked at once.
        fun capture() {
            if (busy || pendingCapture != null || pages.value.size >= MAX_SCAN_PAGES) return
            busy = true
            scope.launch {
                ScanEditorCapture(takePicture, this@DocumentScanActivity, pendingCaptureState, noticeState, busyState)()
            }
        }

        // After a grant the capture starts straight away; a refusal only shows a notice.
        val cameraPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) capture()
            else notice = R.string.camera_permission
        }
        // A null target means the user cancelled the save dialog, and then nothing happens.
        val createPdf = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/pdf"),
        ) { target ->
            if (target != null && pages.value.isNotEmpty()) {
                // The list and the options are read now, so edits made while the export runs do
                // not change what gets written.
                val snapshot = pages.value
                // Clears any earlier result and message before the new export starts.
                busy = true; exported = null; notice = null
                scope.launch { exportPdf(target, snapshot, paper, color, compact, { exported = it }, { notice = it }, { busy = it }) }
            }
        }

        Scaffold(containerColor = MaterialTheme.colorScheme.background) { inner ->
            LazyColumn(
                Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(20.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    HubBack(R.string.scan_close) { finish() }
                    HubIntro(R.string.scan_title, R.string.scan_intro)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled while busy or once the page list is full, matching the limit
                        // that addImages enforces.
                        Button(
                            onClick = { openImages.launch(arrayOf("image/*")) },
                            enabled = !busy && pages.value.size < MAX_SCAN_PAGES,
                        ) { Text(stringResource(R.string.scan_add)) }
                        // Captures at once when the camera permission is already held; otherwise
                        // it requests the permission, and a grant leads to the same capture()
                        // call.
                        OutlinedButton(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(this@DocumentScanActivity, Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED) {
                                    capture()
                                } else cameraPermission.launch(Manifest.permission.CAMERA)
                            },
                            enabled = !busy && pages.value.size < MAX_SCAN_PAGES,
                        ) { Text(stringResource(R.string.scan_capture)) }
                    }
                }
                // Output options and saving appear only once at least one page exists.
                if (pages.value.isNotEmpty()) {
                    item {
                        HubSection(R.string.scan_output) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                for (value in ScanPaper.entries) {
                                    FilterChip(
                                        selected = paper == value,
                                        onClick = { paper = value },
                                        label = { Text(stringResource(value.label)) },
                                        enabled = !busy,
                                    )
                                }
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                for (value in ScanColor.entries) {
                                    FilterChip(
                                        selected = color == value,
                                        onClick = { color = value },
                                        label = { Text(stringResource(value.label)) },
                                        enabled = !busy,
                                    )
                                }
                            }
                            FilterChip(
                                selected = compact,
                                onClick = { compact = !compact },
                                label = { Text(stringResource(R.string.scan_compact)) },
                                enabled = !busy,
                            )
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The name is only a suggestion passed to the system save dialog.
                                Button(
                                    onClick = { createPdf.launch("AirPad.pdf") },
                                    enabled = !busy,
                                ) { Text(stringResource(R.string.scan_save)) }
                                // Appears only after a successful export, and the intent grants
                                // the receiving app read access to the saved document.
                                exported?.let { uri ->
                                    OutlinedButton(
                                        onClick = {
                                            val share = Intent(Intent.ACTION_SEND)
                                                .setType("application/pdf")
                                                .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            try {
                                                startActivity(Intent.createChooser(share, null))
                                            } catch (_: ActivityNotFoundException) {
                                                notice = R.string.scan_share_failed
                                            }
                                        },
                                        enabled = !busy,
                                    ) { Text(stringResource(R.string.scan_share)) }
                                }
                            }
                        }
                    }
                }
                // One status row serves both the progress bar and the latest message.
                if (busy || notice != null) {
                    item {
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        notice?.let { Text(stringResource(it)) }
                    }
                }
                // Each card receives the shared page, color and busy states, so it can update the
                // list directly.
                itemsIndexed(pages.value) { index, page ->
                    HubSection {
                        ScanPageCard(index, this@DocumentScanActivity, page, colorState, pages, busyState)(this)
                    }
                }
            }
        }
    }

    /**
     * Deletes only URIs under this activity's authority, and runCatching ignores any failure, so
     * discarding an already-removed file does nothing.
     */
    internal fun discardCapture(uri: Uri) {
        if (uri.authority == authority) runCatching { contentResolver.delete(uri, null, null) }
    }

    /**
     * Writes [pages] as one PDF into [target]. On success [onExported] gets the document to share;
     * [onNotice] reports the outcome and [onBusy] is cleared on every path.
     */
    private suspend fun exportPdf(
        target: Uri,
        pages: List<ScanPage>,
        paper: ScanPaper,
        color: ScanColor,
        compact: Boolean,
        onExported: (String) -> Unit,
        onNotice: (Int) -> Unit,
        onBusy: (Boolean) -> Unit,
    ) {
        try {
            // Opening the stream and writing run on the IO dispatcher, and the callbacks below run
            // back on the caller's context.
            withContext(Dispatchers.IO) {
                // "wt" truncates an existing document, so an overwritten PDF holds no old bytes.
                requireNotNull(contentResolver.openOutputStream(target, "wt")).use { output ->
                    writeScanPdf(contentResolver, pages, paper, color, compact, output)
                }
            }
            // Reached only after the stream is closed, so the shared URI refers to a complete
            // write.
            onExported(target.toString())
            onNotice(R.string.scan_saved)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop cleanly instead of reporting it as a
            // failed export.
            throw e
        } catch (_: Exception) {
            // Any other error, including a provider that returns no stream, ends in one generic
            // failure notice.
            onNotice(R.string.scan_export_failed)
        } finally {
            onBusy(false)
        }
    }

    @Composable
    internal fun ScanThumbnail(page: ScanPage, color: ScanColor) {
        // Keyed on the page URI; resetting to null first keeps the previous page's image from
        // showing while the new one loads.
        val bitmap by produceState<Bitmap?>(null, page.uri) {
            value = null
            value = withContext(Dispatchers.IO) {
                loadThumbnail(this@DocumentScanActivity, page)
            }
        }
        bitmap?.let { loaded ->
            val matrix = color.matrix()
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Rotation is applied in the graphics layer, so a rotated page needs no new
                // decoding.
                Image(
                    bitmap = loaded.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(148.dp)
                        .graphicsLayer { rotationZ = page.rotation.toFloat() },
                    colorFilter = matrix?.let {
                        // Converts the platform matrix's array into the Compose ColorMatrix that
                        // the filter expects.
                        ColorFilter.colorMatrix(androidx.compose.ui.graphics.ColorMatrix(it.array))
                    },
                )
            }
        }
    }

    companion object {
        /**
         * Moves one page; `to` indexes the list after removal. Moving index 0 to 2 turns [a, b, c]
         * into [b, c, a].
         */
        fun movePage(pages: MutableState<List<ScanPage>>, from: Int, to: Int) {
            // After removal, to must lie between 0 and the new size; otherwise add throws and
            // pages keeps its old value, because only the copy was changed.
            pages.value = pages.value.toMutableList().apply { add(to, removeAt(from)) }
        }
    }
}

/** A small preview of one page; null when the image cannot be read. */
private fun loadThumbnail(activity: DocumentScanActivity, page: ScanPage): Bitmap? =
    runCatching { decodeScanImage(activity.contentResolver, page.uri, 512) }.getOrNull()
