/*
 * Holds a byte buffer together with its width and height.
 */
package dev.ralvilia

data class LumaFrame(val bytes: ByteArray, val width: Int, val height: Int)
