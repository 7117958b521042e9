package dev.ralvilia

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.net.ConnectionState
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The phone camera as the computer's webcam against the helper stand-in. Robolectric has no camera,
 * so each test hands a frame in where CameraX's analyzer would, and PCM where the microphone would.
 */
@RunWith(AndroidJUnit4::class)
class CameraFeedTest {
    // As in ComputerFilesTest: effects resumed on a network or IO thread come back to the test thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule(FragmentActivity::class.java, StandardTestDispatcher())
    /**
     * Lazy because the fixture's init reads compose.activity, which only exists once the rule has
     * started, and that happens after the field initializers run.
     */
    private val fixture by lazy { ComputerFilesFixture(compose) }
    /**
     * SupervisorJob keeps one failing stream from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val camera get() = File(fixture.data, "camera")

    @After
    fun tearDown() {
        // Cancelled first, so streams stop before the fixture clears the models and resets the
        // remote database.
        scope.cancel()
        // Dropped so a later test's AudioRecord does not read this test's ramp.
        ShadowAudioRecord.clearSource()
        fixture.close()
    }

    @Test
    fun theTabStartsCameraXAndReportsThatNoCameraCanBeBound() {
        val (model, _) = fixture.paired()
        // Granted on the shadow application, so the screen's camera permission check passes and
        // the start button reaches CameraX.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // as? yields null for any state other than Online.
        fixture.show { CameraScreen(model, model.connection.collectAsState().value as? ConnectionState.Online) {} }
        compose.onNodeWithText(compose.activity.getString(R.string.camera_start)).performScrollTo().performClick()
        // Robolectric has no camera: CameraX's provider resolves, the bind finds no back camera,
        // and the tab shows its error with the camera off again.
        fixture.waitUntil { compose.onAllNodesWithText(compose.activity.getString(R.string.camera_failed)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(compose.activity.getString(R.string.camera_off)).assertExists()
    }

    @Test
    fun streamsFramesOverTheNetworkAndUsbAndStops() {
        val (_, auth) = fixture.paired()
        val (_, other) = fixture.paired()
        val jpeg = cameraJpeg(Frame(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }), false, 640, 0, false)
        // A conflated channel keeps only the newest frame, so a send replaces a frame the sender
        // has not yet taken.
        val frames = Channel<ByteArray>(Channel.CONFLATED)
        var live = false
        val errors = mutableListOf<Int>()
        val client = CameraFeedClient(auth, viaRelay = false, usb = false)
        // Runs until frames is closed, then returns; the callbacks record the live flag and each
        // error's string resource.
        val feed = scope.launch { sendCameraFrames(frames, client, { live = it }, { errors += it }) }
        frames.trySend(jpeg)
        fixture.waitUntil(10_000) { live && File(camera, "latest.jpg").readBytes().contentEquals(jpeg) }

        // Over USB the phone reaches the helper through the port adb forwards; this test's
        // forwarder stands in for adb.
        val peer = auth.peer
        // Bound to loopback only; use closes the socket after the block, which makes accept throw
        // and ends the forwarding loop.
        ServerSocket(USB_CAMERA_PORT, 8, InetAddress.getLoopbackAddress()).use { adb ->
            thread(isDaemon = true) {
                while (true) {
                    // A failed accept, as after the close, yields null and breaks the loop.
                    val phone = runCatching { adb.accept() }.getOrNull() ?: break
                    val helper = Socket(peer.host, peer.port)
                    // Each direction copies on its own daemon thread.
                    pipe(phone.getInputStream(), helper.getOutputStream())
                    pipe(helper.getInputStream(), phone.getOutputStream())
                }
            }
            // The USB client reaches the helper only through this forwarder, and a 204 shows the
            // frame got there.
            assertEquals(204, runBlocking { CameraFeedClient(auth, viaRelay = false, usb = true).put(jpeg) })
        }

        // While this phone streams, another device is told the camera is busy.
        val busy = Channel<ByteArray>(1).apply {
            trySend(jpeg)
            close()
        }
        runBlocking { sendCameraFrames(busy, CameraFeedClient(other, viaRelay = false, usb = false), {}, { errors += it }) }
        // Only camera_busy is recorded, so the first stream reported no errors either.
        assertEquals(listOf(R.string.camera_busy), errors)

        frames.close()
        runBlocking {
            feed.join()
            client.close()
        }
        fixture.awaitAction("camera.stop")
    }

    @Test
    fun streamsTheMicrophoneUntilStopped() {
        val (_, auth) = fixture.paired()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 100 ms of a quiet ramp, at the pace a microphone delivers it.
                Thread.sleep(100)
                // Each read fills its range with 0 to 49 repeating, counted from the start of the
                // read: byte 57 of a read is 7.
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (i % 50).toByte()
                return sizeInBytes
            }
        })
        val pcm = File(camera, "audio.pcm")
        // The pcm file may hold audio from earlier runs, so new audio is counted from its prior
        // length.
        val before = if (pcm.exists()) pcm.length() else 0L
        val client = CameraFeedClient(auth, viaRelay = false, usb = false)
        runBlocking { client.put(cameraJpeg(Frame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), false, 640, 0, false)) }
        val microphone = scope.launch { streamCameraMicrophone(client) }
        fixture.waitUntil(10_000) { pcm.exists() && pcm.length() >= before + 6_400 }
        runBlocking {
            microphone.cancelAndJoinQuietly()
            client.close()
        }
        fixture.awaitAction("camera.audio")
        // The first 100 bytes written after before come from the first read, so they match the
        // ramp from index 0.
        val sent = pcm.readBytes().copyOfRange(before.toInt(), before.toInt() + 100)
        assertEquals((0 until 100).map { (it % 50).toByte() }, sent.toList())
    }

    /**
     * join does not throw for the cancelled job itself, so stopping the microphone raises nothing
     * here.
     */
    private suspend fun kotlinx.coroutines.Job.cancelAndJoinQuietly() {
        cancel()
        join()
    }

    /**
     * The destination is closed once the source ends or fails, so the far side sees end of stream;
     * errors from closed sockets are ignored.
     */
    private fun pipe(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
        runCatching { from.copyTo(to) }
        runCatching { to.close() }
    }

    /** One camera frame as CameraX's analyzer gets it: a bitmap, upright, at the sensor's size. */
    private class Frame(private val bitmap: Bitmap) : ImageProxy {
        /**
         * Starts as the whole bitmap; setCropRect with null goes back to that.
         */
        private var crop = Rect(0, 0, bitmap.width, bitmap.height)

        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, bitmap.width, bitmap.height)
        }
        /**
         * No planes and no Image: this frame gives its pixels only through toBitmap.
         */
        override fun getFormat() = ImageFormat.FLEX_RGBA_8888
        override fun getHeight() = bitmap.height
        override fun getWidth() = bitmap.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage(): Image? = null

        // cameraJpeg recycles what it is given, as it does with CameraX's own bitmaps.
        override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)

        /**
         * A new ImageInfo on each call: no tags, timestamp 0 and rotation 0, so the frame counts
         * as upright.
         */
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }
}
