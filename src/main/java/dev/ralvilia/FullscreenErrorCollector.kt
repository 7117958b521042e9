package dev.ralvilia

import androidx.compose.runtime.MutableState

import dev.ralvilia.net.Frame

import kotlinx.coroutines.flow.FlowCollector

/** Folds an unmatched (id-less) agent `error` frame into the fullscreen input-error flag. */
internal class FullscreenErrorCollector(val inputError: MutableState<Boolean>) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        // Errors with an id are ignored; this only ever sets the flag, never clears it.
        if (value.t == "error" && value.id == null) inputError.value = true
    }
}
