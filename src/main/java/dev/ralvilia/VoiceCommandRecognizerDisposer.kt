/*
 * Compose disposal result that destroys the held SpeechRecognizer and clears its state when the
 * effect is disposed.
 */
package dev.ralvilia

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VoiceCommandRecognizerDisposer(
    private val scope: DisposableEffectScope,
    private val recognizerState: MutableState<SpeechRecognizer?>
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching stops a failing destroy from skipping the reset below.
        runCatching { recognizerState.value?.destroy() }
        recognizerState.value = null
    }
}
