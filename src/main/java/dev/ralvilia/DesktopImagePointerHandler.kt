package dev.ralvilia

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import dev.ralvilia.net.Frame

/**
 * The screen-image pointer: pinch-zooms / pans the desktop capture in zoom mode, or hands
 * each gesture to the pointing handler when pointing is enabled.
 */
internal class DesktopImagePointerHandler(
    val zoomMode: Boolean,
    val pointing: Boolean,
    val zoom: MutableFloatState,
    val shift: MutableState<Offset>,
    val touch: Boolean,
    val monitor: Int,
    val transmit: State<(Frame) -> Boolean>,
) : PointerInputEventHandler {
    /**
     * Each pointer-input start picks one mode; a zoom/pointing change only takes effect when this
     * block restarts.
     */
    override suspend fun PointerInputScope.invoke() {
        // Zoom mode wins: while it is on, pointing gestures are never handled even if pointing is
        // true.
        if (zoomMode) {
            detectTransformGestures { centroid, pan, gestureZoom, _ ->
                zoomOrPan(this, centroid, pan, gestureZoom)
            }
        } else if (pointing) {
            // Converted with the current density once per start of this block, not per gesture.
            val scrollStep = 24.dp.toPx()
            awaitEachGesture { desktopGesture(touch, scrollStep, monitor, shift, zoom, transmit) }
        }
    }

    /**
     * Apply a pinch/pan gesture: multiply the zoom (clamped to 1..4x) and move the shift so the
     * point under the gesture centroid stays put, then clamp the shift so the zoomed image never
     * pulls past its edges.
     */
    private fun zoomOrPan(
        scope: PointerInputScope,
        centroid: Offset,
        pan: Offset,
        gestureZoom: Float,
    ) {
        val canvasCenter = Offset(scope.size.width / 2f, scope.size.height / 2f)
        val newZoom = (zoom.floatValue * gestureZoom).coerceIn(1f, 4f)
        // Zoom toward the fingers' centroid: keep the content point under it fixed.
        val gestureDelta = centroid - canvasCenter
        // Example: shift 0, centroid 100px right of centre, zoom 1→2, no pan: (0−100)·2+100 =
        // −100, so the image point that was under the fingers stays under them.
        val newShift =
            (shift.value - gestureDelta).times(newZoom / zoom.floatValue) +
                    gestureDelta + pan
        // Clamp to the zoomed image's overscan, so it never pans off into the background.
        val maxShift = canvasCenter.times(newZoom - 1f)
        // Example: width 1000 at zoom 2 gives maxShift.x = 500; at zoom 1 it is 0, forcing the
        // image back to centre.
        shift.value = Offset(
            newShift.x.coerceIn(-maxShift.x, maxShift.x),
            newShift.y.coerceIn(-maxShift.y, maxShift.y),
        )
        // Must come after the shift update, which divides by the old zoom; swapping them makes
        // that ratio 1.
        zoom.floatValue = newZoom
    }
}
