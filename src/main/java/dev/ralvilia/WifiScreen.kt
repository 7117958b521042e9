/*
 * Draws the Computer tab: it collects the view model's connection, problem, wake and
 * saved-computer flows, keeps the pairing form and dialog choices in Compose state, and picks one
 * body: Smart TVs, the controls for an online computer, or the pairing and saved-list screens.
 * Small read and write helpers wrap each state holder, so the holders themselves are passed down
 * and read where they are shown. Once a computer is online, WifiControls builds its mode list from
 * the computer's capability strings and routes each mode to a section. Most buttons send frames
 * through wifiControlsSend, which shows send_failed when a send is refused.
 */
package dev.ralvilia

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.RiskAction
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.net.ComputerInfo
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.DiscoveryState
import dev.ralvilia.net.Frame
import dev.ralvilia.net.PairingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading a State's value inside a composable subscribes that composable to it, exactly as a
 * direct .value read would; these helpers add no other behaviour.
 */
private fun readConnection(connection: State<ConnectionState>): ConnectionState = connection.value

private fun readLocalProblem(localProblem: State<String?>): String? = localProblem.value

private fun readWaitingForWake(waitingForWake: State<Boolean>): Boolean = waitingForWake.value

private fun readComputers(computers: State<List<ComputerRow>>): List<ComputerRow> = computers.value

/**
 * Holds a string resource id naming the chosen control mode; the starting 0 matches no resource
 * id, so WifiControls falls back to its first mode.
 */
private fun readControlsMode(controlsMode: MutableIntState): Int = controlsMode.intValue

private fun writeControlsMode(controlsMode: MutableIntState, next: Int) {
    controlsMode.intValue = next
}

private fun readAdd(add: MutableState<Boolean>): Boolean = add.value

private fun writeAdd(add: MutableState<Boolean>, next: Boolean) {
    add.value = next
}

private fun readManual(manual: MutableState<Boolean>): Boolean = manual.value

private fun writeManual(manual: MutableState<Boolean>, next: Boolean) {
    manual.value = next
}

private fun readInvalidQr(invalidQr: MutableState<Boolean>): Boolean = invalidQr.value

private fun writeInvalidQr(invalidQr: MutableState<Boolean>, next: Boolean) {
    invalidQr.value = next
}

private fun readHost(host: MutableState<String>): String = host.value

private fun writeHost(host: MutableState<String>, next: String) {
    host.value = next
}

private fun readPort(port: MutableState<String>): String = port.value

private fun writePort(port: MutableState<String>, next: String) {
    port.value = next
}

private fun readFingerprint(fingerprint: MutableState<String>): String = fingerprint.value

private fun writeFingerprint(fingerprint: MutableState<String>, next: String) {
    fingerprint.value = next
}

private fun readCode(code: MutableState<String>): String = code.value

private fun writeCode(code: MutableState<String>, next: String) {
    code.value = next
}

/**
 * Holds the string resource id of the shared-text result message, or null when there is none to
 * show.
 */
private fun readDelivery(delivery: MutableState<Int?>): Int? = delivery.value

private fun writeDelivery(delivery: MutableState<Int?>, next: Int?) {
    delivery.value = next
}

/**
 * A non-null row means the Forget confirmation dialog is open for that computer; null closes it.
 */
private fun readForget(forget: MutableState<ComputerRow?>): ComputerRow? = forget.value

private fun writeForget(forget: MutableState<ComputerRow?>, next: ComputerRow?) {
    forget.value = next
}

// A scanned text that is not a valid pairing card only flags the QR as invalid.
private fun handleScannedQr(
    model: DesktopViewModel,
    invalidQr: MutableState<Boolean>,
    scannedText: String?,
) {
    // A null result returns before anything is written, so an earlier invalid-QR flag stays as it
    // was.
    if (scannedText == null) return
    // PairingCard.parse yields a Result, and getOrNull folds any parse failure into null.
    val parsed = PairingCard.parse(scannedText).getOrNull()
    // The flag is written on every scan, so a good scan clears the error a bad one left behind.
    writeInvalidQr(invalidQr, parsed == null)
    if (parsed != null) {
        model.pair(parsed)
    }
}

// Back first leaves manual entry (clearing the code), otherwise closes pairing.
private fun handleBack(
    closePairing: () -> Unit,
    manual: MutableState<Boolean>,
    code: MutableState<String>,
) {
    if (readManual(manual)) {
        writeManual(manual, false)
        // Only the code is cleared; host, port and fingerprint stay filled in if the user comes
        // back to the manual form.
        writeCode(code, "")
    } else {
        closePairing()
    }
}

