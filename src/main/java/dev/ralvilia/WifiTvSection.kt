/*
 * Builds the Smart TV screen: the saved TVs from WifiTvStore, a section to find a TV or type one
 * in, and controls for the saved TV whose id matches the store's selected id. The store's flows
 * drive the lists. Taps launch coroutines that write to the store or call WifiTvClient. Outcomes
 * come back through two shared states that every subsection receives: errorMessage for failures
 * and statusNotice for confirmations. Key presses from buttons and the touchpad all go through
 * pressWifiTvKey. The app list and device info are remembered per TV id, so they reset when
 * another TV is selected.
 */
package dev.ralvilia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.DiscoveredTv
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.TvDeviceInfo
import dev.ralvilia.tv.TvDiscovery
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.TvTouchpadGesture
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import kotlinx.coroutines.launch

/**
 * The Smart TVs mode of the Computer tab: the saved TVs (select, forget), finding TVs on the LAN
 * or adding one by hand, and for the selected TV its keys, touchpad, keyboard and search, apps,
 * device info and wake-on-LAN. Every command sent to a TV is reported through [recordAction] as
 * ("tv.press", "<TV name>:<what>", sent). It is a plain column: place it in a scrolling page.
 */
@Composable
fun WifiTvSection(
    wifiTvStore: WifiTvStore,
    wifiTvClient: WifiTvClient,
    recordAction: (type: String, target: String, sent: Boolean) -> Unit = { _, _, _ -> },
    tvDiscovery: TvDiscovery = remember { TvDiscovery() },
) {
    // Selection and removal coroutines run in this scope and are cancelled when the section leaves
    // composition.
    val scope = rememberCoroutineScope()
    val devices by wifiTvStore.devices.collectAsState(initial = emptyList())
    // Until the store emits, devices is empty and selectedId is null, so the first frame shows no
    // active TV.
    val selectedId by wifiTvStore.selectedId.collectAsState(initial = null)
    // This is null when nothing is selected or the selected id matches no saved device; the
    // controls are then hidden.
    val active = devices.firstOrNull { it.id == selectedId }
    // Both hold string resource ids, and null hides them. AddTvSection and TvControls write to the
    // same states, so the last writer's message is the one shown.
    val errorMessage = remember { mutableStateOf<Int?>(null) }
    val statusNotice = remember { mutableStateOf<Int?>(null) }
    // The TV waiting for confirmation of its removal; a non-null value shows the dialog below.
    val confirmRemove = remember { mutableStateOf<WifiTvDevice?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        errorMessage.value?.let { HubError(it) }
        statusNotice.value?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        HubSection(R.string.tv_wifi_saved, R.drawable.ic_quick_remote) {
            if (devices.isEmpty()) {
                // With no saved TVs this empty state is shown, and the forEach below draws no
                // rows.
                HubEmpty(R.drawable.ic_quick_remote, R.string.tv_wifi_empty_title, R.string.tv_wifi_empty_detail)
            }
            // Selecting runs WifiTvSelect in a coroutine; the radio state then follows the store's
            // selectedId flow, not a local flag.
            devices.forEach { tv ->
                SavedTvRow(
                    tv = tv,
                    selected = tv.id == selectedId,
                    onSelect = { scope.launch { WifiTvSelect(wifiTvStore, tv)() } },
                    onRemove = { confirmRemove.value = tv },
                )
            }
        }
        // Both sections get the saved devices and the shared message states, so a discovered TV
        // that is already saved can be marked and additions can report back.
        AddTvSection(wifiTvStore, tvDiscovery, devices, errorMessage, statusNotice)
        // Controls appear only for a selected TV that is still in the saved list.
        if (active != null) {
            TvControls(active, wifiTvClient, recordAction, errorMessage, statusNotice)
        }
    }

    // The dialog clears confirmRemove before launching the removal, so it closes at once while the
    // store removes `victim` in the background.
    confirmRemove.value?.let { victim ->
        AlertDialog(
            onDismissRequest = { confirmRemove.value = null },
            confirmButton = {
                Button(onClick = {
                    confirmRemove.value = null
                    scope.launch { removeWifiTvDevice(wifiTvStore, victim) }
                }) { Text(stringResource(R.string.tv_wifi_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove.value = null }) { Text(stringResource(R.string.tv_wifi_cancel)) }
            },
            title = { Text(stringResource(R.string.tv_wifi_confirm_remove_title)) },
            text = { Text(victim.name + "\n" + stringResource(R.string.tv_wifi_confirm_remove_body)) },
        )
    }
}

/** A saved TV: tapping the row makes it the active TV; Remove asks before forgetting it. */
@Composable
private fun SavedTvRow(tv: WifiTvDevice, selected: Boolean, onSelect: () -> Unit, onRemove: () -> Unit) {
    // The whole row is tappable and at least 48dp tall; the radio button shares onSelect, so
    // tapping either one selects the TV.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Column(Modifier.weight(1f)) {
            Text(tv.name, style = MaterialTheme.typography.titleSmall)
            Text(
                endpointText(tv.host, tv.port, tv.protocol),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        TextButton(onClick = onRemove) { Text(stringResource(R.string.tv_wifi_remove)) }
    }
}

@Composable
private fun endpointText(host: String, port: Int, protocol: WifiTvProtocol): String =
    stringResource(R.string.tv_wifi_endpoint_label) + ": " + host + ":" + port + " · " +
        stringResource(protocolLabel(protocol))

/**
 * This when is an expression with no else, so a new WifiTvProtocol value will not compile until it
 * has a label here.
 */
private fun protocolLabel(protocol: WifiTvProtocol): Int = when (protocol) {
    WifiTvProtocol.ROKU_ECP -> R.string.tv_wifi_protocol_roku
    WifiTvProtocol.KODI_RPC -> R.string.tv_wifi_protocol_kodi
}

/** Finding TVs with SSDP, and the form that adds one by its address. */
@Composable
private fun AddTvSection(
    store: WifiTvStore,
    tvDiscovery: TvDiscovery,
    devices: List<WifiTvDevice>,
    errorMessage: MutableState<Int?>,
    statusNotice: MutableState<Int?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // scanning, discovered and hasScanned are owned here and written by the scan coroutine.
    val scanning = remember { mutableStateOf(false) }
    val discovered = remember { mutableStateOf<List<DiscoveredTv>>(emptyList()) }
    val hasScanned = remember { mutableStateOf(false) }
    val showManual = remember { mutableStateOf(false) }
    // Protocol starts as ROKU_ECP and the port field starts at that protocol's default port, so
    // the two agree before any edit.
    val protocol = remember { mutableStateOf(WifiTvProtocol.ROKU_ECP) }
    val manualName = remember { mutableStateOf("") }
    val manualHost = remember { mutableStateOf("") }
    val manualPort = remember { mutableStateOf(WifiTvProtocol.ROKU_ECP.defaultPort.toString()) }
    // Set by any edit of the port field; once set, changing the protocol no longer overwrites the
    // port.
    val customPortEdited = remember { mutableStateOf(false) }
    val manualMac = remember { mutableStateOf("") }
    // The save button never sets both: formError is only raised when formLanError is false.
    val formError = remember { mutableStateOf(false) }
    val formLanError = remember { mutableStateOf(false) }
    // Keyed on scope and context, so the same click handler is reused across recompositions and
    // rebuilt only if either changes.
    val scanLanNow = remember(scope, context) {
        WifiTvSectionScanLan(scope, scanning, tvDiscovery, errorMessage, context, discovered, hasScanned)
    }

    HubSection(R.string.tv_wifi_add_tv, R.drawable.hub_plus) {
        // Disabled while scanning, so a second search cannot start while one is running.
        FilledTonalButton(
            onClick = scanLanNow,
            enabled = !scanning.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            Text(stringResource(if (scanning.value) R.string.tv_wifi_discovering else R.string.tv_wifi_discover))
        }
        if (scanning.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Found TVs are listed when there are any. Otherwise the "none found" text appears only
        // after a search has finished and none is running, so it stays hidden before the first
        // search.
        if (discovered.value.isNotEmpty()) {
            Text(stringResource(R.string.tv_wifi_discovered_title), style = MaterialTheme.typography.titleSmall)
            discovered.value.forEach { found ->
                // Adding a TV already saved under the same id would only replace it with itself.
                val saved = devices.any { it.id == found.id }
                // Only TVs not yet saved can be tapped; the icon shows which ones are already
                // saved.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(enabled = !saved) {
                            // The TV is saved before it is selected, so the selected id names a
                            // device that is already in the store; the notice follows both.
                            scope.launch {
                                val device = found.toDevice()
                                store.save(device)
                                WifiTvSelect(store, device)()
                                statusNotice.value = R.string.tv_wifi_added
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    HubIcon(if (saved) R.drawable.ic_quick_remote else R.drawable.hub_plus)
                    Column(Modifier.weight(1f)) {
                        Text(found.name, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            endpointText(found.host, found.port, found.protocol),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        } else if (hasScanned.value && !scanning.value) {
            Text(stringResource(R.string.tv_wifi_no_discovered), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = { showManual.value = !showManual.value }) {
            Text(stringResource(if (showManual.value) R.string.tv_wifi_hide_manual else R.string.tv_wifi_add_manual))
        }
        // Returning here skips the form while it is hidden. The field states are remembered above
        // this point, so typed values survive hiding and showing the form.
        if (!showManual.value) return@HubSection
        // Names are cut to 120 characters as they are typed.
        OutlinedTextField(
            value = manualName.value,
            onValueChange = { manualName.value = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.tv_wifi_name)) },
            singleLine = true,
        )
        // Fifteen characters fits a dotted address such as 192.168.100.200.
        OutlinedTextField(
            value = manualHost.value,
            onValueChange = { manualHost.value = it.trim().take(15) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            label = { Text(stringResource(R.string.tv_wifi_host)) },
            singleLine = true,
        )
        Text(stringResource(R.string.tv_wifi_protocol), style = MaterialTheme.typography.labelLarge)
        // HubModes works with label ids. selected maps the protocol to its label, and onSelect
        // maps it back, so any option other than the Kodi label gives ROKU_ECP.
        HubModes(
            options = listOf(R.string.tv_wifi_protocol_roku, R.string.tv_wifi_protocol_kodi),
            selected = protocolLabel(protocol.value),
            onSelect = { option ->
                protocol.value = if (option == R.string.tv_wifi_protocol_kodi) WifiTvProtocol.KODI_RPC else WifiTvProtocol.ROKU_ECP
                // A port the user typed is kept; the default follows the protocol.
                if (!customPortEdited.value) manualPort.value = protocol.value.defaultPort.toString()
            },
        )
        // Only digits are kept, at most five: "80a81" becomes "8081". Any edit, even clearing the
        // field, marks the port as the user's own.
        OutlinedTextField(
            value = manualPort.value,
            onValueChange = { value ->
                manualPort.value = value.filter { it in '0'..'9' }.take(5)
                customPortEdited.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            label = { Text(stringResource(R.string.tv_wifi_port)) },
            singleLine = true,
        )
        // Seventeen characters fits aa:bb:cc:dd:ee:ff.
        OutlinedTextField(
            value = manualMac.value,
            onValueChange = { manualMac.value = it.trim().take(17) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.tv_wifi_mac)) },
            singleLine = true,
        )
        // The two messages come from the last press of Save and stay until the next press.
        if (formError.value) HubError(R.string.tv_wifi_invalid_form)
        if (formLanError.value) HubError(R.string.tv_wifi_lan_only_error)
        Button(
            onClick = {
                val host = manualHost.value
                val port = manualPort.value.toIntOrNull() ?: 0
                // WifiTvDevice checks the name, port and MAC; a host outside the LAN gets its own
                // message, as the TV commands refuse it too.
                val device = runCatching {
                    WifiTvDevice(
                        id = "tv-$host-$port",
                        name = manualName.value.trim(),
                        host = host,
                        port = port,
                        protocol = protocol.value,
                        macAddress = manualMac.value,
                    )
                }.getOrNull()
                formLanError.value = host.isNotEmpty() && !isLocalIpv4(host)
                formError.value = !formLanError.value && device == null
                if (device != null && !formLanError.value) {
                    // The form states go to WifiTvManualSave along with the device, and the
                    // "added" notice is set only after it returns.
                    scope.launch {
                        WifiTvManualSave(
                            store, device, protocol.value, manualName, manualHost, manualPort,
                            customPortEdited, manualMac, showManual, formError, formLanError,
                        )()
                        statusNotice.value = R.string.tv_wifi_added
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.tv_wifi_save_tv)) }
    }
}

/** The remote of the selected TV. */
@Composable
private fun TvControls(
    active: WifiTvDevice,
    client: WifiTvClient,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
    statusNotice: MutableState<Int?>,
) {
    val scope = rememberCoroutineScope()
    // Each press is launched as its own coroutine, so taps do not wait for one another. Every
    // press goes through pressWifiTvKey with the current active TV.
    val onKey: (TvKey) -> Unit = { key -> scope.launch { pressWifiTvKey(active, client, key, record, errorMessage) } }

    HubSection(R.string.tv_wifi_power_media, R.drawable.hub_music) {
        Text(
            stringResource(R.string.tv_wifi_active_tv) + ": " + active.name,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        // Each KeyRow splits its width equally between its keys, so these three rows hold three
        // keys each.
        KeyRow(onKey, R.string.tv_wifi_power to TvKey.POWER, R.string.tv_wifi_home to TvKey.HOME, R.string.tv_wifi_back to TvKey.BACK)
        KeyRow(onKey, R.string.tv_wifi_vol_down to TvKey.VOLUME_DOWN, R.string.tv_wifi_mute to TvKey.MUTE, R.string.tv_wifi_vol_up to TvKey.VOLUME_UP)
        KeyRow(
            onKey,
            R.string.tv_wifi_rewind to TvKey.REWIND,
            R.string.tv_wifi_play_pause to TvKey.PLAY_PAUSE,
            R.string.tv_wifi_fast_forward to TvKey.FAST_FORWARD,
        )
        // Wake-on-LAN needs the TV's MAC address.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The wake is recorded as sent only if wakeWifiTv left the wake-sent notice in
                    // statusNotice.
                    wakeWifiTv(client, active, errorMessage, statusNotice)
                    record("tv.press", "${active.name}:wake", statusNotice.value == R.string.tv_wifi_wake_sent)
                }
            },
            enabled = active.macAddress.isNotBlank(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.tv_wifi_wake)) }
    }
    // Kodi has no input-source keys, so the inputs show only where the protocol has them.
    if (active.protocol == WifiTvProtocol.ROKU_ECP) {
        // Four input keys are shown as two rows of two.
        HubSection(R.string.tv_wifi_inputs) {
            KeyRow(onKey, R.string.tv_wifi_hdmi_1 to TvKey.HDMI_1, R.string.tv_wifi_hdmi_2 to TvKey.HDMI_2)
            KeyRow(onKey, R.string.tv_wifi_hdmi_3 to TvKey.HDMI_3, R.string.tv_wifi_input to TvKey.INPUT)
        }
    }
    // The touchpad and the D-pad below share onKey, so swipes and taps go the same way as button
    // presses.
    HubSection(R.string.tv_wifi_touchpad_title, R.drawable.hub_pointer) {
        TvTouchpad(onKey)
        // Equal-weight spacers on both sides centre the single Up key; Down below is placed the
        // same way.
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            KeyButton(R.string.up, TvKey.UP, onKey)
            Spacer(Modifier.weight(1f))
        }
        KeyRow(onKey, R.string.left to TvKey.LEFT, R.string.tv_wifi_select to TvKey.SELECT, R.string.right to TvKey.RIGHT)
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            KeyButton(R.string.down, TvKey.DOWN, onKey)
            Spacer(Modifier.weight(1f))
        }
    }
    // Keyboard, apps and info each take the active TV and report through the shared error state.
    TvKeyboard(active, client, record, errorMessage, statusNotice, onKey)
    TvApps(active, client, record, errorMessage)
    TvInfo(active, client, errorMessage)
}

/**
 * Presses [key] on [active], refusing hosts outside the LAN like the other TV commands, and
 * records the press.
 */
internal suspend fun pressWifiTvKey(
    active: WifiTvDevice,
    tvClient: WifiTvClient,
    key: TvKey,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
) {
    // The old error is cleared first, so a successful press leaves no stale message.
    errorMessage.value = null
    // A host outside the local IPv4 range is refused before anything is sent, and that refusal is
    // not recorded.
    if (!isLocalIpv4(active.host)) { errorMessage.value = R.string.tv_wifi_lan_only_error; return }
    val ok = tvClient.sendKey(active, key)
    // Every attempted send is recorded, failures included with ok false.
    record("tv.press", "${active.name}:${key.name}", ok)
    if (!ok) errorMessage.value = R.string.tv_wifi_command_failed
}

/**
 * Each key gets weight 1, so two keys take half the row each and three take a third each.
 */
@Composable
private fun KeyRow(onKey: (TvKey) -> Unit, vararg keys: Pair<Int, TvKey>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        keys.forEach { (label, key) -> KeyButton(label, key, onKey) }
    }
}

