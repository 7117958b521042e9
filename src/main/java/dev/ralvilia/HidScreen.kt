/*
 * Shows a Compose screen that drives an Android HID controller: it builds the controller and a
 * view model over it, follows the controller's state flow, and picks what to show from that state.
 * While the state is not Connected, it shows setup text, permission or start buttons, and a list
 * of bonded hosts that can be connected to. Once connected, HidControls offers a touchpad, a
 * keyboard and a media mode, sends input through the view model, and passes each key, media or
 * click result to the local action recorder. A refresh counter, bumped by the launcher callbacks
 * and the refresh button, forces the host list to be read again.
 */
package dev.ralvilia

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.hid.ConsumerKey
import dev.ralvilia.hid.HidState
import dev.ralvilia.hid.PointerAction
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.hid.UsKeymap

@Composable
fun HidScreen(settings: TouchSettings) {
    val context = LocalContext.current
    // Keyed on the context, so the controller is built once per context and given the application
    // context rather than the screen's own.
    val controller = remember(context) { AndroidHidController(context.applicationContext) }
    // Keyed on the controller, so a new controller also gets a new view model.
    val model = remember(controller) { HidViewModel(controller) }
    val state by controller.state.collectAsState()
    // Only a counter: bumping it changes the key of the hosts remember below, so hosts() is called
    // again even when the state has not changed.
    var refresh by remember { mutableIntStateOf(0) }
    var problem by remember { mutableStateOf<Int?>(null) }
    // The callback ignores which permissions were granted; it always calls start again and bumps
    // refresh, so the state and host list are read afresh either way.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { controller.start(); refresh++ }
    // The discoverable result is not inspected; it only triggers a host reload.
    val discoverable = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refresh++ }
    // Starts the controller when this screen enters composition; the returned
    // HidControllerTeardown is the dispose result, so it runs when the screen leaves or the
    // controller key changes.
    DisposableEffect(controller) { controller.start(); HidControllerTeardown(model, controller) }
    // Recomputed whenever the collected state or the refresh counter changes.
    val hosts = remember(state, refresh) { controller.hosts() }
    HubPage {
        if (state !is HidState.Connected) {
            HubIntro(R.string.bluetooth, R.string.bluetooth_detail)
        }
        when (val current = state) {
            is HidState.Connected -> {
                // Clears the view model before telling the controller to disconnect.
                HubConnection(current.host.name, R.drawable.hub_bluetooth) {
                    model.clear(); controller.disconnect()
                }
                // The host name is passed down only to label the recorded actions.
                HidControls(model, settings, current.host.name)
            }
            is HidState.Unavailable -> HubSection(R.string.bluetooth_setup, R.drawable.hub_bluetooth) {
                // Exhaustive over the four reasons, each mapped to its own message.
                val message = when (current.reason) {
                    HidState.Reason.PROFILE -> R.string.hid_unavailable
                    HidState.Reason.PERMISSION -> R.string.hid_permissions
                    HidState.Reason.VERSION -> R.string.hid_version
                    HidState.Reason.DISABLED -> R.string.bluetooth_off
                }
                Text(stringResource(message))
                // The grant button appears only on API 31 and above, where BLUETOOTH_CONNECT and
                // BLUETOOTH_ADVERTISE are runtime permissions; below that, a PERMISSION reason
                // shows only the message.
                if (current.reason == HidState.Reason.PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Button(onClick = {
                        permission.launch(
                            arrayOf(
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                            ),
                        )
                    }) { Text(stringResource(R.string.grant_bluetooth)) }
                } else if (current.reason == HidState.Reason.DISABLED) {
                    // For a disabled adapter the button just calls start again.
                    OutlinedButton(onClick = { controller.start() }) {
                        Text(stringResource(R.string.enable_bluetooth))
                    }
                }
            }
            else -> HubSection(R.string.bluetooth_setup, R.drawable.hub_bluetooth) {
                Text(
                    stringResource(
                        if (current is HidState.Connecting) R.string.connecting else R.string.hid_pair_help,
                    ),
                )
                // Discoverable, refresh and host buttons appear only in Registered or
                // Disconnected; Connecting and any other state show just the text above.
                if (current == HidState.Registered || current == HidState.Disconnected) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Checks the advertise permission first; if it is missing, only that one
                        // is requested, and its callback restarts the controller and refreshes.
                        OutlinedButton(onClick = {
                            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                permission.launch(arrayOf(android.Manifest.permission.BLUETOOTH_ADVERTISE))
                            } else {
                                // If the discoverable request cannot be launched, the failure is
                                // caught and shown as the unavailable message instead of ending
                                // the click handler with an exception.
                                runCatching {
                                    // Asks the system for 120 seconds of discoverability.
                                    discoverable.launch(
                                        Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(
                                            android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                                            120,
                                        ),
                                    )
                                }.onFailure { problem = R.string.hid_unavailable }
                            }
                        }) { Text(stringResource(R.string.make_discoverable)) }
                    }
                    // Refresh always reloads hosts, and also restarts the controller when the
                    // state is Disconnected.
                    OutlinedButton(onClick = {
                        refresh++
                        if (current == HidState.Disconnected) controller.start()
                    }) { Text(stringResource(R.string.refresh_hosts)) }
                    if (hosts.isEmpty()) Text(stringResource(R.string.no_bonded_hosts)) else {
                        Text(stringResource(R.string.bluetooth_hosts), style = MaterialTheme.typography.titleMedium)
                    }
                    // One full-width button per bonded host; a tap asks the controller to connect
                    // to that host.
                    hosts.forEach { host ->
                        Button(
                            onClick = { controller.connect(host) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(host.name) }
                    }
                }
            }
        }
        // Shown below the content whatever the current state is.
        problem?.let { HubError(it) }
    }
}

