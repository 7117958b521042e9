/*
 * The three ways a pointer button can act: press, release, or a single click.
 */
package dev.ralvilia.hid

enum class ButtonAction { DOWN, UP, CLICK }
