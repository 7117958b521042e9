package dev.ralvilia

import android.os.SystemClock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import dev.ralvilia.net.Frame

import kotlinx.serialization.json.JsonPrimitive

/**
 * The desktop touch grammar: tap = left click at the touched point, long-press = right click, one
 * finger past touch slop = a left-button drag whose grab point is fixed at the touch-down (start →
 * move → end; a cancelled drag is reported with a cancel frame), two fingers = scroll.
 *
 * With touch off, taps and long-presses still click, but a one-finger drag or a two-finger gesture
 * ends the gesture without sending anything.
 */
internal suspend fun AwaitPointerEventScope.desktopGesture(
    touch: Boolean,
    scrollStep: Float,
    monitor: Int,
    shift: MutableState<Offset>,
    zoom: MutableFloatState,
    transmit: State<(Frame) -> Boolean>,
) {
    val down = awaitFirstDown()
    down.consume()
    val anchor = down.position
    // The deadline uses the down event's uptime, the same clock as SystemClock.uptimeMillis, so
    // delivery delay counts toward the hold.
    val deadline = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
    var dragging = false
    var twoFingers = false
    var lastMove = 0L
    var scroll = Offset.Zero
    try {
        loop@ while (true) {
            // Only the post-tap/pre-hold window needs a deadline; drags/scrolls await freely.
            val event = if (dragging || twoFingers) awaitPointerEvent()
            else withTimeoutOrNull((deadline - SystemClock.uptimeMillis()).coerceAtLeast(1)) {
                awaitPointerEvent()
            }
            if (event == null) { // hold elapsed with the finger still down: right click, once
                desktopPoint(monitor, shift, zoom, transmit, anchor, "click", "right")
                break
            }
            if (event.changes.any { it.isConsumed }) break // another handler took the event
            val pressed = event.changes.filter { it.pressed }
            if (pressed.size >= 2) {
                event.changes.forEach { it.consume() }
                if (!touch) break // trackpad mode: multi-finger gestures are not sent
                if (dragging) {
                    // A drag in progress is cancelled before scrolling.
                    if (!cancelDrag(transmit)) break
                    dragging = false
                }
                val two = pressed.take(2)
                // A finger that has just landed has no usable previous position, so that frame
                // adds no scroll and the centroid does not jump.
                if (two.all { it.previousPressed }) {
                    val now = (two[0].position + two[1].position) / 2f
                    val was = (two[0].previousPosition + two[1].previousPosition) / 2f
                    scroll += now - was
                    val steps = Offset(scroll.x / scrollStep, scroll.y / scrollStep)
                    val dx = steps.x.toInt()
                    val dy = steps.y.toInt()
                    if (dx != 0 || dy != 0) {
                        desktopPoint(monitor, shift, zoom, transmit, now, "scroll", dx = dx, dy = dy)
                        // Only whole steps are sent and the remainder is kept, so slow scrolling
                        // still adds up. With scrollStep 40 and 100 px moved, dy = 2 and 20 px
                        // carry over; toInt truncates toward zero, so -100 px gives -2 and -20.
                        scroll -= Offset(dx * scrollStep, dy * scrollStep)
                    }
                }
                twoFingers = true
                continue
            }
            // After a scroll, dropping to one finger neither clicks nor drags.
            if (twoFingers) break // the second finger lifted: the scroll is over
            val finger = event.changes.find { it.id == down.id } ?: break
            finger.consume()
            if (!finger.pressed) { // up
                if (dragging) {
                    // If drag_end is not sent, dragging stays true and the finally block sends a
                    // cancel instead.
                    if (desktopPoint(monitor, shift, zoom, transmit, finger.position, "drag_end")) {
                        dragging = false
                    }
                } else {
                    desktopPoint(monitor, shift, zoom, transmit, finger.position, "click", "left")
                }
                break
            }
            if (!dragging && (finger.position - anchor).getDistance() > viewConfiguration.touchSlop) {
                if (!touch) break // trackpad mode: no remote drag
                // The drag starts at the touch-down point, not where the slop was crossed, so the
                // grab point stays fixed.
                dragging = desktopPoint(monitor, shift, zoom, transmit, anchor, "drag_start")
                if (!dragging) break // drag_start was not sent
            }
            if (!dragging) continue
            // Throttle the stream (~60Hz): a move carries the absolute position, so the dropped
            // intermediate samples lose nothing.
            val now = finger.uptimeMillis
            // lastMove starts at 0, so the first move after drag_start is sent at once.
            if (now - lastMove < 16) continue
            if (!desktopPoint(monitor, shift, zoom, transmit, finger.position, "drag_move")) break
            lastMove = now
        }
    } finally {
        // Every exit path, cancellation included, cancels a drag still in progress.
        if (dragging) cancelDrag(transmit)
    }
}

/**
 * Maps a finger position to fractions of the picture and sends one pointer frame: subtract the
 * shift, divide by the canvas size, then undo the zoom about the center.
 */
private fun AwaitPointerEventScope.desktopPoint(
    monitor: Int,
    shift: MutableState<Offset>,
    zoom: MutableFloatState,
    transmit: State<(Frame) -> Boolean>,
    at: Offset,
    action: String,
    button: String? = null,
    dx: Int = 0,
    dy: Int = 0,
): Boolean {
    // Worked example: zoom 2, no shift, at.x at three quarters of the width gives (0.75 - 0.5) / 2
    // + 0.5 = 0.625 of the picture.
    val nx = ((at.x - shift.value.x) / size.width - 0.5f) / zoom.floatValue + 0.5f
    val ny = ((at.y - shift.value.y) / size.height - 0.5f) / zoom.floatValue + 0.5f
    return transmit.value(screenPoint(monitor, nx, ny, action, button, dx, dy))
}

/** Sends a pointer cancel frame; returns whether it was sent. */
private fun cancelDrag(transmit: State<(Frame) -> Boolean>): Boolean {
    return transmit.value(
        Frame.of("screen.pointer", "action" to JsonPrimitive("cancel"))
    )
}
