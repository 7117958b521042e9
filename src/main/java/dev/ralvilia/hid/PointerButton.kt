/*
 * The three pointer buttons. GestureInterpreter swaps LEFT and RIGHT in left-handed mode.
 */
package dev.ralvilia.hid

enum class PointerButton { LEFT, MIDDLE, RIGHT }
