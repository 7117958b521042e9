package dev.ralvilia

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.TvTouchpadGesture

/**
 * One-finger touchpad gesture: feeds the first pressed pointer to [TvTouchpadGesture],
 * converting pixels to dp, and consumes the events. When no pointer is pressed any
 * more the gesture ends at the event's time. If the gesture is cancelled, it is
 * ended with the last handled event time before the failure is rethrown.
 */
internal fun tvTouchpadGestureHandler(
    gesture: TvTouchpadGesture,
    onKey: (TvKey) -> Unit
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    gesture.begin(down.uptimeMillis, down.position.x / density, down.position.y / density)
    down.consume()
    var lastTime = down.uptimeMillis
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Timed by the newest change in the event, so an event with several pointers uses its
            // latest uptime.
            val now = event.changes.maxOf { it.uptimeMillis }
            val pressed = event.changes.filter { it.pressed }
            // The gesture ends only once every pointer is up; lifting one of two fingers keeps it
            // going.
            if (pressed.isEmpty()) {
                gesture.end(now)?.let(onKey)
                break
            }
            // Only the first pressed pointer drives the gesture, even after the finger that
            // started it lifts.
            val active = pressed.first()
            gesture.update(now, active.position.x / density, active.position.y / density)?.let(onKey)
            event.changes.forEach { it.consume() }
            // Updated only after an event is fully handled, so a cancel ends the gesture at the
            // last processed time.
            lastTime = now
        }
    } catch (e: Throwable) {
        gesture.end(lastTime, true)
        throw e
    }
}
