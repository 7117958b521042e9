/*
 * Runs a camera scanner that previews the back camera, turns each analysis frame into a packed,
 * upright luminance buffer, decodes it through ScanProcessor, and returns the first decoded text
 * to the caller as the "value" extra with RESULT_OK. The "mode" extra picks the behaviour:
 * "BARCODE" clears qrOnly, and "PROFILE" routes each decoded text through a ProfileQr.Assembler,
 * showing frame progress until a complete profile is re-encoded with ProfileCodec and returned.
 * Compose state drives the screen and is written on the main thread, while the atomic finished
 * flag is shared by the analysis thread, complete and onDestroy so only one result is delivered.
 */
package dev.ralvilia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.ProfileQr
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ScanActivity : ComponentActivity() {
    /**
     * One thread runs the analyzer, so frames are analyzed one at a time and the assembler is
     * offered texts in frame order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set once a result is claimed or the activity is destroyed; analyze stops on it and complete
     * claims it with compareAndSet.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Kept so onDestroy can unbind the use cases; stays null if binding never reached the
     * assignment.
     */
    private var provider: ProcessCameraProvider? = null
    private var authorized by mutableStateOf(false)
    private var unavailable by mutableStateOf(false)
    private var assembler: ProfileQr.Assembler? = null
    /**
     * Received and total counts from the latest Pending result; null until the first profile frame
     * is accepted.
     */
    private var profileProgress: Pair<Int, Int>? by mutableStateOf(null)
    private var invalidProfile by mutableStateOf(false)
    private lateinit var processor: ScanProcessor

    /**
     * A denial sets unavailable, which hides the preview and shows the error text instead.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        authorized = it
        unavailable = !it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val symbolMode = intent.getStringExtra("mode")
        // qrOnly is true for every mode except "BARCODE", including a missing extra.
        val qrOnly = symbolMode != "BARCODE"
        // Without an assembler, analyze returns the first decoded text directly.
        if (symbolMode == "PROFILE") assembler = ProfileQr.Assembler()
        processor = ScanProcessor(ZxingDecoder(), qrOnly)
        authorized = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!authorized) permission.launch(Manifest.permission.CAMERA)
        setContent {
            RalviLiaTheme {
                Scaffold { padding ->
                    Column(
                        Modifier.padding(padding).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(stringResource(R.string.scanner_title), style = MaterialTheme.typography.titleLarge)
                        if (unavailable) {
                            Text(
                                stringResource(R.string.scanner_unavailable),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        profileProgress?.let { (received, total) ->
                            Text(stringResource(R.string.profile_frames_received, received, total))
                        }
                        if (invalidProfile) {
                            Text(stringResource(R.string.invalid_profile_qr))
                        }
                        // The factory runs when the view first enters composition, so bind starts
                        // only after permission is granted.
                        if (authorized && !unavailable) {
                            AndroidView(
                                factory = { context ->
                                    PreviewView(context).also { bind(it) }
                                },
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                            )
                        }
                        Button({ finish() }) { Text(stringResource(R.string.scanner_cancel)) }
                    }
                }
            }
        }
    }

    private fun bind(view: PreviewView) {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // The provider future can complete after the activity has started closing; binding is
            // skipped then.
            if (isDestroyed || isFinishing) return@addListener
            // Any failure getting the provider or binding marks the camera unavailable, which
            // removes the preview.
            runCatching {
                val cameraProvider = future.get()
                provider = cameraProvider
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(view.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                // decoding works on the newest frame instead of a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(960, 540))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { imageAnalysis ->
                        imageAnalysis.setAnalyzer(executor) { image ->
                            try {
                                analyze(image.luma())
                            } catch (_: RuntimeException) {
                                // A frame that fails to process is skipped.
                            } finally {
                                // Closing in finally releases the frame even when analysis throws;
                                // CameraX delivers no further frames until it is closed.
                                image.close()
                            }
                        }
                    }
                // Tying the use cases to this activity's lifecycle makes CameraX start and stop
                // the camera with it.
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure { unavailable = true }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Decodes one camera frame and delivers its text, or, in PROFILE mode, offers it to the
     * assembler. The analyzer hands every CameraX frame here on the analysis executor.
     */
    internal fun analyze(frame: LumaFrame) {
        if (!finished.get()) {
            // A null result means no symbol was found in this frame, which is then dropped.
            processor.process(frame)?.let { decoded ->
                val collector = assembler
                if (collector == null) complete(decoded)
                else when (val result = collector.offer(decoded)) {
                    is ProfileQr.Scan.Complete ->
                        complete(ProfileCodec.encode(result.profile))
                    is ProfileQr.Scan.Pending ->
                        runOnUiThread {
                            // A valid new frame also clears an earlier invalid message.
                            profileProgress =
                                result.received to result.total
                            invalidProfile = false
                        }
                    ProfileQr.Scan.Invalid -> runOnUiThread {
                        invalidProfile = true
                    }
                }
            }
        }
    }

    private fun complete(value: String) {
        // Frames decoded before the flag was seen return here, so setResult and finish run once.
        if (!finished.compareAndSet(false, true)) return
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("value", value))
            finish()
        }
    }

    override fun onDestroy() {
        // Setting the flag first makes frames still in flight do nothing; shutdown lets a running
        // task finish but accepts no new ones.
        finished.set(true)
        provider?.unbindAll()
        executor.shutdown()
        super.onDestroy()
    }

    private fun ImageProxy.luma(): LumaFrame {
        // The first plane holds the luminance bytes, with rows rowStride apart and pixels
        // pixelStride apart.
        val plane = planes.first()
        val source = plane.buffer
        val packed = ByteArray(width * height)
        // Offsets are taken from the buffer's starting position; for example, width 960 with
        // rowStride 1024 copies 960 bytes per row and skips 64 bytes of padding.
        val original = source.position()
        for (y in 0 until height) {
            if (plane.pixelStride == 1) {
                source.position(original + y * plane.rowStride)
                source.get(packed, y * width, width)
            } else {
                // Pixels spread out by pixelStride are read one by one with absolute gets.
                for (x in 0 until width) packed[y * width + x] = source[original + y * plane.rowStride + x * plane.pixelStride]
            }
        }
        val rotation = imageInfo.rotationDegrees
        if (rotation == 0) return LumaFrame(packed, width, height)
        val rotated = ByteArray(packed.size)
        for (y in 0 until height) for (x in 0 until width) {
            val index = y * width + x
            // Each source pixel is mapped to its place after a clockwise turn; with width 4 and
            // height 2 at 90 degrees, pixel (0,0) lands at index 0*2+1 = 1, the top-right of the
            // 2-wide result. Any other rotation value keeps the layout.
            val target = when (rotation) {
                90 -> x * height + (height - 1 - y)
                180 -> (height - 1 - y) * width + (width - 1 - x)
                270 -> (width - 1 - x) * height + y
                else -> index
            }
            rotated[target] = packed[index]
        }
        // Quarter turns swap the dimensions, so a 960 by 540 frame comes out 540 wide and 960
        // tall.
        return if (rotation == 90 || rotation == 270) LumaFrame(rotated, height, width)
        else LumaFrame(rotated, width, height)
    }
}