/**
 * RowScope is the receiver so the button can use weight inside KeyRow and the centred rows.
 */
@Composable
private fun RowScope.KeyButton(label: Int, key: TvKey, onKey: (TvKey) -> Unit) {
    // Narrow padding and two lines let three keys share a row without cutting their names.
    OutlinedButton(
        onClick = { onKey(key) },
        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(stringResource(label), maxLines = 2, textAlign = TextAlign.Center)
    }
}

/** Swipes press the D-pad, a tap presses SELECT. */
@Composable
private fun TvTouchpad(onKey: (TvKey) -> Unit) {
    // One gesture tracker per touchpad, and pointerInput is keyed on it, so the handler is only
    // restarted if the gesture object changes.
    val gesture = remember { TvTouchpadGesture() }
    // The pointer handler lives as long as the gesture; it always calls the latest onKey.
    val currentOnKey by rememberUpdatedState(onKey)
    // awaitEachGesture runs the handler once per touch; after every pointer is lifted it waits for
    // the next first down.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .pointerInput(gesture) { awaitEachGesture(tvTouchpadGestureHandler(gesture) { currentOnKey(it) }) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.tv_wifi_touchpad_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(16.dp),
        )
    }
}

@Composable
private fun TvKeyboard(
    active: WifiTvDevice,
    client: WifiTvClient,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
    statusNotice: MutableState<Int?>,
    onKey: (TvKey) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Not keyed on the TV, so typed text stays when another TV is selected.
    val keyboardText = remember { mutableStateOf("") }
    HubSection(R.string.tv_wifi_keyboard_title, R.drawable.hub_keyboard) {
        OutlinedTextField(
            value = keyboardText.value,
            onValueChange = { keyboardText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.tv_wifi_keyboard_input)) },
            placeholder = { Text(stringResource(R.string.tv_wifi_keyboard_hint)) },
            supportingText = { Text(stringResource(R.string.tv_wifi_char_count) + ": " + keyboardText.value.length) },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send needs non-empty text and Search needs non-blank text, so "   " can be sent but
            // not searched.
            Button(
                onClick = { scope.launch { sendTypedWifiTv(active, client, record, errorMessage, statusNotice, keyboardText) } },
                enabled = keyboardText.value.isNotEmpty(),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.tv_wifi_send_text), maxLines = 1) }
            OutlinedButton(
                onClick = { scope.launch { searchWifiTv(active, client, record, errorMessage, statusNotice, keyboardText) } },
                enabled = keyboardText.value.isNotBlank(),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.tv_wifi_search_tv), maxLines = 1) }
        }
        // Backspace and Enter are sent as keys through onKey, not as typed text.
        KeyRow(onKey, R.string.tv_wifi_backspace to TvKey.BACKSPACE, R.string.tv_wifi_enter to TvKey.ENTER)
    }
}

