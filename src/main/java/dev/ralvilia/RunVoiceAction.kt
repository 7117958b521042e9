package dev.ralvilia

import androidx.compose.runtime.MutableState

import dev.ralvilia.data.VoiceAction

/**
 * Sends a parsed voice [action] through [dispatcher] and shows the outcome as a short,
 * localized notice.
 */
internal suspend fun MainActivity.runVoiceAction(
    dispatcher: VoiceActionDispatcher,
    action: VoiceAction,
    context: VoiceDispatchContext,
    voiceNoticeState: MutableState<String?>,
) {
    // This when has no else branch, so it covers every outcome and each dispatch yields exactly
    // one notice string.
    val message = when (val outcome = dispatcher.dispatch(action, context)) {
        is VoiceDispatchOutcome.Executed -> getString(R.string.voice_dispatch_sent, outcome.targetName, outcome.detail)
        is VoiceDispatchOutcome.Switched -> getString(R.string.voice_dispatch_switched, outcome.device.name)
        is VoiceDispatchOutcome.Failed -> getString(R.string.voice_dispatch_failed)
        is VoiceDispatchOutcome.Unrecognized -> getString(R.string.voice_dispatch_unrecognized)
    }
    // Replaces any earlier notice, so only the latest message is shown.
    voiceNoticeState.value = message
}
