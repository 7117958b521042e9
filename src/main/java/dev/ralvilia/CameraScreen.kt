/*
 * CameraScreen holds the user's camera choices and decides whether to show a connect prompt, an
 * unsupported notice or the live controls; once started, it renders CameraPreview. CameraPreview
 * binds CameraX preview and analysis use cases, turns throttled analysis frames into JPEGs with
 * cameraJpeg, and pushes them through a conflated channel to a coroutine that uploads each one
 * with a CameraFeedClient. Results flow back through callbacks: a 204 reply marks the feed live,
 * and errors switch the camera off. The microphone stream starts only after the upload loop has
 * published its client and the feed is live.
 */
package dev.ralvilia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.SavedAuth
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext

@Composable
fun CameraScreen(model: DesktopViewModel, online: ConnectionState.Online?, onComputers: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var usb by remember { mutableStateOf(false) }
    // Reloaded whenever the USB toggle or peer id changes; it stays null while loading or in
    // network mode, and in USB mode a null value keeps the connect prompt on screen.
    val usbAuth by produceState<SavedAuth?>(null, usb, online?.peer?.id) {
        value = if (usb) model.usbCameraAuth() else null
    }
    // Keyed on the target and, for network mode only, on the session, so switching target or
    // getting a new session resets this to false and the user must press start again.
    var enabled by remember(usb, if (usb) null else online?.session) { mutableStateOf(false) }
    var front by remember { mutableStateOf(false) }
    var hd by remember { mutableStateOf(false) }
    var mirror by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }
    // 0..3: rotate applied on top of the camera sensor rotation.
    var turns by remember { mutableIntStateOf(0) }
    var square by remember { mutableStateOf(false) }
    var mic by remember { mutableStateOf(false) }
    var live by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var torch by remember { mutableStateOf(false) }
    var zoom by remember { mutableFloatStateOf(0f) }
    var micError by remember { mutableStateOf(false) }
    // A denied audio request leaves the mic off and shows the mic error.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        mic = granted
        micError = !granted
    }
    // Reapplied whenever the bound camera, torch or zoom changes; with no camera both calls are
    // skipped, and the torch is only touched when the camera reports a flash unit.
    LaunchedEffect(camera, torch, zoom) {
        camera?.cameraControl?.setLinearZoom(zoom)
        camera?.takeIf { it.cameraInfo.hasFlashUnit() }?.cameraControl?.enableTorch(torch)
    }
    // The camera permission result starts the camera directly on grant, so the user needs no
    // second tap.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        enabled = granted
        error = if (granted) null else R.string.camera_permission
    }

    // Pausing turns both camera and mic off, so coming back to the screen needs a fresh tap on
    // start; the observer is removed when the owner changes or the screen leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                enabled = false
                mic = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    HubPage {
        HubIntro(
            R.string.camera_tab,
            R.string.camera_detail
        )
        OutlinedButton({ context.startActivity(Intent(context, DocumentScanActivity::class.java)) }) {
            Text(stringResource(R.string.scan_title))
        }
        HubSection {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!usb, { usb = false }, label = { Text(stringResource(R.string.camera_wireless)) })
                FilterChip(usb, { usb = true }, label = { Text(stringResource(R.string.camera_usb)) })
            }
            if (usb) {
                Text(stringResource(R.string.camera_usb_help))
            }
        }
        // USB mode waits for USB auth, while network mode waits for an online connection;
        // returning from HubPage skips every section below.
        if (if (usb) usbAuth == null else online == null) {
            HubSection {
                Text(stringResource(R.string.camera_connect))
                Button(onComputers) { Text(stringResource(R.string.computer)) }
            }
            return@HubPage
        }
        // The capability check applies only to network mode; USB mode skips it.
        if (!usb && online?.computer?.capabilities?.contains("camera") != true) {
            HubSection { Text(stringResource(R.string.camera_unsupported)) }
            return@HubPage
        }

        HubSection {
            Text(
                online?.computer?.name ?: stringResource(R.string.camera_usb),
                style = MaterialTheme.typography.titleMedium
            )
            // Live takes precedence over enabled, because live only turns true after the first 204
            // upload reply.
            Text(
                stringResource(
                    when {
                        live -> R.string.camera_live
                        enabled -> R.string.camera_starting
                        else -> R.string.camera_off
                    }
                )
            )
            Button(
                {
                    error = null
                    // Stopping also drops the mic, and starting without permission launches the
                    // request, whose callback sets enabled.
                    when {
                        enabled -> {
                            enabled = false
                            mic = false
                        }
                        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED -> enabled = true
                        else -> permission.launch(Manifest.permission.CAMERA)
                    }
                }
            ) {
                Text(stringResource(if (enabled) R.string.camera_stop else R.string.camera_start))
            }
            error?.let { HubError(it) }
        }
        if (enabled) {
            // Only one of online or usbAuth is non-null here, which is how CameraPreview picks its
            // auth source.
            CameraPreview(
                model = model,
                online = if (usb) null else online,
                usbAuth = if (usb) usbAuth else null,
                front = front,
                hd = hd,
                mirror = mirror,
                turns = turns,
                square = square,
                mic = mic,
                live = live,
                onCamera = { camera = it },
                onLive = { live = it },
                onAudioError = {
                    mic = false
                    micError = true
                },
                onError = {
                    error = it
                    enabled = false
                }
            )
        }
        // Every control below stays visible when the camera is off, so choices are kept ready for
        // the next start.
        HubSection(R.string.camera_controls) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!front, { front = false }, label = { Text(stringResource(R.string.camera_rear)) })
                FilterChip(front, { front = true }, label = { Text(stringResource(R.string.camera_front)) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!hd, { hd = false }, label = { Text(stringResource(R.string.camera_standard)) })
                FilterChip(hd, { hd = true }, label = { Text(stringResource(R.string.camera_hd)) })
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Switch(mirror, { mirror = it })
                Text(stringResource(R.string.camera_mirror))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cycles 0, 1, 2, 3, then back to 0.
                OutlinedButton({ turns = (turns + 1) % 4 }) {
                    Icon(Icons.Filled.RotateRight, null)
                }
                FilterChip(square, { square = !square }, label = { Text(stringResource(R.string.camera_square)) })
            }
            // Audio is always offered for USB; over the network the computer must list the
            // camera_audio capability.
            val audioAllowed = usb || online?.computer?.capabilities
                ?.contains("camera_audio") == true
            if (audioAllowed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        mic,
                        {
                            micError = false
                            // Turning the mic off needs no permission check; turning it on either
                            // enables it directly or asks for RECORD_AUDIO first.
                            when {
                                !it -> mic = false
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED -> mic = true
                                else -> audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.camera_mic))
                }
                if (micError) HubError(R.string.camera_mic_error)
            }
            // The camera is set through onCamera only after a successful bind, so zoom and torch
            // appear once the camera is running.
            if (camera != null) {
                Text(stringResource(R.string.camera_zoom))
                Slider(zoom, { zoom = it })
                if (camera?.cameraInfo?.hasFlashUnit() == true) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Switch(torch, { torch = it })
                        Text(stringResource(R.string.camera_torch))
                    }
                }
            }
        }
        HubSection(R.string.camera_desktop) {
            Text(stringResource(R.string.camera_virtual_help))
        }
    }
}

