/*
 * Renders the control screen for one saved infrared remote and turns button presses into
 * transmissions. TvIrPanel picks one layout per profile: a dedicated panel for each of two AC
 * protocols, a catalog AC panel, the fixed TV grid with its round direction pad, or a three-wide
 * grid of the profile's own buttons. Every key reaches the local press function, which gets a
 * signal from the profile using the current toggle bit, updates the toggle and error state, then
 * sends on the IO dispatcher under a shared mutex. IrKeyRow and IrDirectionPad arrange keys, and
 * IrDeckKey decides whether a key is a plain button or a press-and-hold surface whose held send is
 * cancelled on release.
 */
package dev.ralvilia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.SendResult
import dev.ralvilia.ir.UnionaireArtify
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// The fixed TV layout: control rows 0-4 (rows 1-3 hold the d-pad), then the number pad from row 5.
private val tvRows = listOf(
    listOf(Key("POWER", R.string.power), Key("INPUT", R.string.input), Key("MUTE", R.string.mute)),
    listOf(Key("VOLUME_UP", R.string.volume_up, true), Key("UP", R.string.up), Key("CHANNEL_UP", R.string.channel_up, true)),
    listOf(Key("LEFT", R.string.left), Key("OK", R.string.ok), Key("RIGHT", R.string.right)),
    listOf(Key("VOLUME_DOWN", R.string.volume_down, true), Key("DOWN", R.string.down), Key("CHANNEL_DOWN", R.string.channel_down, true)),
    listOf(Key("BACK", R.string.back), Key("HOME", R.string.home), Key("MENU", R.string.menu)),
    listOf(Key("1"), Key("2"), Key("3")),
    listOf(Key("4"), Key("5"), Key("6")),
    listOf(Key("7"), Key("8"), Key("9")),
    listOf(Key("0")),
)

/**
 * Every branch ends with ProfileQrPanel. Each of the three AC branches returns early, so none of
 * the key grids below them is composed for those profiles.
 */
