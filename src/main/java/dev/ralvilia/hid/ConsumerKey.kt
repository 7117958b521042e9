/*
 * Media and volume keys, each carrying its integer usage code in usage.
 */
package dev.ralvilia.hid

enum class ConsumerKey(val usage: Int) {
    PLAY(0xB0), PAUSE(0xB1), PLAY_PAUSE(0xCD), NEXT(0xB5), PREVIOUS(0xB6),
    VOLUME_UP(0xE9), VOLUME_DOWN(0xEA), MUTE(0xE2),
}