@Composable
private fun CameraPreview(
    model: DesktopViewModel,
    online: ConnectionState.Online?,
    usbAuth: SavedAuth?,
    front: Boolean,
    hd: Boolean,
    mirror: Boolean,
    turns: Int,
    square: Boolean,
    mic: Boolean,
    live: Boolean,
    onCamera: (Camera?) -> Unit,
    onLive: (Boolean) -> Unit,
    onAudioError: () -> Unit,
    onError: (Int) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once per context; COMPATIBLE mode renders through a TextureView, which follows the
    // graphicsLayer rotation applied below.
    val previewView = remember(context) {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // A new conflated channel for each session or USB peer holds only the newest frame, so a slow
    // upload drops stale frames instead of queuing them.
    val frames = remember(online?.session, usbAuth?.peer?.id) {
        Channel<ByteArray>(Channel.CONFLATED)
    }
    // Keyed on frames, so a new channel starts with no client until the upload loop creates one.
    var feedClient by remember(frames) { mutableStateOf<CameraFeedClient?>(null) }
    AndroidView(
        factory = { previewView },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (square || turns % 2 != 0) 1f else 4f / 3f)
            .clipToBounds()
            .graphicsLayer { rotationZ = turns * 90f },
        update = {
            it.scaleType = if (square) PreviewView.ScaleType.FILL_CENTER else PreviewView.ScaleType.FIT_CENTER
        }
    )
    // Closing the old channel ends the for loop in the upload effect when the key changes or the
    // preview leaves.
    DisposableEffect(frames) { FrameChannelCloser(frames) }
    // Any change to these keys unbinds and rebinds the whole camera, because the analyzer captures
    // mirror, hd, turns and square as they are now.
    DisposableEffect(previewView, lifecycleOwner, front, hd, mirror, turns, square) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // One analysis thread per binding, shut down in onDispose.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val future = ProcessCameraProvider.getInstance(context)
        var provider: ProcessCameraProvider? = null
        var analysis: ImageAnalysis? = null
        var preview: Preview? = null
        // Set on dispose so a provider listener or error report that arrives late does nothing.
        var released = false
        future.addListener(
            {
                if (released) return@addListener
                try {
                    val cameraProvider = future.get()
                    provider = cameraProvider
                    val target = if (hd) Size(1280, 720) else Size(640, 480)
                    // The display is null before the view is attached, in which case rotation
                    // defaults to ROTATION_0.
                    val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
                    val imageAnalysis = ImageAnalysis.Builder().setTargetRotation(rotation)
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        target,
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                                    )
                                )
                                .build()
                        )
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    val previewUseCase = Preview.Builder().setTargetRotation(rotation).build()
                    analysis = imageAnalysis
                    preview = previewUseCase
                    previewUseCase.setSurfaceProvider(previewView.surfaceProvider)
                    // Starting at -100 lets the first frame through, since elapsedRealtime is
                    // never negative and now + 100 is always at least 83.
                    var lastFrame = -100L
                    imageAnalysis.setAnalyzer(analysisExecutor) { image ->
                        try {
                            val now = SystemClock.elapsedRealtime()
                            // Throttle to roughly 12 frames per second.
                            if (now - lastFrame >= 83) {
                                lastFrame = now
                                // trySend never suspends the analysis thread; on the conflated
                                // channel it replaces any unsent frame, and once the channel is
                                // closed it fails without throwing.
                                frames.trySend(
                                    cameraJpeg(
                                        image,
                                        mirror,
                                        if (hd) 1280 else 640,
                                        turns,
                                        square
                                    )
                                )
                            }
                        } catch (_: RuntimeException) {
                            // Conversion failures are reported on the main thread, and only while
                            // this binding is still active.
                            mainExecutor.execute { if (!released) onError(R.string.camera_failed) }
                        } finally {
                            // Each ImageProxy is always closed, because CameraX stops delivering
                            // new frames while one is still open.
                            image.close()
                        }
                    }
                    val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    // The bound Camera is passed up so the screen can drive zoom and torch.
                    onCamera(cameraProvider.bindToLifecycle(lifecycleOwner, selector, previewUseCase, imageAnalysis))
                } catch (_: Exception) {
                    // A failing provider future or bind reports camera_failed, and the caller then
                    // disables the camera.
                    onError(R.string.camera_failed)
                }
            },
            mainExecutor
        )
        // Teardown stops the analyzer and detaches the surface before unbinding, then ends the
        // thread and clears the camera so the zoom and torch controls disappear.
        onDispose {
            released = true
            analysis?.clearAnalyzer()
            preview?.setSurfaceProvider(null)
            provider?.unbindAll()
            analysisExecutor.shutdown()
            onCamera(null)
        }
    }

    // Restarted only for a new model, session or channel; a USB peer change arrives through the
    // channel key.
    LaunchedEffect(model, online?.session, frames) {
        // USB auth wins; otherwise the model is asked for camera auth on the online connection,
        // and no auth reports a failure.
        val auth = usbAuth ?: online?.let { model.cameraAuth(it) }
        if (auth == null) {
            onError(R.string.camera_failed)
            return@LaunchedEffect
        }
        // The two flags tell the client whether the connection goes through the relay and whether
        // it is the USB target.
        val client = CameraFeedClient(
            auth,
            online?.viaRelay == true,
            usbAuth != null
        ).also { feedClient = it }
        try {
            sendCameraFrames(frames, client, onLive, onError)
        } finally {
            // Clearing feedClient and live stops the mic stream, and the close runs under
            // NonCancellable so it still completes when the effect is cancelled.
            feedClient = null
            onLive(false)
            withContext(NonCancellable) { client.close() }
        }
    }
    // The client snapshot is used as a key so that a new or cleared client restarts the mic
    // effect.
    val activeClient = feedClient
    LaunchedEffect(activeClient, mic, live) {
        val client = feedClient
        // Audio needs the mic switch on, a live feed and a published client; otherwise the effect
        // does nothing.
        if (!mic || !live || client == null) return@LaunchedEffect
        try {
            streamCameraMicrophone(client)
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            // Stream failures turn the mic off and show the mic error while the video feed
            // continues.
            onAudioError()
        } catch (_: RuntimeException) {
            onAudioError()
        }
    }
}

