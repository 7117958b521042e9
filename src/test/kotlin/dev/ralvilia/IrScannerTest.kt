/*
 * Drives ScanActivity under Robolectric by handing its analyze method grayscale frames that ZXing
 * renders from real codes. The result is read back through RemoteScanContract, as a calling screen
 * would read it. The helpers form a chain: frame renders text to luma bytes, scanner starts the
 * activity with the contract's intent for a mode, and answer parses the result the activity
 * finished with. The tests cover assembling a multi-frame profile, the difference between QR-only
 * and barcode modes, and the camera path once permission is granted.
 */
package dev.ralvilia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.ProfileQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The scanner activity, fed at its analyzer the way CameraX would feed it, with frames drawn from
 * real QR codes and barcodes.
 */
@RunWith(AndroidJUnit4::class)
class IrScannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Renders the text into a 400-wide bit matrix; the height argument lets one-dimensional
     * barcodes be drawn shorter.
     */
    private fun frame(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, height: Int = 400): LumaFrame {
        val matrix = MultiFormatWriter().encode(text, format, 400, height)
        // The luma buffer is row-major: index i is column i % width and row i / width. Set modules
        // become 0 (black) and the rest -1, which is 0xFF as an unsigned byte (white).
        val bytes = ByteArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) 0 else -1
        }
        return LumaFrame(bytes, matrix.width, matrix.height)
    }

    private fun scanner(mode: ScanMode): ScanActivity =
        Robolectric.buildActivity(ScanActivity::class.java, RemoteScanContract().createIntent(context, mode)).setup().get()

    /**
     * Reads the result code and intent the activity set, and decodes them the way the launching
     * screen would.
     */
    private fun ScanActivity.answer(): String? = shadowOf(this).let { RemoteScanContract().parseResult(it.resultCode, it.resultIntent) }

    @Test
    fun profileModeAssemblesAnimatedFrames() {
        val profile = ProfileCodec.decode(context.assets.open("profiles/unionaire_artify.json").reader().readText()).getOrThrow()
        // Even 300-character chunks split this bundled profile into several frames.
        val frames = ProfileQr.frames(profile, chunkSize = 300)
        assertTrue(frames.size > 1)
        val activity = scanner(ScanMode.PROFILE)
        frames.dropLast(1).forEach { activity.analyze(frame(it)) }
        // The activity keeps scanning until the final frame completes the set; only then does it
        // finish with RESULT_OK and the profile JSON.
        assertFalse(activity.isFinishing)
        activity.analyze(frame(frames.last()))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(profile, ProfileCodec.decode(activity.answer()!!).getOrThrow())
    }

    @Test
    fun qrOnlyIgnoresBarcodesThatBarcodeModeReads() {
        // An EAN-13 barcode drawn 120 pixels high.
        val barcode = frame("4006381333931", BarcodeFormat.EAN_13, height = 120)
        val qrOnly = scanner(ScanMode.QR_ONLY)
        qrOnly.analyze(barcode)
        // In QR_ONLY mode a barcode neither finishes the activity nor stops it from reading the
        // next frame.
        assertFalse(qrOnly.isFinishing)
        qrOnly.analyze(frame("pairing text"))
        assertEquals("pairing text", qrOnly.answer())

        val any = scanner(ScanMode.BARCODE)
        any.analyze(barcode)
        assertEquals("4006381333931", any.answer())
    }

    @Test
    fun opensCameraXWhenTheCameraIsAllowed() {
        // Robolectric has no camera: CameraX's provider resolves, has no back camera to bind, and
        // the scanner says the camera is unavailable instead of crashing.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val activity = scanner(ScanMode.QR_ONLY)
        // The test waits for the unavailable message, and the activity must still be open rather
        // than crashed or finished.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(context.getString(R.string.scanner_unavailable)).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(activity.isFinishing)
    }
}
