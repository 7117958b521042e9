/*
 * Turns pointer, text, key and media requests into HID reports sent through the controller. Held
 * mouse buttons stay in a private mask that is sent with every mouse report. Sticky modifiers live
 * in an observable flow and are merged into each keystroke.
 */
package dev.ralvilia

import androidx.lifecycle.ViewModel

import dev.ralvilia.hid.ButtonAction
import dev.ralvilia.hid.ConsumerKey
import dev.ralvilia.hid.HidController
import dev.ralvilia.hid.KeySequence
import dev.ralvilia.hid.PointerAction
import dev.ralvilia.hid.PointerButton
import dev.ralvilia.hid.Reports
import dev.ralvilia.hid.UsKeymap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class HidViewModel(private val controller: HidController) : ViewModel() {

    enum class Outcome {
        SENT,
        UNSUPPORTED_TEXT,
        FAILED,
    }

    /**
     * Bitmask of sticky modifiers; xor flips only the given bits, so toggling the same bit twice
     * restores the mask.
     */
    private val mutableModifiers = MutableStateFlow(0)
    val modifiers = mutableModifiers.asStateFlow()
    /**
     * Mouse buttons currently held down, as the 0x01/0x02/0x04 bits set below.
     */
    private var buttons = 0

    fun toggleModifier(bit: Int) {
        mutableModifiers.value = mutableModifiers.value xor bit
    }

    /**
     * True only when every report this action produced was sent.
     */
    fun pointer(action: PointerAction): Boolean = when (action) {
        is PointerAction.Move -> sendMouse(action.dx, action.dy)
        is PointerAction.Scroll -> sendMouse(wheel = action.dy, pan = action.dx)
        is PointerAction.Button -> {
            val mask = when (action.button) {
                PointerButton.LEFT -> 0x01
                PointerButton.RIGHT -> 0x02
                PointerButton.MIDDLE -> 0x04
            }
            when (action.action) {
                ButtonAction.DOWN -> {
                    // Pressing right while left is held gives 0x01 or 0x02 = 0x03.
                    buttons = buttons or mask
                    sendMouse()
                }
                ButtonAction.UP -> {
                    // Clears only this button's bit, so releasing right from 0x03 leaves 0x01.
                    buttons = buttons and mask.inv()
                    sendMouse()
                }
                // The release is sent even when the press failed.
                ButtonAction.CLICK -> sendMouse(buttonMask = buttons or mask) and sendMouse()
            }
        }
    }

    /**
     * all stops at the first failed send and returns false. With no arguments it reports the held
     * buttons without motion.
     */
    private fun sendMouse(dx: Int = 0, dy: Int = 0, wheel: Int = 0, pan: Int = 0, buttonMask: Int = buttons) =
        Reports.mouse(buttonMask, dx, dy, wheel, pan).all(controller::send)

    fun clear() {
        buttons = 0
        mutableModifiers.value = 0
        sendMouse()
        controller.send(Reports.keyRelease())
    }

    /**
     * Each stroke adds its own modifiers to the sticky ones. The first failed stroke stops the
     * rest and yields FAILED.
     */
    fun type(text: String) = when (val sequence = UsKeymap.text(text)) {
        is KeySequence.Unsupported -> Outcome.UNSUPPORTED_TEXT
        is KeySequence.Supported -> if (sequence.strokes.all { key(it.usage, it.modifiers or modifiers.value) }) {
            Outcome.SENT
        } else {
            Outcome.FAILED
        }
    }

    fun key(usage: Int, mask: Int = modifiers.value) =
        Reports.press(controller::send, Reports.keyboard(mask, listOf(usage)), Reports.keyRelease())

    fun media(key: ConsumerKey) =
        Reports.press(controller::send, Reports.consumer(key), Reports.consumer(null))
}
