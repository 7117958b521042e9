/*
 * Checks the HID rules that need no device. It covers how Reports packs and validates mouse,
 * keyboard and consumer reports and pairs a press with its release. It covers how UsKeymap turns
 * text and key names into strokes, and how GestureInterpreter turns timed touch events into
 * clicks, drags, moves and scrolls. A GestureInterpreter remembers earlier touches, so each
 * gesture test drives begin, update and end on one instance in time order.
 */
package dev.ralvilia

import dev.ralvilia.hid.ButtonAction
import dev.ralvilia.hid.ConsumerKey
import dev.ralvilia.hid.GestureInterpreter
import dev.ralvilia.hid.KeySequence
import dev.ralvilia.hid.PointerAction
import dev.ralvilia.hid.PointerButton
import dev.ralvilia.hid.Report
import dev.ralvilia.hid.Reports
import dev.ralvilia.hid.Stroke
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.hid.UsKeymap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** The report layouts, the US keymap and the touchpad gestures the HID screen rests on. */
class HidRulesTest {
    /**
     * Same "id:hex bytes" shape that HidServiceStandIn records, so expectations read alike in both
     * tests.
     */
    private fun Report.hex() = "$id:" + bytes.joinToString(" ") { "%02x".format(it) }

    @Test
    fun mouseReportsClampAndCarryTheOverflow() {
        // A move of 300 does not fit one report, so dx goes out as 127, 127 and 46 (0x2e). dy of
        // -127 (0x81) fits the first report, and buttons 0b101 repeat in each.
        assertEquals(
            listOf("1:05 7f 81 00 00", "1:05 7f 00 00 00", "1:05 2e 00 00 00"),
            Reports.mouse(0b101, dx = 300, dy = -127).map { it.hex() }.toList(),
        )
        // After the buttons come dx, dy, wheel and pan, so wheel -1 is ff and pan 1 is 01.
        assertEquals(listOf("1:00 00 00 ff 01"), Reports.mouse(0, wheel = -1, pan = 1).map { it.hex() }.toList())
        assertThrows(IllegalArgumentException::class.java) { Reports.mouse(0b1000).toList() }
    }

    @Test
    fun keyboardAndConsumerLayouts() {
        // Modifiers 0x03 lead and a zero byte follows, then the keys; the repeated 4 is sent once
        // and unused slots stay zero.
        assertEquals("2:03 00 04 05 00 00 00 00", Reports.keyboard(0x03, listOf(4, 5, 4)).hex())
        // Seven distinct keys are more than the report holds: every slot says ErrorRollOver.
        assertEquals("2:00 00 01 01 01 01 01 01", Reports.keyboard(0, (4..10).toList()).hex())
        // 0x66 as a key and 0x100, wider than a byte, as modifiers are both rejected.
        assertThrows(IllegalArgumentException::class.java) { Reports.keyboard(0, listOf(0x66)) }
        assertThrows(IllegalArgumentException::class.java) { Reports.keyboard(0x100, emptyList()) }
        assertEquals("3:e2 00", Reports.consumer(ConsumerKey.MUTE).hex())
        assertEquals("3:00 00", Reports.consumer(null).hex())
    }

    @Test
    fun pressAlwaysSendsTheRelease() {
        val sent = mutableListOf<Report>()
        val press = Reports.consumer(ConsumerKey.NEXT)
        val release = Reports.consumer(null)
        // The send callback reports failure for the press, so press returns false, yet the release
        // is still sent after it.
        assertFalse(Reports.press({ sent += it; it != press }, press, release))
        assertEquals(listOf(press, release), sent)
        sent.clear()
        // Here the send throws on the press, and the release still goes out before the exception
        // reaches the caller.
        assertThrows(IllegalStateException::class.java) {
            Reports.press({ sent += it; check(it != press); true }, press, release)
        }
        assertEquals(listOf(press, release), sent)
    }

    @Test
    fun usKeymap() {
        // SHIFT marks characters on a shifted US key: '_' is '-' (0x2d), and '!' and ')' are '1'
        // and '0'. Newline is 0x28 and tab is 0x2b.
        assertEquals(
            KeySequence.Supported(
                listOf(
                    Stroke(0x04), Stroke(0x1d, UsKeymap.SHIFT), Stroke(0x1e), Stroke(0x27), Stroke(0x2c),
                    Stroke(0x2d), Stroke(0x38), Stroke(0x2d, UsKeymap.SHIFT), Stroke(0x38, UsKeymap.SHIFT),
                    Stroke(0x1e, UsKeymap.SHIFT), Stroke(0x27, UsKeymap.SHIFT), Stroke(0x28), Stroke(0x2b),
                ),
            ),
            UsKeymap.text("aZ10 -/_?!)\n\t"),
        )
        assertEquals(Stroke(0x34), UsKeymap.stroke('\''))
        assertEquals(Stroke(0x34, UsKeymap.SHIFT), UsKeymap.stroke('"'))
        assertEquals(Stroke(0x35, UsKeymap.SHIFT), UsKeymap.stroke('~'))
        // '€' has no US key, so the whole text is refused with the index of the first such
        // character, 2.
        assertEquals(KeySequence.Unsupported(2), UsKeymap.text("ok€x"))
        assertEquals(58, UsKeymap.special.getValue("f1"))
        assertEquals(69, UsKeymap.special.getValue("f12"))
    }

