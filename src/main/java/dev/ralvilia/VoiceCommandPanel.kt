/*
 * Renders a text-and-voice command panel and turns each submitted phrase into a parsed VoiceAction
 * that goes to the caller. Text arrives from typing, a sample chip, an inline SpeechRecognizer or
 * the system dictation activity, and every path ends in the local dispatchText. The mic button
 * checks recognition availability and RECORD_AUDIO permission in that order. When a step fails,
 * inline listening falls back to the dictation activity and then to an error message. Composition
 * state holds the query, listening flag, error resource and last dispatched feedback. Top-level
 * helpers build the recognition intent, pull the best match from results and map actions and error
 * codes to localized text.
 */
package dev.ralvilia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dev.ralvilia.data.MacroDevices
import dev.ralvilia.data.MacroTemplates
import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.data.VoiceCommandParser

/**
 * Built once on first access and reused afterwards. The 24 dp size matches the 24-unit viewport,
 * so path coordinates map one to one onto dp. The single path is filled black, which Icon replaces
 * with its tint.
 */
private val VoiceMicIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "VoiceMic",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder()
            .apply {
                // The path holds two subpaths in viewport units, each ending in close().
                moveTo(12f, 14f)
                curveToRelative(1.66f, 0f, 3f, -1.34f, 3f, -3f)
                verticalLineTo(5f)
                curveToRelative(0f, -1.66f, -1.34f, -3f, -3f, -3f)
                reflectiveCurveTo(9f, 3.34f, 9f, 5f)
                verticalLineToRelative(6f)
                curveToRelative(0f, 1.66f, 1.34f, 3f, 3f, 3f)
                close()
                moveTo(17.3f, 11f)
                curveToRelative(0f, 3f, -2.54f, 5.1f, -5.3f, 5.1f)
                reflectiveCurveTo(6.7f, 14f, 6.7f, 11f)
                horizontalLineTo(5f)
                curveToRelative(0f, 3.41f, 2.72f, 6.23f, 6f, 6.72f)
                verticalLineTo(21f)
                horizontalLineToRelative(2f)
                verticalLineToRelative(-3.28f)
                curveToRelative(3.28f, -0.49f, 6f, -3.31f, 6f, -6.72f)
                horizontalLineToRelative(-1.7f)
                close()
            }
            .nodes,
        fill = SolidColor(Color.Black),
    ).build()
}

/**
 * The query state is keyed on initialQuery, so passing a different initialQuery replaces whatever
 * the user had typed. The other state lives as long as the composable stays in composition.
 */
