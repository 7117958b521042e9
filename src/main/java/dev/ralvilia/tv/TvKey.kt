/*
 * A fixed set of twenty key identifiers, annotated @Serializable so kotlinx.serialization encodes
 * them by name.
 */
package dev.ralvilia.tv

import kotlinx.serialization.Serializable

@Serializable
enum class TvKey {
    POWER,
    HOME,
    BACK,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    SELECT,
    VOLUME_UP,
    VOLUME_DOWN,
    MUTE,
    PLAY_PAUSE,
    REWIND,
    FAST_FORWARD,
    HDMI_1,
    HDMI_2,
    HDMI_3,
    INPUT,
    BACKSPACE,
    ENTER
}
