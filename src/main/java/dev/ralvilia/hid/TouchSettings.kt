package dev.ralvilia.hid

/** Trackpad feel. */
data class TouchSettings(
    val sensitivity: Float = 1f,
    val naturalScroll: Boolean = true,
    val leftHanded: Boolean = false,
)