@Composable
internal fun TvIrPanel(
    profile: RemoteProfile,
    transmitter: IrTransmitter,
    onClose: () -> Unit,
    onImport: () -> Unit,
    headerContent: @Composable () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val record = LocalActionRecorder.current
    // Toggle bit handed to [RemoteProfile.press]; flipped after every mapped press.
    // Keyed on the profile so it starts fresh for each remote.
    var toggle by remember(profile.id) { mutableStateOf(false) }
    // Message for the last press that failed, or null when it went through. Keyed on
    // the profile so an error from one remote doesn't show on another.
    var problem by remember(profile.id) { mutableStateOf<Int?>(null) }
    // Remembered without a key, so the same lock outlives profile changes and serializes sends
    // across every key on this screen.
    val sending = remember { Mutex() }
    // UNDISPATCHED runs the body on the caller's thread up to its first suspension, so the signal
    // lookup, haptics, toggle flip and error reset happen during the tap itself, before the IO
    // hop. The returned Job is what a held gesture cancels on release.
    fun press(key: Key, held: Boolean): Job =
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The toggle read here is the value before this press flips it. Starting from false,
            // the first press sends with false, the second with true, and so on.
            val signal = profile.press(key.code, toggle)
            if (signal == null) {
                // Not a send failure: this remote has no such button.
                problem = R.string.unmapped_key
            } else {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                toggle = !toggle
                // Clearing the error before the send means a stale message disappears as soon as a
                // new mapped press starts, even if that press later fails.
                problem = null
                val result = withContext(Dispatchers.IO) {
                    // Serialized so overlapping presses don't transmit at once. Held presses keep
                    // repeating until their coroutine is cancelled when the finger lifts.
                    sendPress(sending, transmitter, held, signal)
                }
                // Only single presses are recorded, with whether the send succeeded. Held sends
                // never reach the recorder.
                if (!held) record("ir.press", profile.name, result == SendResult.SENT)
                // Any result other than SENT shows the send error, replacing the null set before
                // the send.
                if (result != SendResult.SENT) problem = R.string.ir_send_error
            }
        }

    HubBack(R.string.ir_saved, onClose)
    headerContent()
    Text(profile.name, style = MaterialTheme.typography.headlineMedium)
    // Profiles that are not verified carry a notice.
    if (!profile.verified) {
        Surface(
            shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Text(
                stringResource(R.string.ir_unverified_notice),
                modifier = Modifier.padding(10.dp),
            )
        }
    }
    // Shared by whichever panel this is.
    problem?.let { HubError(it) }
    // An exact protocol string match. These profiles get their own panel and no import button.
    if (profile.acProtocol == UnionaireArtify.ID) {
        HubSection(R.string.ir_controls, R.drawable.hub_infrared) {
            UnionairePanel(profile, transmitter)
        }
        ProfileQrPanel(profile)
        return
    }
    if (profile.acProtocol == LgAc.ID) {
        HubSection(R.string.ir_controls, R.drawable.hub_infrared) {
            AcPanel(profile, transmitter)
            OutlinedButton(onClick = onImport) { Text(stringResource(R.string.import_buttons)) }
        }
        ProfileQrPanel(profile)
        return
    }

    // An AC with no protocol string falls back to the catalog panel. An AC with an unrecognised
    // protocol string fails all three checks and drops through to the generic grid below.
    if (profile.deviceType == "AC" && profile.acProtocol == null) {
        HubSection(R.string.ir_controls, R.drawable.hub_infrared) {
            CatalogAcPanel(profile, transmitter)
            OutlinedButton(onClick = onImport) { Text(stringResource(R.string.import_buttons)) }
        }
        ProfileQrPanel(profile)
        return
    }

    // TVs and set-top boxes get the fixed layout. Any other appliance shows its own
    // buttons in their saved order, three to a row, labelled where the code is known.
    val keyRows: List<List<Key>> =
        if (profile.deviceType in setOf("TV", "SET_TOP_BOX")) tvRows
        else profile.buttons.keys.map { code ->
            Key(code, when (code) {
                "POWER" -> R.string.power
                "VOLUME_UP" -> R.string.volume_up
                "VOLUME_DOWN" -> R.string.volume_down
                "MUTE" -> R.string.mute
                "UP" -> R.string.up
                "DOWN" -> R.string.down
                "LEFT" -> R.string.left
                "RIGHT" -> R.string.right
                "OK" -> R.string.ok
                "BACK" -> R.string.back
                "MENU" -> R.string.menu
                "SWING", "OSCILLATE" -> R.string.swing
                "SPEED" -> R.string.speed
                "MODE" -> R.string.mode
                "TIMER" -> R.string.timer
                "INPUT" -> R.string.input
                else -> null
            })
        }.chunked(3)

    // Generic remotes get a short hint.
    if (profile.deviceType !in setOf("TV", "SET_TOP_BOX")) Text(stringResource(R.string.generic_controls_hint))

    // The TV layout is drawn piece by piece rather than from keyRows. It shows row 0, then a pad
    // built from UP, LEFT, OK, RIGHT and DOWN, then the outer volume and channel keys of rows 1
    // and 3 as two-key rows, then row 4. The generic grid in keyRows is built either way but used
    // only in the else branch. Any code missing from the label table falls back in IrDeckKey, so
    // "SLEEP_MODE" shows as "SLEEP MODE". Seven buttons chunk into rows of 3, 3 and 1.
    if (profile.deviceType in setOf("TV", "SET_TOP_BOX")) {
        HubSection(R.string.ir_controls) {
            // Keep the remote's layout left-to-right in RTL locales.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                IrKeyRow(tvRows[0], profile, ::press)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    IrDirectionPad(profile, ::press)
                }
                IrKeyRow(listOf(tvRows[1][0], tvRows[1][2]), profile, ::press)
                IrKeyRow(listOf(tvRows[3][0], tvRows[3][2]), profile, ::press)
                IrKeyRow(tvRows[4], profile, ::press)
            }
            // Only mention holding when some repeating key is mapped.
            if (tvRows.flatten().any { it.repeats && profile.buttons.containsKey(it.code) }) {
                Text(stringResource(R.string.hold_to_repeat), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // drop(5) leaves the four number rows. The lone "0" row has one weighted key, so that key
        // spans the full width.
        HubSection(R.string.ir_numbers) { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { tvRows.drop(5).forEach { IrKeyRow(it, profile, ::press) } } }
    } else {
        HubSection(R.string.ir_controls) { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { keyRows.forEach { IrKeyRow(it, profile, ::press) } } }
    }
    ProfileQrPanel(profile)
}

/**
 * Each key gets weight 1f, so keys in a row share its width equally whatever the row's length.
 */
@Composable
private fun IrKeyRow(keys: List<Key>, profile: RemoteProfile, press: (Key, Boolean) -> Job) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        keys.forEach { key ->
            IrDeckKey(key, profile, press, Modifier.weight(1f))
        }
    }
}

