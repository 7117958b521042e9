package dev.ralvilia

import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ralvilia.data.VoiceAction

/**
 * Bundles everything a mic press needs into a no-argument function, usable wherever a () -> Unit
 * is expected.
 */
internal class VoiceCommandMicAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isListening: MutableState<Boolean>,
    private val recognizer: MutableState<SpeechRecognizer?>,
    private val errorRes: MutableState<Int?>,
    private val recognizerPrompt: String,
    private val speechIntentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val permissionDenied: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val lastDispatched: MutableState<VoiceActionFeedback?>,
    private val currentOnAction: State<(VoiceAction) -> Unit>
) : () -> Unit {
    /**
     * Arguments must stay in onMicPressed's parameter order. Passing the State, not its value,
     * keeps currentOnAction from being fixed at construction.
     */
    override fun invoke() {
        onMicPressed(
            context,
            permissionLauncher,
            isListening,
            recognizer,
            errorRes,
            recognizerPrompt,
            speechIntentLauncher,
            permissionDenied,
            query,
            lastDispatched,
            currentOnAction
        )
    }
}