@Composable
private fun TvApps(
    active: WifiTvDevice,
    client: WifiTvClient,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
) {
    val scope = rememberCoroutineScope()
    // Another TV starts with no list.
    val apps = remember(active.id) { mutableStateOf<List<TvApp>>(emptyList()) }
    // loadingApps disables the load button while a load runs; appsLoaded tells an empty loaded
    // list apart from one that was never loaded.
    val loadingApps = remember(active.id) { mutableStateOf(false) }
    val appsLoaded = remember(active.id) { mutableStateOf(false) }
    HubSection(R.string.tv_wifi_apps_title, R.drawable.hub_archive) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    loadWifiTvApps(active, client, errorMessage, loadingApps, apps)
                    // appsLoaded is only set when loading left no error, so a failed load does not
                    // show the "no apps" text.
                    if (errorMessage.value == null) appsLoaded.value = true
                }
            },
            enabled = !loadingApps.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.tv_wifi_load_apps)) }
        if (loadingApps.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        if (appsLoaded.value && apps.value.isEmpty()) {
            Text(stringResource(R.string.tv_wifi_apps_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each app button launches that app on the active TV and records the launch.
        apps.value.forEach { app ->
            TextButton(
                onClick = { scope.launch { launchWifiTvApp(active, client, app, record, errorMessage) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(app.name, modifier = Modifier.fillMaxWidth()) }
        }
    }
}

@Composable
private fun TvInfo(active: WifiTvDevice, client: WifiTvClient, errorMessage: MutableState<Int?>) {
    val scope = rememberCoroutineScope()
    // Keyed on the TV id, so another TV shows no info until the button is pressed again.
    val deviceInfo = remember(active.id) { mutableStateOf<TvDeviceInfo?>(null) }
    HubSection(R.string.tv_wifi_info_summary, R.drawable.hub_settings) {
        // WifiTvDeviceInfoLoad gets the deviceInfo state to fill and the shared error state to
        // report a failure.
        OutlinedButton(
            onClick = { scope.launch { WifiTvDeviceInfoLoad(active, client, errorMessage, deviceInfo)() } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.tv_wifi_device_info)) }
        // Until info is loaded, the section shows only the button.
        val info = deviceInfo.value ?: return@HubSection
        Text(info.name, style = MaterialTheme.typography.titleSmall)
        // Fields the TV leaves blank are not shown.
        listOf(
            listOf(info.vendorName, info.modelName).filter(String::isNotBlank).joinToString(" "),
            info.serialNumber,
            info.softwareVersion,
        ).filter(String::isNotBlank).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
        // A MAC address is shown only when the TV reported one.
        if (info.macAddress.isNotBlank()) {
            Text(stringResource(R.string.tv_wifi_mac) + ": " + info.macAddress, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