@Composable
private fun HidControls(model: HidViewModel, settings: TouchSettings, host: String) {
    // Called as record(action, host, success) for each key, media or click sent below.
    val record = LocalActionRecorder.current
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<Int?>(null) }
    val modifiers by model.modifiers.collectAsState()
    // The selected mode is stored as its string resource id and kept across recreation; any id
    // other than keyboard or media falls to the touchpad branch.
    var mode by rememberSaveable { mutableIntStateOf(R.string.touchpad) }
    val modes = listOf(R.string.touchpad, R.string.mode_keyboard, R.string.mode_media)
    HubModes(modes, mode, { mode = it })
    when (mode) {
        R.string.mode_keyboard -> HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(256) },
                label = { Text(stringResource(R.string.type_text)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Only SENT clears the field and the message; text the view model cannot type and send
            // failures keep the text and show their own message, and both are recorded as failed.
            Button(
                onClick = {
                    when (model.type(text)) {
                        HidViewModel.Outcome.SENT -> { record("hid.key", host, true); text = ""; message = null }
                        HidViewModel.Outcome.UNSUPPORTED_TEXT -> { record("hid.key", host, false); message = R.string.hid_unicode }
                        HidViewModel.Outcome.FAILED -> { record("hid.key", host, false); message = R.string.send_failed }
                    }
                }, enabled = text.isNotEmpty(),
            ) { Text(stringResource(R.string.send_text)) }
            message?.let { HubError(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A chip is selected when its mask shares a bit with the current modifiers: the
                // infix and binds before the comparison, so with only CTRL held, the ALT chip's
                // AND gives 0 and it shows unselected.
                listOf(
                    R.string.mod_ctrl to UsKeymap.CTRL,
                    R.string.mod_alt to UsKeymap.ALT,
                    R.string.mod_shift to UsKeymap.SHIFT,
                    R.string.mod_win to UsKeymap.GUI,
                ).forEach { (label, mask) ->
                    FilterChip(
                        selected = modifiers and mask != 0,
                        onClick = { model.toggleModifier(mask) },
                        label = { Text(stringResource(label)) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
            }
            val basic = mapOf(
                "esc" to R.string.escape,
                "tab" to R.string.key_tab,
                "enter" to R.string.key_enter,
                "backspace" to R.string.key_backspace,
                "up" to R.string.up,
                "down" to R.string.down,
                "left" to R.string.left,
                "right" to R.string.right,
            )
            // The eight named keys keep their map order and are followed by f1 to f12, giving 20
            // names, which chunked(4) lays out as five rows of four.
            val names = basic.keys.toList() + (1..12).map { "f$it" }
            names.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Names missing from basic are function keys: f7 drops its first character and
                    // parses to 7, which fills the function key label.
                    row.forEach { name ->
                        val label = basic[name]?.let { stringResource(it) }
                            ?: stringResource(R.string.function_key, name.drop(1).toInt())
                        // The recorded success is whatever model.key returns for the key looked up
                        // by name.
                        OutlinedButton(
                            onClick = { record("hid.key", host, model.key(UsKeymap.special.getValue(name))) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            contentPadding = PaddingValues(4.dp),
                        ) { Text(label) }
                    }
                }
            }
            // Each shortcut pairs a usage code with one modifier mask; five entries chunked by
            // three give a row of three and a row of two, and weight(1f) splits each row's width
            // evenly.
            listOf(
                Triple(R.string.copy, 0x06, UsKeymap.CTRL),
                Triple(R.string.paste, 0x19, UsKeymap.CTRL),
                Triple(R.string.undo, 0x1d, UsKeymap.CTRL),
                Triple(R.string.switch_apps, 0x2b, UsKeymap.ALT),
                Triple(R.string.show_desktop, 0x07, UsKeymap.GUI),
            ).chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (label, usage, mask) ->
                        OutlinedButton(onClick = { record("hid.key", host, model.key(usage, mask)) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), contentPadding = PaddingValues(6.dp)) { Text(stringResource(label)) }
                    }
                }
            }
        }
        R.string.mode_media -> HubSection(R.string.media_controls) {
            // Six media keys chunked by three give two rows of three.
            listOf(
                ConsumerKey.PLAY_PAUSE to R.string.play_pause,
                ConsumerKey.PREVIOUS to R.string.previous,
                ConsumerKey.NEXT to R.string.next,
                ConsumerKey.VOLUME_UP to R.string.volume_up,
                ConsumerKey.VOLUME_DOWN to R.string.volume_down,
                ConsumerKey.MUTE to R.string.mute,
            ).chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (key, label) ->
                        OutlinedButton(onClick = { record("hid.media", host, model.media(key)) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), contentPadding = PaddingValues(6.dp)) { Text(stringResource(label)) }
                    }
                }
            }
        }
        else -> TouchPad(settings, { mode = R.string.mode_keyboard }) {
            // Every pointer action is sent, but only button actions are recorded, so movement does
            // not add entries to the record.
            val sent = model.pointer(it)
            if (it is PointerAction.Button) record("hid.click", host, sent)
        }
    }
}
