package dev.ralvilia

import androidx.compose.runtime.MutableState

import dev.ralvilia.net.Frame

/** Sends a fullscreen input frame for this session and model, with the input-error flag. */
internal class FullscreenSender(
    val session: Long?,
    val model: DesktopViewModel,
    val inputError: MutableState<Boolean>,
) : (Frame) -> Boolean {
    /**
     * Binds session, model and flag so callers hold a plain (Frame) -> Boolean.
     */
    override fun invoke(frame: Frame): Boolean = fullscreenSend(session, model, inputError, frame)
}
