/*
 * Accepts a Frame and always returns null without doing any work.
 */
package dev.ralvilia

import dev.ralvilia.net.Frame

internal class VoiceActionFrameHandler {
    suspend operator fun invoke(frame: Frame): Any? = null
}