@Composable
fun VoiceCommandBar(
    onAction: (VoiceAction) -> Unit,
    modifier: Modifier = Modifier,
    initialQuery: String = "",
    samplePhrases: List<String>? = null,
    activeTargetLabel: String? = null,
    onOpenMacroTemplates: (() -> Unit)? = null,
    /** When set, receives the trimmed text in place of [onAction], for callers that parse it. */
    onSubmit: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val recognizerPrompt = stringResource(R.string.voice_recognizer_prompt)
    // The launcher callbacks and the recognizer listener are created once and outlive
    // recompositions, so they read the callbacks through these holders to reach the newest ones.
    val currentOnAction = rememberUpdatedState(onAction)
    val currentOnSubmit = rememberUpdatedState(onSubmit)
    var query by remember(initialQuery) { mutableStateOf(initialQuery) }
    // The recognizer listener outlives a new initialQuery, so it writes through this holder to the
    // query state of the newest composition.
    val setQuery = rememberUpdatedState<(String) -> Unit> { query = it }
    // isListening drives the mic button colors and label and the progress row. errorRes holds a
    // string resource id, or null when no error is shown.
    var isListening by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // The system-dialog button appears only when this is true and an error is also showing.
    var permissionDenied by remember { mutableStateOf(false) }
    // Holds the label and recognized flag of the last dispatched command. Editing the field does
    // not clear it; only the next dispatch replaces it.
    var lastDispatched by remember { mutableStateOf<VoiceActionFeedback?>(null) }
    // At most one recognizer exists per composition. It is created on the first inline listen,
    // reused after that, and destroyed on dispose.
    val recognizerRef = remember { mutableStateOf<SpeechRecognizer?>(null) }
    // A caller list wins even when it is empty, and an empty list hides the samples section.
    // Defaults are read once per context.
    val chips = samplePhrases ?: remember(context) { defaultVoiceSamplePhrases(context) }
    // Re-parsed only when the query changes. A blank query yields null, so no preview surface is
    // drawn.
    val previewAction = remember(query) {
        query.takeIf { it.isNotBlank() }?.let(VoiceCommandParser::parse)
    }
    val previewFeedback = remember(previewAction, context) {
        previewAction?.let { describeVoiceAction(context, it) }
    }

    // Trims the input and ignores it if empty, so "  mute tv " becomes "mute tv". The text is
    // parsed here in every case, so the last-executed line reflects this parser even when onSubmit
    // handles the text.
    fun dispatchText(raw: String) {
        val text = raw.trim()
        if (text.isEmpty()) return
        val action = VoiceCommandParser.parse(text)
        lastDispatched = describeVoiceAction(context, action)
        // A set onSubmit returns a non-null Unit, so the elvis branch runs onAction only when
        // onSubmit is null. The caller therefore receives exactly one of the two.
        currentOnSubmit.value?.invoke(text) ?: currentOnAction.value.invoke(action)
    }

    val dictationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        isListening = false
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Any finished result clears isListening first. A non-OK result such as a cancel returns
        // quietly and leaves any earlier error text unchanged.
        val heard = extractSpeechResult(result.data)
        if (heard != null) {
            query = heard
            errorRes = null
            permissionDenied = false
            // The field shows the heard text before it is dispatched, so the preview and the field
            // agree.
            dispatchText(heard)
        } else {
            errorRes = R.string.voice_no_match
        }
    }

    // Opens the system dictation activity; returns false when none is available or launching fails.
    fun launchSystemDictation(): Boolean {
        // Opens the system dictation activity and returns false when none is available or
        // launching fails. The intent carries the localized prompt. The error is cleared only
        // after a launch succeeds.
        val intent = buildRecognizeSpeechIntent(context, recognizerPrompt)
        return if (canResolveSpeechIntent(context, intent)) {
            // Launch exceptions are swallowed into false, so the caller picks the next fallback.
            try {
                dictationLauncher.launch(intent)
                errorRes = null
                true
            } catch (_: Throwable) {
                false
            }
        } else {
            false
        }
    }

    // Listens in place with a reused SpeechRecognizer, falling back to system dictation.
    fun startInlineRecognizer() {
        // Falls back in order: no recognition service leads to system dictation and then
        // voice_unavailable. A failed creation takes the same path. A failed startListening leads
        // to system dictation and then voice_recognition_failed.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            if (!launchSystemDictation()) {
                errorRes = R.string.voice_unavailable
            }
            return
        }
        // Runs only when no recognizer is stored yet, so the listener is attached once. It writes
        // into state remembered without keys, which stays the same objects across recompositions.
        // The query goes through setQuery instead.
        val recognizer = recognizerRef.value ?: try {
            SpeechRecognizer.createSpeechRecognizer(context).also { speech ->
                speech.setRecognitionListener(
                    object : RecognitionListener {
                        // Ready for speech means permission was accepted, so stale error and
                        // permission flags are cleared.
                        override fun onReadyForSpeech(params: Bundle?) {
                            isListening = true
                            errorRes = null
                            permissionDenied = false
                        }

                        override fun onBeginningOfSpeech() {
                            isListening = true
                        }

                        // Level and raw audio callbacks are ignored, and no meter is drawn.
                        override fun onRmsChanged(rmsdB: Float) = Unit

                        override fun onBufferReceived(buffer: ByteArray?) = Unit

                        override fun onEndOfSpeech() {
                            isListening = false
                        }

                        // Every error stops the listening display. The message comes from
                        // mapSpeechErrorToStringRes.
                        override fun onError(error: Int) {
                            isListening = false
                            // Only the permission error sets the flag that offers the
                            // system-dialog fallback.
                            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                                permissionDenied = true
                            }
                            errorRes = mapSpeechErrorToStringRes(error)
                        }

                        override fun onResults(results: Bundle?) {
                            isListening = false
                            // Final results behave like the dictation path: the field is filled
                            // and the command runs at once. No non-blank match shows
                            // voice_no_match.
                            val heard = extractSpeechBundleResult(results)
                            if (heard != null) {
                                setQuery.value(heard)
                                errorRes = null
                                dispatchText(heard)
                            } else {
                                errorRes = R.string.voice_no_match
                            }
                        }

                        // Partial results arrive because the intent asks for them. They only
                        // update the field text and never dispatch.
                        override fun onPartialResults(partialResults: Bundle?) {
                            val heard = extractSpeechBundleResult(partialResults)
                            if (heard != null) {
                                setQuery.value(heard)
                            }
                        }

                        override fun onEvent(eventType: Int, params: Bundle?) = Unit
                    },
                )
            }
        } catch (_: Throwable) {
            null
        } ?: run {
            // Reached when no recognizer was stored and creation threw or returned null. The
            // return exits startInlineRecognizer, not just this block.
            if (!launchSystemDictation()) {
                errorRes = R.string.voice_unavailable
            }
            return
        }

        // Stored before starting, so a failed start still leaves it reusable and reachable by
        // dispose.
        recognizerRef.value = recognizer
        val intent = buildRecognizeSpeechIntent(context, recognizerPrompt)
        // The same intent builder serves the dictation activity, so the inline and dialog paths
        // use the same extras.
        val started = try {
            recognizer.startListening(intent)
            true
        } catch (_: Throwable) {
            false
        }
        // Listening is shown at once instead of waiting for onReadyForSpeech. When the start
        // failed but dictation launched, the dictation result callback clears the flag later.
        if (started) {
            isListening = true
            errorRes = null
        } else if (!launchSystemDictation()) {
            isListening = false
            errorRes = R.string.voice_recognition_failed
        }
    }

    // The permission request result either continues into inline listening or records the denial.
    // The denial shows the permission message and may show the system-dialog button.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            permissionDenied = false
            startInlineRecognizer()
        } else {
            permissionDenied = true
            errorRes = R.string.voice_permission_denied
        }
    }

    fun onMicPressed() {
        // Acts as a toggle. While listening, a press asks the stored recognizer to stop and hides
        // the listening state without waiting for a callback.
        if (isListening) {
            try {
                recognizerRef.value?.stopListening()
            } catch (_: Throwable) {
                // Best-effort stop.
            }
            isListening = false
            return
        }

        errorRes = null
        // Permission is checked only when inline recognition exists. Otherwise the next
        // condition's call launches dictation itself, and its result only picks the branch.
        when {
            SpeechRecognizer.isRecognitionAvailable(context) -> {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    startInlineRecognizer()
                } else {
                    microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            launchSystemDictation() -> Unit
            else -> errorRes = R.string.voice_unavailable
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. On leaving, any session is
    // cancelled and the recognizer released.
    DisposableEffect(Unit) {
        onDispose {
            try {
                recognizerRef.value?.cancel()
                recognizerRef.value?.destroy()
            } catch (_: Throwable) {
                // Ignore teardown failures.
            } finally {
                // Cleared even if cancel or destroy throws, so a later composition never reuses a
                // destroyed recognizer.
                recognizerRef.value = null
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HubSection(
            titleRes = R.string.voice_section_title,
            iconRes = R.drawable.hub_scenes,
        ) {
            Text(
                text = stringResource(R.string.voice_section_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The target badge shows only for a non-blank label.
                if (!activeTargetLabel.isNullOrBlank()) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ) {
                        Text(
                            text = stringResource(R.string.voice_active_target, activeTargetLabel),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The weighted spacer pushes the templates button to the row's end. The button
                // exists only when a callback is given.
                onOpenMacroTemplates?.let { openTemplates ->
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = openTemplates,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(text = stringResource(R.string.voice_open_macros))
                    }
                }
            }
            // An edit that would exceed 256 characters is dropped whole. Pasting a 300-character
            // text leaves the previous text in place. IME Send dispatches just like the Run
            // button.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    if (it.length <= 256) {
                        query = it
                        errorRes = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = stringResource(R.string.voice_command_hint)) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing the text also clears the error, and the preview disappears
                        // because the query becomes blank.
                        IconButton(
                            onClick = {
                                query = ""
                                errorRes = null
                            },
                        ) {
                            Icon(
                                imageVector = VoiceCloseIcon,
                                contentDescription = stringResource(R.string.voice_clear_command),
                            )
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { dispatchText(query) }),
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While listening, the button switches to tertiary colors and its labels switch to
                // the listening and stop strings.
                FilledTonalButton(
                    onClick = { onMicPressed() },
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = if (isListening) {
                        ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.tertiary,
                            contentColor = MaterialTheme.colorScheme.onTertiary,
                        )
                    } else {
                        ButtonDefaults.filledTonalButtonColors()
                    },
                ) {
                    Icon(
                        imageVector = VoiceMicIcon,
                        contentDescription = stringResource(
                            if (isListening) R.string.voice_mic_stop else R.string.voice_mic_speak,
                        ),
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(
                            if (isListening) R.string.voice_mic_listening else R.string.voice_mic_speak,
                        ),
                    )
                }
                // Disabled for a blank query. The weight gives this button the row width the mic
                // button leaves free.
                Button(
                    onClick = { dispatchText(query) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = query.isNotBlank(),
                ) {
                    Text(text = stringResource(R.string.voice_run_command))
                }
            }
            // The polite live region lets accessibility services announce the listening state
            // without interrupting speech.
            if (isListening) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = stringResource(R.string.voice_status_listening),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Recognized commands use secondary container colors. Unrecognized text uses
            // surfaceVariant, so the user sees before sending whether the parser understood.
            previewFeedback?.let { feedback ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    shape = MaterialTheme.shapes.medium,
                    color = if (feedback.recognized) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                    contentColor = if (feedback.recognized) {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                ) {
                    Text(
                        text = feedback.label,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Formatted into voice_last_executed with the stored label.
            lastDispatched?.let { feedback ->
                Text(
                    text = stringResource(R.string.voice_last_executed, feedback.label),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            errorRes?.let { HubError(messageRes = it) }
            // Offered only after a permission denial while an error shows. The intent is built
            // without a prompt here, which does not matter because intent resolution ignores
            // extras.
            if (errorRes != null && permissionDenied) {
                if (canResolveSpeechIntent(context, buildRecognizeSpeechIntent(context))) {
                    OutlinedButton(
                        onClick = {
                            if (!launchSystemDictation()) {
                                errorRes = R.string.voice_unavailable
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(text = stringResource(R.string.voice_use_system_dialog))
                    }
                }
            }
            if (chips.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.voice_samples_heading),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A tapped chip replaces the field text and dispatches at once, with no
                    // separate Run step.
                    chips.forEach { phrase ->
                        SuggestionChip(
                            onClick = {
                                query = phrase
                                errorRes = null
                                dispatchText(phrase)
                            },
                            label = { Text(text = phrase) },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null or blank target returns base unchanged. Otherwise both strings are formatted into
 * voice_action_with_target.
 */
private fun withTarget(context: Context, base: String, target: String?): String =
    if (target.isNullOrBlank()) base else context.getString(R.string.voice_action_with_target, base, target)

/**
 * Maps each VoiceAction to a label and a recognized flag. Only Unrecognized yields false. The when
 * has no else, so a new VoiceAction type must get a branch here. SwitchInput shows the input with
 * underscores turned into spaces, so "hdmi_2" reads "hdmi 2". RunScene, SwitchDevice, Channel and
 * Media ignore any target.
 */
internal fun describeVoiceAction(context: Context, action: VoiceAction): VoiceActionFeedback {
    return when (action) {
        is VoiceAction.VolumeDelta -> {
            // Zero counts as up. A negative delta is shown by its magnitude, so -5 formats
            // voice_action_volume_down with 5.
            val base = if (action.delta >= 0) {
                context.getString(R.string.voice_action_volume_up, action.delta)
            } else {
                context.getString(R.string.voice_action_volume_down, -action.delta)
            }
            VoiceActionFeedback(label = withTarget(context, base, action.target), recognized = true)
        }
        is VoiceAction.SetMute -> {
            // A null muted value means toggle, not unmute.
            val base = when (action.muted) {
                null -> context.getString(R.string.voice_action_mute_toggle)
                true -> context.getString(R.string.voice_action_mute)
                false -> context.getString(R.string.voice_action_unmute)
            }
            VoiceActionFeedback(label = withTarget(context, base, action.target), recognized = true)
        }
        is VoiceAction.Power -> {
            // A null power value also means toggle.
            val base = when (action.on) {
                true -> context.getString(R.string.voice_action_power_on)
                false -> context.getString(R.string.voice_action_power_off)
                null -> context.getString(R.string.voice_action_power_toggle)
            }
            VoiceActionFeedback(label = withTarget(context, base, action.target), recognized = true)
        }
        is VoiceAction.Channel -> {
            val label = if (action.delta >= 0) {
                context.getString(R.string.voice_action_channel_up)
            } else {
                context.getString(R.string.voice_action_channel_down)
            }
            // Channel labels use only the sign of delta, so its size never appears.
            VoiceActionFeedback(label = label, recognized = true)
        }
        is VoiceAction.SwitchInput -> VoiceActionFeedback(
            label = context.getString(
                R.string.voice_action_switch_input,
                action.input.replace('_', ' ')
            ),
            recognized = true,
        )
        is VoiceAction.Media -> {
            // Known command strings map to localized names. Any other command is shown raw, with
            // underscores turned into spaces.
            val commandLabel = when (action.command) {
                "play_pause" -> context.getString(R.string.voice_media_play_pause)
                "pause" -> context.getString(R.string.voice_media_pause)
                "play" -> context.getString(R.string.voice_media_play)
                "stop" -> context.getString(R.string.voice_media_stop)
                "next" -> context.getString(R.string.voice_media_next)
                "previous" -> context.getString(R.string.voice_media_previous)
                "rewind" -> context.getString(R.string.voice_media_rewind)
                "fast_forward" -> context.getString(R.string.voice_media_fast_forward)
                else -> action.command.replace('_', ' ')
            }
            VoiceActionFeedback(
                label = context.getString(R.string.voice_action_media, commandLabel),
                recognized = true,
            )
        }
        is VoiceAction.Search -> VoiceActionFeedback(
            label = withTarget(
                context,
                context.getString(R.string.voice_action_search, action.query),
                action.target,
            ),
            recognized = true,
        )
        is VoiceAction.TypeText -> VoiceActionFeedback(
            label = withTarget(
                context,
                context.getString(R.string.voice_action_type, action.text),
                action.target,
            ),
            recognized = true,
        )
        is VoiceAction.LaunchApp -> VoiceActionFeedback(
            label = withTarget(
                context,
                context.getString(R.string.voice_action_launch_app, action.appName),
                action.target,
            ),
            recognized = true,
        )
        is VoiceAction.RunScene -> VoiceActionFeedback(
            label = context.getString(R.string.voice_action_run_scene, action.sceneQuery),
            recognized = true,
        )
        is VoiceAction.SwitchDevice -> VoiceActionFeedback(
            label = context.getString(R.string.voice_action_switch_device, action.deviceQuery),
            recognized = true,
        )
        is VoiceAction.Unrecognized -> VoiceActionFeedback(
            label = context.getString(R.string.voice_action_unrecognized),
            recognized = false,
        )
    }
}

/**
 * Eight localized sample phrases in a fixed order, used when the caller passes no list.
 */
internal fun defaultVoiceSamplePhrases(context: Context): List<String> = listOf(
    context.getString(R.string.voice_sample_volume_up),
    context.getString(R.string.voice_sample_mute_tv),
    context.getString(R.string.voice_sample_hdmi_2),
    context.getString(R.string.voice_sample_play_pause),
    context.getString(R.string.voice_sample_search),
    context.getString(R.string.voice_sample_movie_night),
    context.getString(R.string.voice_sample_goodnight),
    context.getString(R.string.voice_sample_bedroom_ac),
)

/**
 * True when either path can work: an inline recognition service or a resolvable dictation
 * activity.
 */
internal fun isSpeechInputSupported(context: Context): Boolean =
    SpeechRecognizer.isRecognitionAvailable(context) ||
        canResolveSpeechIntent(context, buildRecognizeSpeechIntent(context))

/**
 * Asks for the free-form model, partial results and up to three results, and names this package as
 * the caller. The prompt is added only when non-blank.
 */
internal fun buildRecognizeSpeechIntent(
    context: Context,
    prompt: String? = null,
): Intent {
    return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        if (!prompt.isNullOrBlank()) {
            putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        }
    }
}

/**
 * Any exception during resolution counts as not resolvable.
 */
internal fun canResolveSpeechIntent(context: Context, intent: Intent): Boolean = try {
    intent.resolveActivity(context.packageManager) != null
} catch (_: Throwable) {
    false
}

/**
 * Returns null for missing data, a missing extra or all-blank matches. Otherwise it returns the
 * first non-blank match trimmed, so ["", " play "] gives "play".
 */
internal fun extractSpeechResult(data: Intent?): String? {
    val matches = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?: return null
    return matches.firstOrNull { it.isNotBlank() }?.trim()
}

/**
 * Same selection rule as extractSpeechResult, read from a recognizer results bundle.
 */
internal fun extractSpeechBundleResult(results: Bundle?): String? {
    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return null
    return matches.firstOrNull { it.isNotBlank() }?.trim()
}

internal fun mapSpeechErrorToStringRes(errorCode: Int): Int = when (errorCode) {
    // Both network codes share one message, and no-match and speech timeout share another. Any
    // other code falls to voice_recognition_failed.
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> R.string.voice_network_error

    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.voice_permission_denied

    SpeechRecognizer.ERROR_NO_MATCH,
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
    -> R.string.voice_no_match

    else -> R.string.voice_recognition_failed
}

/**
 * Built lazily like the mic icon, as one closed path filled black on the same 24-unit viewport. It
 * is drawn by the field's clear button.
 */
private val VoiceCloseIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "VoiceClose",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder()
            .apply {
                moveTo(19f, 6.41f)
                lineTo(17.59f, 5f)
                lineTo(12f, 10.59f)
                lineTo(6.41f, 5f)
                lineTo(5f, 6.41f)
                lineTo(10.59f, 12f)
                lineTo(5f, 17.59f)
                lineTo(6.41f, 19f)
                lineTo(12f, 13.41f)
                lineTo(17.59f, 19f)
                lineTo(19f, 17.59f)
                lineTo(13.41f, 12f)
                close()
            }
            .nodes,
        fill = SolidColor(Color.Black),
    ).build()
}
