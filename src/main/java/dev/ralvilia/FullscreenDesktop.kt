package dev.ralvilia

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.ralvilia.data.RiskAction
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.Frame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/** Time between two screen captures while the picture keeps arriving. */
private const val CAPTURE_INTERVAL_MS = 250L

/** Time before the next capture after one failed. */
private const val CAPTURE_RETRY_MS = 2_000L

/**
 * The screen card of the computer controls: opens the fullscreen view of the first monitor behind
 * the always-protected screenshot check, or says the helper has screenshots turned off.
 */
@Composable
fun ScreenshotPanel(available: Boolean, onViewScreen: (Int) -> Unit) {
    if (!available) {
        Text(stringResource(R.string.screenshot_disabled))
        return
    }
    val gate = LocalRiskGate.current
    Text(stringResource(R.string.screen_detail))
    Button(onClick = { gate.request(RiskAction.SCREENSHOT) { onViewScreen(0) } }) {
        Text(stringResource(R.string.screen_start))
    }
}

/**
 * The computer's [monitor] filling the phone screen, refreshed while it is shown. Taps, holds,
 * drags and two-finger scrolls on the picture point on the computer (DesktopGesture.kt); in zoom
 * mode the same fingers zoom and pan the picture instead. Input goes only to the [session] the view
 * was opened in. [onClose] is the only way out, from the Done button or Back.
 */
@Composable
fun FullscreenDesktop(
    desktop: DesktopViewModel,
    monitor: Int,
    capabilities: Set<String>,
    session: Long?,
    onClose: () -> Unit,
) {
    val activity = LocalActivity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var touch by rememberSaveable { mutableStateOf(false) }
    var zoomMode by rememberSaveable { mutableStateOf(false) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val shift = remember { mutableStateOf(Offset.Zero) }
    val inputError = remember { mutableStateOf(false) }
    var image by remember { mutableStateOf<Bitmap?>(null) }
    var failed by remember { mutableStateOf(false) }
    var legacy by remember { mutableStateOf(false) }
    // The helper can turn screenshots off while the view is open; capturing then stops.
    val allowed = "screenshots" in capabilities
    val transmit = rememberUpdatedState(FullscreenSender(session, desktop, inputError))

    BackHandler(onBack = onClose)

    LaunchedEffect(desktop, monitor, session, allowed) {
        if (!allowed) return@LaunchedEffect
        while (true) {
            val reply = desktop.request(Frame.of("screen.capture", "monitor" to JsonPrimitive(monitor)))
            if (reply != null && reply.t != "screen.image") {
                // A helper that answers with anything but a picture cannot show the screen live.
                legacy = true
                break
            }
            val bitmap = reply?.let { withContext(Dispatchers.Default) { decodeReplyBitmap(it) } }
            if (bitmap != null) image = bitmap
            failed = bitmap == null
            delay(if (failed) CAPTURE_RETRY_MS else CAPTURE_INTERVAL_MS)
        }
    }
    // Pointer frames have no id, so a refusal comes back as an unmatched error frame.
    LaunchedEffect(desktop) { desktop.messages.collect(FullscreenErrorCollector(inputError)) }

    DisposableEffect(activity, lifecycle, touch) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val previousBehavior = controller?.systemBarsBehavior
        val previousOrientation = activity?.requestedOrientation
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Returning from another app shows the bars again, so they are hidden once more.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) controller?.hide(WindowInsetsCompat.Type.systemBars())
        }
        lifecycle.addObserver(observer)
        FullscreenTeardown(touch, desktop, lifecycle, observer, controller, previousBehavior, previousOrientation, activity)
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val picture = image
        if (picture != null) {
            // The pointer area is exactly the picture, so a finger's fraction of it is a fraction
            // of the computer's screen. The gestures read untransformed positions, which is why
            // they sit outside the zoom layer.
            Image(
                picture.asImageBitmap(),
                stringResource(R.string.mode_screen),
                Modifier
                    .aspectRatio(picture.width.toFloat() / picture.height)
                    .clipToBounds()
                    .pointerInput(
                        zoomMode,
                        touch,
                        monitor,
                        legacy,
                        block = DesktopImagePointerHandler(zoomMode, !legacy, zoom, shift, touch, monitor, transmit),
                    )
                    .graphicsLayer {
                        scaleX = zoom.floatValue
                        scaleY = zoom.floatValue
                        translationX = shift.value.x
                        translationY = shift.value.y
                    },
                contentScale = ContentScale.FillBounds,
            )
        } else if (allowed && !failed && !legacy) {
            CircularProgressIndicator()
        }
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                .padding(8.dp),
        ) {
            val controlsTitle = stringResource(R.string.screen_controls)
            FlowRow(
                Modifier.semantics { paneTitle = controlsTitle },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(onClose) { Text(stringResource(R.string.screen_done)) }
                FilterChip(touch, { touch = !touch }, label = { Text(stringResource(R.string.screen_touch_mode)) })
                FilterChip(zoomMode, { zoomMode = !zoomMode }, label = { Text(stringResource(R.string.screen_zoom)) })
                TextButton(
                    onClick = {
                        zoom.floatValue = 1f
                        shift.value = Offset.Zero
                    },
                    enabled = zoom.floatValue != 1f,
                ) { Text(stringResource(R.string.screen_fit)) }
            }
            Text(stringResource(if (zoomMode) R.string.screen_zoom_help else R.string.screen_touch_hint))
            when {
                !allowed -> HubError(R.string.screenshot_disabled)
                legacy -> HubError(R.string.screen_legacy_hint)
                failed -> HubError(R.string.screenshot_failed)
            }
            if (inputError.value) HubError(R.string.send_failed)
        }
    }
}

/**
 * Sends [frame] from the fullscreen view, only while the connection is still the [session] the
 * view was opened in; a frame that is not sent raises [inputError].
 */
internal fun fullscreenSend(
    session: Long?,
    model: DesktopViewModel,
    inputError: MutableState<Boolean>,
    frame: Frame,
): Boolean {
    val online = model.connection.value as? ConnectionState.Online
    val sent = online != null && online.session == session && model.send(frame)
    if (!sent) inputError.value = true
    return sent
}

/**
 * One `screen.pointer` frame: [nx] and [ny] are fractions of the [monitor]'s picture (0..1 inside
 * it); [button] goes with clicks and [dx]/[dy] with scrolls.
 */
internal fun screenPoint(
    monitor: Int,
    nx: Float,
    ny: Float,
    action: String,
    button: String?,
    dx: Int,
    dy: Int,
): Frame {
    val values = mutableListOf(
        "action" to JsonPrimitive(action),
        "monitor" to JsonPrimitive(monitor),
        "x" to JsonPrimitive(nx.coerceIn(0f, 1f)),
        "y" to JsonPrimitive(ny.coerceIn(0f, 1f)),
    )
    if (button != null) values += "button" to JsonPrimitive(button)
    if (action == "scroll") values += listOf("dx" to JsonPrimitive(dx), "dy" to JsonPrimitive(dy))
    return Frame.of("screen.pointer", *values.toTypedArray())
}

/** Decodes a base64 PNG or JPEG screenshot; null when the text is not a picture. */
internal fun decodeScreenshot(data: String): Bitmap? {
    val bytes = runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
