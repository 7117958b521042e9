/*
 * Turns touch samples into pointer moves, scrolls, clicks and tap-to-drag presses. Call begin when
 * a touch starts, then update for each sample with its finger count, then end. update and end do
 * nothing unless begin came first. lastTap carries over into the next touch so that a quick
 * follow-up touch can start a drag.
 */
package dev.ralvilia.hid

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

class GestureInterpreter(private val settings: TouchSettings) {
    private var active = false
    private var dragging = false
    /**
     * Time of the last one-finger tap. begin clears it, so each tap can start at most one drag.
     */
    private var lastTap: Long? = null
    private var started = 0L
    private var lastTime = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var travel = 0f
    /**
     * Highest finger count seen in this touch. It sets the tap kind and blocks one-finger moves
     * once more than one finger has touched.
     */
    private var peak = 0
    private var fingers = 0
    private var remainderX = 0f
    private var remainderY = 0f

    private fun primary() = if (settings.leftHanded) PointerButton.RIGHT else PointerButton.LEFT
    private fun secondary() = if (settings.leftHanded) PointerButton.LEFT else PointerButton.RIGHT

    fun begin(time: Long, x: Float, y: Float): List<PointerAction> {
        active = true; started = time; lastTime = time; lastX = x; lastY = y
        fingers = 1; peak = 1; travel = 0f; remainderX = 0f; remainderY = 0f
        // A touch that starts shortly after a tap turns into a drag
        dragging = lastTap?.let { time - it }?.let { it in 0..300 } == true
        lastTap = null
        return if (dragging) listOf(PointerAction.Button(primary(), ButtonAction.DOWN)) else emptyList()
    }

    fun update(time: Long, count: Int, x: Float, y: Float): List<PointerAction> {
        if (!active || count < 1) return emptyList()
        val dx = x - lastX; val dy = y - lastY
        // Clamped to at least 1 so the speed division below never divides by zero.
        val dt = (time - lastTime).coerceAtLeast(1)
        lastTime = time; lastX = x; lastY = y
        peak = max(peak, count)
        // When the finger count changes, this sample's delta and the carried fractions are
        // dropped, so the jump between contact points never moves or scrolls.
        if (count != fingers) {
            fingers = count; remainderX = 0f; remainderY = 0f
            return if (count > 1 && dragging) { dragging = false; listOf(PointerAction.Button(primary(), ButtonAction.UP)) } else emptyList()
        }
        val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        travel += distance
        if (count == 2) {
            val direction = if (settings.naturalScroll) 1f else -1f
            // Example: dy = 24 scrolls by 2, or by -2 without natural scrolling.
            return deltas(direction * dx / 12f, direction * dy / 12f) { x, y -> PointerAction.Scroll(x, y) }
        }
        if (count == 1 && peak <= 1) {
            // The speed boost runs from 1 to 2.5. For example, distance 5 over dt 2 gives 1 +
            // min(2, 1.5) = 2.5.
            val curve = 1f + (0.8f * distance / dt).coerceAtMost(1.5f)
            val gain = settings.sensitivity.coerceIn(0.2f, 4f) * curve
            return deltas(dx * gain, dy * gain) { x, y -> PointerAction.Move(x, y) }
        }
        return emptyList()
    }

    private fun deltas(x: Float, y: Float, convert: (Int, Int) -> PointerAction): List<PointerAction> {
        val totalX = remainderX + x; val totalY = remainderY + y
        val outX = totalX.roundToInt(); val outY = totalY.roundToInt()
        // Keeps the rounding leftover. Two inputs of 0.4 give nothing, then 1, carrying -0.2.
        remainderX = totalX - outX; remainderY = totalY - outY
        return if (outX == 0 && outY == 0) emptyList() else listOf(convert(outX, outY))
    }

    fun end(time: Long, cancelled: Boolean = false): List<PointerAction> {
        if (!active) return emptyList()
        active = false
        if (dragging) { dragging = false; return listOf(PointerAction.Button(primary(), ButtonAction.UP)) }
        // A tap needs no cancel, a duration in 0..199 and under 12 units of travel.
        if (cancelled || time - started !in 0..199 || travel >= 12f) return emptyList()
        return when (peak) {
            1 -> { lastTap = time; listOf(PointerAction.Button(primary(), ButtonAction.CLICK)) }
            2 -> listOf(PointerAction.Button(secondary(), ButtonAction.CLICK))
            else -> emptyList()
        }
    }
}