/**
 * Uploads the frames the analyzer hands over, newest first, until the channel is closed or a reply
 * ends the feed.
 */
internal suspend fun sendCameraFrames(
    frames: ReceiveChannel<ByteArray>,
    client: CameraFeedClient,
    onLive: (Boolean) -> Unit,
    onError: (Int) -> Unit,
) {
    try {
        // The loop ends when the channel is closed or a reply breaks it.
        for (jpeg in frames) {
            // Each frame is one put: 204 keeps the feed live, 409 reports that the camera is
            // busy, and any other code stops with a failure.
            when (client.put(jpeg)) {
                204 -> onLive(true)
                409 -> {
                    onError(R.string.camera_busy)
                    break
                }
                else -> {
                    onError(R.string.camera_failed)
                    break
                }
            }
        }
    } catch (_: IOException) {
        onError(R.string.camera_failed)
    }
}

/**
 * Produces one upload frame: the image is rotated by the sensor rotation plus the extra quarter
 * turns and mirrored if asked, then centre-cropped to a square in square mode. It is scaled down
 * so its longest side is at most maxSide, encoded as JPEG at quality 75, and encoded again at 50
 * when the first result is over 512 KiB.
 */
internal fun cameraJpeg(
    image: ImageProxy,
    mirror: Boolean,
    maxSide: Int,
    turns: Int,
    square: Boolean
): ByteArray {
    val source = image.toBitmap()
    val matrix = Matrix().apply {
        // For example, a sensor rotation of 90 with turns=1 gives 180 degrees; the scale is added
        // after the rotation, so the mirror flips the already-rotated image left to right.
        postRotate(image.imageInfo.rotationDegrees + turns * 90f)
        if (mirror) postScale(-1f, 1f)
    }
    val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    val crop = if (square) {
        // A 640x480 image gives side 480 and a crop starting at x=80, y=0.
        val side = minOf(oriented.width, oriented.height)
        Bitmap.createBitmap(
            oriented,
            (oriented.width - side) / 2,
            (oriented.height - side) / 2,
            side,
            side
        )
    } else {
        oriented
    }
    // The scale is capped at 1 so frames are never enlarged: a 720x720 crop with maxSide 640
    // scales by about 0.889 to 640x640, while 480x480 stays as it is.
    val scale = (maxSide.toFloat() / max(crop.width, crop.height)).coerceAtMost(1f)
    val frame = Bitmap.createScaledBitmap(
        crop,
        (crop.width * scale).toInt(),
        (crop.height * scale).toInt(),
        true
    )
    try {
        val output = ByteArrayOutputStream()
        // A failed compress makes check throw IllegalStateException, a RuntimeException that the
        // analyzer catches and reports.
        check(frame.compress(Bitmap.CompressFormat.JPEG, 75, output))
        // 512 * 1024 is 524288 bytes.
        if (output.size() > 512 * 1024) {
            output.reset()
            check(frame.compress(Bitmap.CompressFormat.JPEG, 50, output))
        }
        return output.toByteArray()
    } finally {
        // createBitmap and createScaledBitmap can return their input unchanged, so distinct keeps
        // the same bitmap from being recycled twice.
        listOf(source, oriented, crop, frame).distinct().forEach { it.recycle() }
    }
}
