/*
 * Closes the frames channel when the Compose effect is disposed, so receivers finish once the
 * buffered elements drain.
 */
package dev.ralvilia

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

internal class FrameChannelCloser(private val frames: Channel<*>) : DisposableEffectResult {
    override fun dispose() {
        frames.close()
    }
}
