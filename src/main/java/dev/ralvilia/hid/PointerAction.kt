/*
 * Actions that GestureInterpreter emits: whole-number move and scroll deltas, or a button with its
 * action.
 */
package dev.ralvilia.hid

sealed interface PointerAction {
    data class Move(val dx: Int, val dy: Int) : PointerAction
    data class Scroll(val dx: Int, val dy: Int) : PointerAction
    data class Button(val button: PointerButton, val action: ButtonAction) : PointerAction
}