@Composable
private fun IrDirectionPad(profile: RemoteProfile, press: (Key, Boolean) -> Job) {
    // Capped at 216dp wide and forced square, so the circle stays round on wide screens.
    Surface (Modifier.widthIn(max = 216.dp).fillMaxWidth().aspectRatio(1f), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainer, border = BorderStroke(1.dp, airPadGradient())) {
        Column (Modifier.padding(14.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The rotation angles assume the chevron points right at 0°: -90 turns it up, 180
            // left, 90 down. OK passes no angle and shows its text label.
            IrDeckKey(tvRows[1][1], profile, press, Modifier.width(58.dp), -90f)
            Row (horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                IrDeckKey(tvRows[2][0], profile, press, Modifier.weight(1f), 180f)
                IrDeckKey(tvRows[2][1], profile, press, Modifier.weight(1f))
                IrDeckKey(tvRows[2][2], profile, press, Modifier.weight(1f), 0f)
            }
            IrDeckKey(tvRows[3][1], profile, press, Modifier.width(58.dp), 90f)
        }
    }
}

@Composable
private fun IrDeckKey(
    key: Key,
    profile: RemoteProfile,
    press: (Key, Boolean) -> Job,
    modifier: Modifier,
    direction: Float? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Number keys have no translated name — the label is the digit.
    val label = key.label?.let { stringResource(it) }
        ?: key.code.toIntOrNull()?.let { stringResource(R.string.ir_number_key, it) }
        ?: key.code.replace('_', ' ')
    // A button the profile never captured is shown but inert.
    val mapped = profile.buttons.containsKey(key.code)
    // The 48dp minimum height applies to both the surface and the button forms.
    val box = modifier.heightIn(min = 48.dp)
    // Repeat needs press-and-hold, which a plain button's onClick does not observe, so
    // repeating keys get a surface the tap gestures are applied to directly.
    if (key.repeats && mapped) {
        // pointerInput below restarts only when the profile id or key code changes. Reading these
        // lambdas through updated state lets a long-lived gesture coroutine still call the latest
        // press.
        val start by rememberUpdatedState({ press(key, true) })
        val click by rememberUpdatedState({ press(key, false) })
        // Touch, keyboard and accessibility are wired separately. Enter or Space on key-up and an
        // accessibility click send a single non-held press, and other key events are left
        // unconsumed.
        Surface(
            box
                .semantics { role = Role.Button; onClick { click(); true } }
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyUp ||
                        event.key !in listOf(androidx.compose.ui.input.key.Key.Enter, androidx.compose.ui.input.key.Key.Spacebar)
                    ) return@onKeyEvent false
                    click()
                    true
                }
                .focusable()
                .pointerInput(profile.id, key.code) {
                    // onPress fires on every touch down and no onTap is given. So even a quick tap
                    // on a repeating key starts a held send, which is cancelled once
                    // tryAwaitRelease returns on lift or gesture cancellation.
                    detectTapGestures(onPress = {
                        // The held send runs until the finger lifts.
                        val job = start()
                        tryAwaitRelease()
                        job.cancel()
                    })
                },
            shape = RoundedCornerShape(16.dp),
            color = colors.primaryContainer,
            contentColor = colors.onPrimaryContainer,
        ) { Box(contentAlignment = Alignment.Center) { Text(label, Modifier.padding(8.dp), textAlign = TextAlign.Center) } }
    } else {
        // Only POWER and OK get accent colours. Every other key uses the default tonal colours.
        val buttonColors = when (key.code) {
            "POWER" -> ButtonDefaults.filledTonalButtonColors(containerColor = colors.tertiary, contentColor = colors.onTertiary)
            "OK" -> ButtonDefaults.filledTonalButtonColors(containerColor = colors.primary, contentColor = colors.onPrimary)
            else -> ButtonDefaults.filledTonalButtonColors()
        }
        // enabled follows mapped, so an uncaptured button is still laid out but cannot be pressed.
        FilledTonalButton({ press(key, false) }, box, enabled = mapped, colors = buttonColors, contentPadding = PaddingValues(5.dp)) {
            // Direction-pad arrows show a rotated chevron, with the label kept as its content
            // description.
            if (direction == null) {
                Text(label, textAlign = TextAlign.Center)
            } else {
                Icon(
                    painterResource(R.drawable.hub_chevron),
                    label,
                    Modifier.size(22.dp).rotate(direction),
                )
            }
        }
    }
}
