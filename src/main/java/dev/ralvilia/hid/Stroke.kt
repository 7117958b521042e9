package dev.ralvilia.hid

/**
 * One printable character as the un-shifted usage on the US layout plus the modifier
 * bits to hold while sending it.
 */
data class Stroke(val usage: Int, val modifiers: Int = 0)