    /**
     * A one-finger tap held 50 ms at a fixed point; with more fingers, an update adds them 10 ms
     * in.
     */
    private fun GestureInterpreter.tap(time: Long, fingers: Int = 1): List<PointerAction> {
        begin(time, 100f, 100f)
        if (fingers > 1) update(time + 10, fingers, 100f, 100f)
        return end(time + 50)
    }

    @Test
    fun tapsClickAndTapThenTouchDrags() {
        val left = PointerAction.Button(PointerButton.LEFT, ButtonAction.CLICK)
        val gestures = GestureInterpreter(TouchSettings())
        assertEquals(listOf(left), gestures.tap(0))
        // Within 300 ms of a tap the next touch holds the button until it lifts.
        assertEquals(listOf(PointerAction.Button(PointerButton.LEFT, ButtonAction.DOWN)), gestures.begin(200, 100f, 100f))
        // This touch began 150 ms after the tap lifted at 50, inside the window, and its lift at
        // 260 releases the held button.
        assertEquals(listOf(PointerAction.Button(PointerButton.LEFT, ButtonAction.UP)), gestures.end(260))
        assertEquals(
            listOf(PointerAction.Button(PointerButton.RIGHT, ButtonAction.CLICK)),
            gestures.tap(1000, fingers = 2),
        )
        // Too long, too far or cancelled is no tap.
        gestures.begin(2000, 0f, 0f)
        assertEquals(emptyList<PointerAction>(), gestures.end(2200))
        gestures.begin(3000, 0f, 0f)
        gestures.update(3010, 1, 12f, 0f)
        assertEquals(emptyList<PointerAction>(), gestures.end(3020))
        gestures.begin(4000, 0f, 0f)
        assertEquals(emptyList<PointerAction>(), gestures.end(4010, cancelled = true))
        // A second finger ends a drag.
        gestures.tap(5000)
        // The tap lifts at 5050, so this touch starts a drag holding the left button, which the
        // second finger then releases.
        gestures.begin(5100, 0f, 0f)
        assertEquals(
            listOf(PointerAction.Button(PointerButton.LEFT, ButtonAction.UP)),
            gestures.update(5110, 2, 0f, 0f),
        )
    }

    @Test
    fun leftHandedSwapsTheButtons() {
        val gestures = GestureInterpreter(TouchSettings(leftHanded = true))
        assertEquals(listOf(PointerAction.Button(PointerButton.RIGHT, ButtonAction.CLICK)), gestures.tap(0))
        assertEquals(listOf(PointerAction.Button(PointerButton.LEFT, ButtonAction.CLICK)), gestures.tap(1000, 2))
    }

    @Test
    fun movesFollowSensitivityAndSpeed() {
        fun move(settings: TouchSettings, dx: Float, dt: Long): List<PointerAction> {
            val gestures = GestureInterpreter(settings)
            gestures.begin(0, 0f, 0f)
            return gestures.update(dt, 1, dx, 0f)
        }
        // Slow: 2 units over 100 ms is barely boosted (1.016).
        assertEquals(listOf(PointerAction.Move(2, 0)), move(TouchSettings(), 2f, 100))
        assertEquals(listOf(PointerAction.Move(4, 0)), move(TouchSettings(sensitivity = 2f), 2f, 100))
        // Sensitivity is held to 0.2..4.
        assertEquals(listOf(PointerAction.Move(8, 0)), move(TouchSettings(sensitivity = 9f), 2f, 100))
        // Fast motion gets the full 2.5 boost.
        assertEquals(listOf(PointerAction.Move(25, 0)), move(TouchSettings(), 10f, 5))
        // Fractions add up across updates instead of being lost.
        val gestures = GestureInterpreter(TouchSettings(sensitivity = 0.2f))
        gestures.begin(0, 0f, 0f)
        // update takes positions, so each step is 2 units per 100 ms, about 0.4 after sensitivity
        // 0.2. Five steps add to about 2, giving exactly two whole moves.
        val moves = (1..5).flatMap { gestures.update(it * 100L, 1, it * 2f, 0f) }
        assertEquals(listOf(PointerAction.Move(1, 0), PointerAction.Move(1, 0)), moves)
    }

    @Test
    fun twoFingersScrollWithOrAgainstTheMotion() {
        fun scroll(natural: Boolean): List<PointerAction> {
            val gestures = GestureInterpreter(TouchSettings(naturalScroll = natural))
            gestures.begin(0, 0f, 0f)
            gestures.update(10, 2, 0f, 0f)
            // After the second finger joins at the start point, 12 and 24 units of travel come out
            // as 1 and 2 scroll steps. Natural scroll keeps the sign of the motion and the other
            // setting flips it.
            return gestures.update(20, 2, 12f, 24f)
        }
        assertEquals(listOf(PointerAction.Scroll(1, 2)), scroll(natural = true))
        assertEquals(listOf(PointerAction.Scroll(-1, -2)), scroll(natural = false))
    }
}
