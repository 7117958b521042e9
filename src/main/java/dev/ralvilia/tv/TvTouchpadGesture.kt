package dev.ralvilia.tv

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * Turns one finger's path on the TV touchpad into remote keys: a move of at least
 * [TvGestureConfig.swipeThresholdDp] along its main axis is a D-pad press, and a short, still
 * touch is SELECT. Positions are in dp, times in milliseconds; y grows downwards.
 */
class TvTouchpadGesture(private val config: TvGestureConfig = TvGestureConfig()) {
    private var active = false
    private var startMs = 0L
    private var startX = 0f
    private var startY = 0f
    // Where the next swipe is measured from; it moves to the finger after each swipe so a long
    // drag can step several times.
    private var anchorX = 0f
    private var anchorY = 0f
    private var maxTravel = 0f
    private var swiped = false

    fun begin(timeMs: Long, xDp: Float, yDp: Float) {
        active = true
        startMs = timeMs
        startX = xDp
        startY = yDp
        anchorX = xDp
        anchorY = yDp
        maxTravel = 0f
        swiped = false
    }

    /** The D-pad key a move reaches, or null. Without a begun gesture nothing happens. */
    fun update(timeMs: Long, xDp: Float, yDp: Float): TvKey? {
        if (!active) return null
        maxTravel = max(maxTravel, hypot(xDp - startX, yDp - startY))
        // Without repeats a drag gives one key however far it goes.
        if (swiped && !config.repeatSwipeWhileDragging) return null
        val dx = xDp - anchorX
        val dy = yDp - anchorY
        if (max(abs(dx), abs(dy)) < config.swipeThresholdDp) return null
        swiped = true
        anchorX = xDp
        anchorY = yDp
        // The larger axis wins; an exact diagonal counts as horizontal.
        return if (abs(dx) >= abs(dy)) {
            if (dx > 0) TvKey.RIGHT else TvKey.LEFT
        } else {
            if (dy > 0) TvKey.DOWN else TvKey.UP
        }
    }

    /**
     * Ends the gesture: SELECT when it never swiped, stayed within the tap travel and lasted no
     * longer than the tap duration; otherwise null. A [cancelled] gesture gives nothing.
     */
    fun end(timeMs: Long, cancelled: Boolean = false): TvKey? {
        if (!active) return null
        active = false
        if (cancelled || swiped) return null
        val tap = maxTravel <= config.tapMaxTravelDp && timeMs - startMs <= config.tapMaxDurationMs
        return if (tap) TvKey.SELECT else null
    }
}