/**
 * The Computer tab. In computers mode it pairs a computer (QR card, manual form, nearby list) and
 * lists the saved ones with Connect, Wake and Forget while offline, and shows the desktop controls
 * once online; text shared from another app is offered to the connected computer first. The app
 * draws the universal device switcher through [switcher] and the Smart TVs mode through [smartTvs].
 */
@Composable
fun WifiScreen(
    model: DesktopViewModel,
    settings: TouchSettings,
    sharedText: String?,
    invalidShare: Boolean,
    onConsumeText: () -> Unit,
    activeSection: Int,
    onSectionChange: (Int) -> Unit,
    switcher: @Composable () -> Unit = {},
    smartTvs: @Composable ColumnScope.() -> Unit = {},
    fileActions: ComputerFileActions = rememberComputerFileActions(model),
    shared: List<Uri> = emptyList(),
    onConsumeFiles: () -> Unit = {},
    onViewScreen: (Int) -> Unit = {},
) {
    // These three have no initial value because collectAsState on a StateFlow starts from its
    // current value. The saved computers need emptyList as a start, so the hero is shown until the
    // first list arrives.
    val connection = model.connection.collectAsState()
    val localProblem = model.localProblem.collectAsState()
    val waitingForWake = model.waitingForWake.collectAsState()
    val computers = model.computers.collectAsState(emptyList())
    // The chosen mode is kept here, outside the key on the peer id, so it outlives the controls
    // being rebuilt for another computer.
    val controlsMode = rememberSaveable { mutableIntStateOf(0) }
    // These survive configuration changes and recreation through rememberSaveable; closePairing
    // resets only the three flags, never the four text fields.
    val add = rememberSaveable { mutableStateOf(false) }
    val manual = rememberSaveable { mutableStateOf(false) }
    val invalidQr = rememberSaveable { mutableStateOf(false) }
    val host = rememberSaveable { mutableStateOf("") }
    val port = rememberSaveable { mutableStateOf("") }
    val fingerprint = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    // Keyed on the shared text, so a new share starts without the previous delivery result.
    val delivery = rememberSaveable(sharedText) { mutableStateOf<Int?>(null) }
    // Held with remember, not rememberSaveable, so an open dialog does not survive recreation.
    val forget = remember { mutableStateOf<ComputerRow?>(null) }
    // Each scan result goes to handleScannedQr, which either pairs from the card or raises the
    // invalid-QR flag.
    val scan = rememberLauncherForActivityResult(RemoteScanContract()) { handleScannedQr(model, invalidQr, it) }
    // Returns the page to the saved list by clearing add, and also leaves manual entry and drops
    // the QR error.
    val closePairing = {
        writeInvalidQr(invalidQr, false)
        writeManual(manual, false)
        writeAdd(add, false)
    }
    // Null for every state other than Online, which is how the body below chooses between the
    // controls and the offline screens.
    val online = readConnection(connection) as? ConnectionState.Online

    HubPage {
        // A rejected share only shows an error and a Cancel that consumes it; the mode tabs stay
        // hidden until it is consumed.
        if (invalidShare) {
            HubError(R.string.invalid_shared_text)
            TextButton(onClick = onConsumeText) { Text(stringResource(R.string.cancel)) }
        }
        // Because the holder is keyed on sharedText, this message resets to null whenever the
        // shared text changes, including when it becomes null.
        readDelivery(delivery)?.let { Text(stringResource(it)) }
        // While offline, a pending share only shows a prompt and Cancel, and it stays pending;
        // once a computer is online, SharedTextSection takes its place.
        if (sharedText != null) HubSection {
            if (online == null) {
                Text(stringResource(R.string.select_shared_computer))
                TextButton(onClick = onConsumeText) { Text(stringResource(R.string.cancel)) }
            } else {
                SharedTextSection(online, sharedText, model, onConsumeText, delivery)
            }
        }
        // The mode tabs are hidden while a share waits, and while pairing without a connection, so
        // the pairing flow fills the page.
        val showModeTabs = sharedText == null && !invalidShare && (!readAdd(add) || online != null)
        if (showModeTabs) {
            switcher()
            HubModes(listOf(R.string.wifi_mode_computers, R.string.wifi_mode_smart_tvs), activeSection, onSectionChange)
        }
        // Because this also needs showModeTabs, a pending share or offline pairing forces the
        // computer body even when the Smart TVs tab was last selected.
        if (showModeTabs && activeSection == R.string.wifi_mode_smart_tvs) {
            HubIntro(R.string.tv_wifi_heading, R.string.tv_wifi_detail)
            smartTvs()
        } else if (online != null) {
            // Disconnecting also closes pairing, so the offline body comes back on the saved list
            // rather than on a pairing step.
            HubConnection(online.computer.name, R.drawable.hub_computer, R.string.connected_status) {
                model.disconnect()
                closePairing()
            }
            // The controls start over whenever another computer comes online.
            key(online.peer.id) {
                // WifiControls keeps its own remembered state, such as an open power dialog or a
                // queued message, and the key resets that state for a new peer. The mode and its
                // setter come from WifiScreen, so they persist across the reset.
                WifiControls(
                    model,
                    fileActions,
                    online.computer,
                    online.peer.id,
                    online.viaRelay,
                    settings,
                    shared,
                    readControlsMode(controlsMode),
                    { writeControlsMode(controlsMode, it) },
                    onConsumeFiles,
                    onViewScreen,
                )
            }
        } else {
            // In manual entry, Back returns to the pairing choices and is labelled add_computer;
            // otherwise it returns to the saved list.
            if (readAdd(add)) {
                HubBack(if (readManual(manual)) R.string.add_computer else R.string.nav_computers) {
                    handleBack(closePairing, manual, code)
                }
                HubIntro(if (readManual(manual)) R.string.pair_manual_heading else R.string.add_computer)
            } else {
                HubIntro(R.string.computers_heading, R.string.computers_detail)
            }
            // The progress section appears above both the pairing steps and the saved list, for
            // either a connection attempt or a wait for wake.
            if (readConnection(connection) is ConnectionState.Connecting || readWaitingForWake(waitingForWake)) {
                HubSection { ConnectingSection(model, waitingForWake) }
            }
            // Only a scan sets this flag; it is cleared by the next good scan or by closePairing.
            if (readInvalidQr(invalidQr)) HubError(R.string.invalid_qr)
            // A local problem takes precedence over the one the connection state carries; re_pair
            // and bad_token share one message, and any other code reads as a failed connection.
            (readLocalProblem(localProblem) ?: (readConnection(connection) as? ConnectionState.Problem)?.code)?.let {
                // For example, a local problem "wake_failed" while the connection carries
                // Problem("bad_code") shows wake_failed; with no local problem,
                // Problem("bad_token") shows pair_again.
                HubError(
                    when (it) {
                        "invalid_pairing" -> R.string.invalid_pairing
                        "wake_failed" -> R.string.wake_failed
                        "re_pair", "bad_token" -> R.string.pair_again
                        "locked_out" -> R.string.locked_out
                        "bad_code" -> R.string.bad_code
                        else -> R.string.connection_failed
                    },
                )
            }
            // Pairing shows either the manual form or the QR choices together with the nearby
            // list, never both.
            if (readAdd(add)) {
                if (readManual(manual)) {
                    HubSection { PairSection(model, host, port, fingerprint, code, connection) }
                } else {
                    HubSection(R.string.pair_qr_heading, R.drawable.hub_qr) {
                        Text(
                            stringResource(R.string.pair_qr_instructions),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // ScanMode.QR_ONLY is the launcher's input; its result comes back through
                        // the scan callback declared above.
                        Button(
                            onClick = { scan.launch(ScanMode.QR_ONLY) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text(stringResource(R.string.scan_qr)) }
                    }
                    // Switching to manual entry keeps any host and port already typed or picked
                    // from the nearby list.
                    OutlinedButton(
                        onClick = { writeManual(manual, true) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.pair_manual_heading)) }
                    NearbyComputers(model, host, port, manual)
                }
            } else {
                // The hero replaces the list only while no computer is saved; both lead to pairing.
                if (readComputers(computers).isEmpty()) {
                    HubHero(
                        R.string.wifi_kicker,
                        R.string.pair_hero_title,
                        R.string.pair_hero_detail,
                        R.string.add_computer,
                    ) { writeAdd(add, true) }
                } else {
                    Text(stringResource(R.string.saved_computers), style = MaterialTheme.typography.titleMedium)
                    // Each saved computer gets its own section; its Forget button only opens the
                    // dialog below and removes nothing itself.
                    readComputers(computers).forEach { row ->
                        HubSection { computerRowContent(row, connection, model, waitingForWake, forget) }
                    }
                    OutlinedButton(
                        onClick = { writeAdd(add, true) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.add_computer)) }
                    WakeHelp()
                    // The transfer queue is shown only here, in the offline saved-list view.
                    TransferQueuePanel(model = fileActions.model)
                }
            }
        }
    }
    // The dialog sits outside HubPage, so a dialog that is open stays on screen whichever body the
    // page draws; confirming both forgets the computer and closes the dialog.
    readForget(forget)?.let { row ->
        AlertDialog(
            onDismissRequest = { writeForget(forget, null) },
            confirmButton = {
                TextButton(onClick = { forgetComputer(model, row, forget) }) {
                    Text(stringResource(R.string.forget), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { writeForget(forget, null) }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(row.name) },
        )
    }
}

// Computers the helper program announces on this network; picking one fills in the manual form's
// address and port, while the fingerprint and code still come from the helper.
@Composable
private fun NearbyComputers(
    model: DesktopViewModel,
    host: MutableState<String>,
    port: MutableState<String>,
    manual: MutableState<Boolean>,
) {
    // Collected only while the pairing choices are shown, so discovery runs only then.
    val discovered = model.discovery.collectAsState(DiscoveryState())
    // The failure notice and any computers already found can be shown together.
    if (discoveredOf(discovered).failed) Text(stringResource(R.string.discovery_failed))
    if (discoveredOf(discovered).computers.isNotEmpty()) {
        HubSection(R.string.nearby_computers, R.drawable.hub_computer) {
            for (computer in discoveredOf(discovered).computers) {
                // A picked computer's port is written as decimal text, so for example 5000 becomes
                // "5000" in the port field, and the form switches to manual entry.
                OutlinedButton(
                    onClick = {
                        writeHost(host, computer.address)
                        writePort(port, computer.port.toString())
                        writeManual(manual, true)
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(computer.name) }
            }
        }
    }
}

// The composable sections for the shared-text panel, the connecting state, and the manual
// pairing form; they read and write the screen's state through the helpers above.
@Composable
private fun ColumnScope.SharedTextSection(
    ready: ConnectionState.Online,
    sharedText: String,
    model: DesktopViewModel,
    onConsumeText: () -> Unit,
    delivery: MutableState<Int?>,
) {
    // The panel reports whether the text was sent: true shows shared_text_queued and false shows
    // shared_text_offline, through the delivery holder read at the top of WifiScreen.
    SharedTextPanel(
        target = ready.computer.name,
        text = sharedText,
        model = model,
        consume = onConsumeText,
        result = { sent ->
            writeDelivery(
                delivery,
                if (sent) R.string.shared_text_queued else R.string.shared_text_offline
            )
        },
    )
}

/**
 * One progress bar serves both a connection attempt and a wake wait; only the text under it tells
 * them apart.
 */
@Composable
private fun ColumnScope.ConnectingSection(model: DesktopViewModel, waitingForWake: State<Boolean>) {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(
        stringResource(
            if (readWaitingForWake(waitingForWake)) R.string.waiting_for_wake else R.string.connecting
        )
    )
    // Cancel calls disconnect in both cases, so it also ends a wake wait.
    TextButton(onClick = model::disconnect
    ) { Text(stringResource(R.string.cancel)) }
}

@Composable
private fun ColumnScope.PairSection(
    model: DesktopViewModel,
    host: MutableState<String>,
    port: MutableState<String>,
    fingerprint: MutableState<String>,
    code: MutableState<String>,
    connection: State<ConnectionState>,
) {
    Text(
        stringResource(R.string.pair_manual_instructions),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedTextField(
        value = readHost(host),
        onValueChange = { writeHost(host, it.take(15)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.helper_address)) },
        singleLine = true,
    )
    // The number keyboard is only a hint; pasted text is cut to 5 characters but not filtered.
    OutlinedTextField(
        value = readPort(port),
        onValueChange = { writePort(port, it.take(5)) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        label = { Text(stringResource(R.string.helper_port)) },
        singleLine = true,
    )
    // Cut to 100 characters; unlike the other fields this one is not single-line.
    OutlinedTextField(
        value = readFingerprint(fingerprint),
        onValueChange = { writeFingerprint(fingerprint, it.take(100)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.fingerprint)) },
    )
    // The code is masked on screen and only offers a numeric password keyboard.
    OutlinedTextField(
        value = readCode(code),
        // Keep only ASCII digits, at most six of them.
        onValueChange = { value -> writeCode(code, value.filter { it in '0'..'9' }.take(6)) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        label = { Text(stringResource(R.string.pairing_code)) },
        singleLine = true,
    )
    // The four fields are passed as raw text. The code is cleared after each attempt, so a retry
    // needs a fresh code, while host, port and fingerprint stay filled in.
    Button(
        onClick = {
            model.pair(readHost(host), readPort(port), readFingerprint(fingerprint), readCode(code))
            writeCode(code, "")
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = readCode(code).length == 6 &&
            readFingerprint(fingerprint).isNotBlank() &&
            readConnection(connection) !is ConnectionState.Connecting,
    ) { Text(stringResource(R.string.pair)) }
}

private fun discoveredOf(discovered: State<DiscoveryState>): DiscoveryState = discovered.value

@Composable
private fun ColumnScope.computerRowContent(
    computer: ComputerRow,
    connection: State<ConnectionState>,
    model: DesktopViewModel,
    waitingForWake: State<Boolean>,
    forget: MutableState<ComputerRow?>,
) {
    // True only when the connection is Connecting to this row's id, so another row's attempt
    // leaves this row showing offline.
    val isConnecting = (connection.value as? ConnectionState.Connecting)?.peer?.id == computer.id

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HubIcon(R.drawable.hub_computer, tint = MaterialTheme.colorScheme.primary)
        Text(
            text = computer.name,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        // Rows only ever read as connecting or offline, because an online connection replaces the
        // whole list with the controls.
        AirPadStatus(
            if (isConnecting) R.string.connecting else R.string.airpad_offline,
        )
    }
    // Computer row actions: Connect, Wake (only with known MACs), Forget.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the row being connected is disabled; Connect on the other rows stays enabled.
        Button(
            onClick = { model.connect(computer.id) },
            enabled = !isConnecting,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.connect)) }
        // Wake appears only when the row has a non-blank macs string, and it is disabled on every
        // row while any wake wait runs.
        if (computer.macs.isNotBlank()) {
            OutlinedButton(
                onClick = { model.wake(computer) },
                enabled = !waitingForWake.value,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.wake)) }
        }
    }
    // This only records the row for the confirmation dialog; forgetting happens in forgetComputer.
    TextButton(
        onClick = { forget.value = computer },
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(
            stringResource(R.string.forget),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Asks the model to forget the computer by id, then clears the dialog state so the dialog closes.
 */
private fun forgetComputer(
    model: DesktopViewModel,
    pc: ComputerRow,
    forget: MutableState<ComputerRow?>,
) {
    model.forget(pc.id)
    forget.value = null
}

// The WifiControls composable: the mode chooser, the mode sections, and the
// power confirmation dialog.
@Composable
private fun WifiControls(
    model: DesktopViewModel,
    fileActions: ComputerFileActions,
    computer: ComputerInfo,
    peerId: String,
    remote: Boolean,
    settings: TouchSettings,
    shared: List<Uri>,
    mode: Int,
    setMode: (Int) -> Unit,
    onConsumeFiles: () -> Unit,
    onViewScreen: (Int) -> Unit,
) {
    // The risk gate comes from the composition and guards power commands in powerCommands.
    val risk = LocalRiskGate.current
    val context = LocalContext.current
    // The clipboard wrapper holds the application context and is rebuilt only when the context
    // changes.
    val clipboard = remember(context) { PhoneClipboard(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // A counter that each shortcut button increments before sending; it reaches RemoteKeyboard as
    // its epoch argument.
    val keyboardEpoch = remember { mutableIntStateOf(0) }
    // Holds the power command and its label while the confirmation dialog is open; null means no
    // dialog.
    val power = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Holds the label of the last power request whose frame was sent, shown as the queued notice.
    val queuedPower = remember { mutableStateOf<Int?>(null) }
    // Holds a string resource id: clip_received is shown as plain text, and anything else is shown
    // as an error.
    val message = remember { mutableStateOf<Int?>(null) }

    // Clearing the message first keeps an earlier failure from staying shown over a command that
    // went out.
    fun send(command: Frame) {
        message.value = null
        // The touchpad sends pointer frames through here; unlike wifiControlsSend, a refused send
        // sets no message.
        model.send(command)
    }

    // For example, capabilities holding "media" but not "file" give six modes: touchpad, keyboard,
    // screen, media, movies and tools. With neither capability there are five.
    val modes =
        buildList {
            add(R.string.touchpad)
            add(R.string.mode_keyboard)
            add(R.string.mode_screen)
            if (computer.capabilities.contains("media")) add(R.string.mode_media)
            add(R.string.mode_movies)
            if (computer.capabilities.contains("file")) add(R.string.file_transfer)
            add(R.string.mode_tools)
        }
    // Files shared into the app open the file transfer mode when the computer supports it.
    LaunchedEffect(shared, computer.capabilities) {
        // The effect reruns when the shared list or the capabilities change; without the file
        // capability, shared files leave the mode as it was.
        if (shared.isNotEmpty() && computer.capabilities.contains("file")) {
            setMode(R.string.file_transfer)
        }
    }
    LaunchedEffect(model) {
        // Restarts collecting when the model changes. Clipboard contents the computer sends land on
        // the phone's clipboard, and an error from the helper shows as a failed send.
        model.messages.collect(ClipboardPushCollector(scope, message, clipboard))
    }

    // A mode the computer does not offer falls back to the first one.
    val activeMode = mode.takeIf { modes.contains(it) } ?: modes.first()
    // For example, the initial mode 0 or a saved mode_media on a computer without media resolves
    // to touchpad; choosing a tab writes through setMode to the saveable mode in WifiScreen.
    HubModes(modes, activeMode, setMode)

    // The relay flag and the readiness capability go to ReadyToLeave unchanged.
    ReadyToLeave(model, remote, computer.capabilities.contains("readiness"))
    // The queued label's own string is formatted into power_request_queued.
    queuedPower.value?.let { Text(stringResource(R.string.power_request_queued, stringResource(it))) }
    message.value?.let { res ->
        if (res == R.string.clip_received) Text(stringResource(res)) else HubError(res)
    }

    // The else branch covers the touchpad id as well as any other value, so the touchpad is the
    // default body; its keyboard callback switches to keyboard mode.
    when (activeMode) {
        R.string.mode_keyboard ->
            HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
                WifiControlsActions(computer, model, keyboardEpoch, message, this)
            }
        // Screen mode pairs the screenshot panel with a plain typing field that has no shortcuts
        // and shares the same epoch and message state.
        R.string.mode_screen -> {
            HubSection(R.string.mode_screen, R.drawable.hub_computer) {
                WifiControlsScreenshot(computer, onViewScreen, this)
            }
            HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
                WifiControlsKeyboard(computer, model, keyboardEpoch, message, this)
            }
        }
        R.string.file_transfer ->
            HubSection {
                fileTransferSection(
                    model,
                    fileActions,
                    peerId,
                    shared,
                    computer,
                    onConsumeFiles,
                )
            }
        R.string.mode_media ->
            if (computer.capabilities.contains("media")) {
                HubSection(R.string.media_controls) {
                    mediaCommands(peerId, model, message)
                }
            }
        R.string.mode_movies ->
            MoviePanel(
                model,
                peerId,
                computer.capabilities.contains("movies_vlc"),
            )
        // Tools shows one section per offered capability; desktop tools always appear, even when
        // the computer offers none of the others.
        R.string.mode_tools -> {
            if (computer.capabilities.contains("meeting")) {
                HubSection {
                    meetingSection(model)
                }
            }
            if (computer.capabilities.contains("presentation")) {
                HubSection(R.string.presentation) {
                    slideCommands(model, message)
                }
            }
            if (computer.capabilities.contains("clipboard") || computer.capabilities.contains("clip_history")) {
                HubSection(R.string.clipboard) {
                    clipboardSection(computer, model, clipboard, scope, message)
                }
            }
            HubSection(R.string.desktop_tools, R.drawable.hub_computer) {
                scanAndAppsPanels(model, computer)
            }
            if (computer.capabilities.contains("power")) {
                HubSection(R.string.power) {
                    powerCommands(power, risk, model, message, queuedPower, computer.name)
                }
            }
        }
        else ->
            TouchPad(
                settings,
                { setMode(R.string.mode_keyboard) },
                { send(DesktopCommands.pointer(it)) },
            )
    }
}

/** Desktop: the remote typing field, the shortcuts title and the OS-specific shortcut actions. */
@Composable
fun WifiControlsActions(
    computer: ComputerInfo,
    model: DesktopViewModel,
    keyboardEpoch: MutableIntState,
    message: MutableState<Int?>,
    hubSection: ColumnScope,
) {
    // The live_typing capability and the current epoch go to RemoteKeyboard together with a sender
    // that reports failures.
    val liveTyping = computer.capabilities.contains("live_typing")
    val epoch = keyboardEpoch.intValue
    // Remembered per model, so RemoteKeyboard receives the same lambda across recompositions.
    val sendKeys = remember(model) { { frame: Frame -> wifiControlsSend(model, message, frame) } }
    RemoteKeyboard(liveTyping, epoch, sendKeys)
    Text(
        stringResource(R.string.keyboard_shortcuts),
        style = MaterialTheme.typography.titleMedium,
    )
    // Shortcut modifier: Cmd on macOS, Ctrl elsewhere.
    val modifierKey = if (computer.os.equals("Darwin", ignoreCase = true)) "cmd" else "ctrl"
    // Every shortcut below goes through here, so each tap raises the epoch before its frame is
    // sent.
    fun bumpAndSend(frame: Frame) {
        keyboardEpoch.intValue++
        wifiControlsSend(model, message, frame)
    }
    val copy = remember(model, modifierKey) { { bumpAndSend(DesktopCommands.combo(modifierKey, "c")) } }
    val paste = remember(model, modifierKey) { { bumpAndSend(DesktopCommands.combo(modifierKey, "v")) } }
    val undo = remember(model, modifierKey) { { bumpAndSend(DesktopCommands.combo(modifierKey, "z")) } }
    // Switching apps uses cmd+tab on macOS and alt+tab elsewhere, not ctrl+tab.
    val switchApps = remember(model, modifierKey) {
        { bumpAndSend(DesktopCommands.combo(if (modifierKey == "cmd") "cmd" else "alt", "tab")) }
    }
    // Show desktop sends f11 on macOS and win+d elsewhere.
    val showDesktop = remember(model, modifierKey) {
        {
            bumpAndSend(
                if (modifierKey == "cmd") {
                    DesktopCommands.key("f11")
                } else {
                    DesktopCommands.combo("win", "d")
                },
            )
        }
    }
    // Escape is the same on every OS, so it is keyed only on the model.
    val escape = remember(model) { { bumpAndSend(DesktopCommands.key("esc")) } }
    // Each pair maps a label resource to its click action, and the grid takes them in this order.
    ActionGrid(
        listOf(
            R.string.copy to copy,
            R.string.paste to paste,
            R.string.undo to undo,
            R.string.switch_apps to switchApps,
            R.string.show_desktop to showDesktop,
            R.string.escape to escape,
        ),
    )
}

@Composable
private fun ColumnScope.fileTransferSection(
    model: DesktopViewModel,
    fileActions: ComputerFileActions,
    peerId: String,
    shared: List<Uri>,
    computer: ComputerInfo,
    onConsumeFiles: () -> Unit,
) {
    // Three capability strings, fs, fs_search and file_offers, become the panel's boolean
    // switches.
    FileTransferPanel(
        model,
        fileActions,
        peerId,
        shared,
        "fs" in computer.capabilities,
        "fs_search" in computer.capabilities,
        "file_offers" in computer.capabilities,
        onConsumeFiles,
    )
}

/** Desktop: the screenshot panel. */
@Composable
fun WifiControlsScreenshot(
    computer: ComputerInfo,
    onViewScreen: (Int) -> Unit,
    hubSection: ColumnScope,
) {
    // The screenshots capability decides whether screenshots are offered; the callback opens the
    // screen viewer.
    ScreenshotPanel(computer.capabilities.contains("screenshots"), onViewScreen)
}

/** Desktop: the remote typing field. */
@Composable
fun WifiControlsKeyboard(
    computer: ComputerInfo,
    model: DesktopViewModel,
    keyboardEpoch: MutableIntState,
    message: MutableState<Int?>,
    hubSection: ColumnScope,
) {
    // Matches the typing part of WifiControlsActions; nothing here raises the epoch, so only the
    // shortcut buttons change it.
    val liveTyping = computer.capabilities.contains("live_typing")
    val epoch = keyboardEpoch.intValue
    val sendKeys = remember(model) { { frame: Frame -> wifiControlsSend(model, message, frame) } }
    RemoteKeyboard(liveTyping, epoch, sendKeys)
}

/** Sends a frame to the desktop and shows a failure message when it could not be sent. */
internal fun wifiControlsSend(model: DesktopViewModel, message: MutableState<Int?>, frame: Frame): Boolean {
    // A failed send sets send_failed, while a successful send leaves any earlier message in place.
    // The result is returned so callers can chain on it, as powerCommands does.
    val sent = model.send(frame)
    if (!sent) message.value = R.string.send_failed
    return sent
}

// --- media-key actions ---------------------------------------------------

@Composable
private fun ColumnScope.mediaCommands(
    peerId: String,
    model: DesktopViewModel,
    message: MutableState<Int?>,
) {
    // The list has a fixed length and order, so calling remember inside map runs the same calls on
    // every composition; each entry is keyed on the model and its action.
    val actions = listOf(
        "play_pause" to R.string.play_pause,
        "prev" to R.string.previous,
        "next" to R.string.next,
        "vol_up" to R.string.volume_up,
        "vol_down" to R.string.volume_down,
        "mute" to R.string.mute,
    ).map { (action, label) ->
        label to remember(model, action) {
            {
                // Each click builds a media.cmd action frame carrying the action string, for
                // example "vol_up".
                val frame = DesktopCommands.action("media.cmd", action)
                wifiControlsSend(model, message, frame)
                // Unit makes the lambda's type () -> Unit, which drops the Boolean that the send
                // returns.
                Unit
            }
        }
    }
    ActionGrid(actions)
    // The media pin is given this peer's id and false.
    LockMediaPin(peerId, false)
}

@Composable
private fun ColumnScope.meetingSection(model: DesktopViewModel) {
    MeetingPanel(model)
}

// --- slide-show actions --------------------------------------------------

@Composable
private fun ColumnScope.slideCommands(
    model: DesktopViewModel,
    message: MutableState<Int?>,
) {
    val actions = listOf(
        "prev" to R.string.previous,
        "next" to R.string.next,
        "blank_black" to R.string.blank_black,
        "blank_white" to R.string.blank_white,
    ).map { (action, label) ->
        label to remember(model, action) {
            {
                // Slide actions use the present.cmd action frame; next and prev share action names
                // with the media keys and differ only in this channel.
                val frame = DesktopCommands.action("present.cmd", action)
                wifiControlsSend(model, message, frame)
                Unit
            }
        }
    }
    ActionGrid(actions)
}

@Composable
private fun ColumnScope.clipboardSection(
    computer: ComputerInfo,
    model: DesktopViewModel,
    clipboard: PhoneClipboard,
    scope: CoroutineScope,
    message: MutableState<Int?>,
) {
    // The text and image actions need the clipboard capability, and the history panel needs
    // clip_history; the tools mode shows this section when either is present.
    if ("clipboard" in computer.capabilities) {
        val pushText = remember(model, clipboard) {
            {
                // The phone clipboard is read at click time, so each push sends whatever text it
                // holds then.
                val frame = DesktopCommands.clipboard("text", clipboard.text())
                wifiControlsSend(model, message, frame)
                Unit
            }
        }
        val pullText = remember(model) {
            {
                // A pull sends only the request; the computer's reply arrives through the messages
                // collector in WifiControls.
                val frame = DesktopCommands.clipboard("text")
                wifiControlsSend(model, message, frame)
                Unit
            }
        }
        // Reading the image URI is synchronous, but encoding and sending suspend, so they run in
        // scope and the click handler returns at once.
        val pushImage = remember(clipboard, scope, model) {
            {
                val uri = clipboard.image()
                // With no image on the phone clipboard, only the no_clip_image message is set and
                // nothing is sent.
                if (uri == null) {
                    setWifiControlsMessage(message, R.string.no_clip_image)
                } else {
                    scope.launch {
                        wifiControlsPasteImage(clipboard, uri, message, model)
                    }
                }
                Unit
            }
        }
        val pullImage = remember(model) {
            {
                // Requests the computer's clipboard image; like the text pull, the reply is
                // handled by the collector.
                val frame = DesktopCommands.clipboard("image")
                wifiControlsSend(model, message, frame)
                Unit
            }
        }
        val actions = listOf(
            R.string.push_text to pushText,
            R.string.pull_text to pullText,
            R.string.push_image to pushImage,
            R.string.pull_image to pullImage,
        )
        ActionGrid(actions)
    }
    if ("clip_history" in computer.capabilities) {
        ClipboardHistoryPanel(model)
    }
}

@Composable
private fun ColumnScope.scanAndAppsPanels(
    model: DesktopViewModel,
    computer: ComputerInfo,
) {
    // Scan-to-PC is always shown; the proximity, apps and commands panels each need their own
    // capability.
    ScanToPcPanel(model, computer.name)
    if ("proximity" in computer.capabilities) ProximityPanel(model)
    if ("apps" in computer.capabilities) AppLauncherPanel(model)
    if ("commands" in computer.capabilities) CustomCommandPanel(model)
}

/**
 * Sets the message directly, for outcomes that are not the result of a send.
 */
private fun setWifiControlsMessage(message: MutableState<Int?>, res: Int) {
    message.value = res
}

@Composable
private fun ColumnScope.powerCommands(
    power: MutableState<Pair<String, Int>?>,
    gate: RiskGate,
    model: DesktopViewModel,
    message: MutableState<Int?>,
    queuedPower: MutableState<Int?>,
    computerName: String,
) {
    val choices = listOf(
        "lock" to R.string.lock,
        "sleep" to R.string.sleep,
        "logoff" to R.string.logoff,
        "restart" to R.string.restart,
        "shutdown" to R.string.shutdown,
    )
    // A tap only stores the command and label pair, which opens the dialog; the remember is keyed
    // on that pair.
    ActionGrid(choices.map { pair ->
        pair.second to remember(pair) { { power.value = pair } }
    })

    power.value?.let { (command, label) ->
        AlertDialog(
            onDismissRequest = { power.value = null },
            confirmButton = {
                FilledTonalButton(onClick = {
                    power.value = null
                    // The command is only sent once the risk gate lets it through.
                    gate.request(RiskAction.POWER) {
                        // A null from DesktopCommands.power sends nothing. takeIf keeps the frame
                        // only when the send succeeds, so the queued notice appears only after a
                        // sent frame, and a refused one shows send_failed.
                        DesktopCommands.power(command, true)
                            ?.takeIf { wifiControlsSend(model, message, it) }
                            ?.let { queuedPower.value = label }
                    }
                }) { Text(stringResource(label)) }
            },
            dismissButton = {
                TextButton(onClick = { power.value = null }) {
                    // This dialog uses the platform's cancel string, while the other cancel
                    // buttons use the app's own.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(label)) },
            text = { Text(stringResource(R.string.confirm_power, computerName)) },
        )
    }
}
