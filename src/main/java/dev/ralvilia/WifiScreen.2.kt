package dev.ralvilia

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.net.ComputerInfo
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.DiscoveryState
import dev.ralvilia.tv.WifiTvClient

@Composable
internal fun WifiScreen(
    model: DesktopViewModel,
    store: ConnectionStore,
    udp: UdpDiscovery,
    enrolledDevices: List<WifiTvDevice>,
    wifiTvWatching: List<HdmiRoute>,
    wifiTvClient: WifiTvClient,
    wifiTvStore: WifiTvStore,
    discoverySupported: Boolean,
    backFromPairing: () -> Unit,
    sharedText: String?,
    onConsumeText: () -> Unit,
    invalidShare: Boolean,
    onOpenVoice: (() -> Unit)? = null,
    onOpenMediaController: ((String) -> Unit)? = null,
    fileActions: ComputerFileActions,
    shared: List<SharedFile>,
    universalSwitcher: List<HubRoute> = emptyList(),
    onSwitchDevice: (HubRoute) -> Unit = {},
    activeSection: Int,
    onSectionChange: (Int) -> Unit,
    binding: BindingStore,
    udpToken: String?,
    relay: RelayDiscovery,
    onSharedConsumed: () -> Unit,
) {
    val connection by model.connection.collectAsState()
    val localProblem by model.localProblem.collectAsState()
    val waitingForWake by model.waitingForWake.collectAsState()
    val computers by store.computers.collectAsState()
    val visible = connection as? ConnectionState.Online
    val ready = visible?.takeIf { it.ready }
    // Keyed on sharedText, so the stored delivery result is dropped and restarts as null whenever
    // sharedText changes.
    var delivery by rememberSaveable(sharedText) { mutableStateOf<Int?>(null) }

    val settings = remember { TouchSettings(store.settings) }
    var manual by rememberSaveable { mutableStateOf(false) }
    var add by rememberSaveable { mutableStateOf(false) }
    // The effect re-runs each time add changes. Without discovery support, any attempt to enter
    // add mode is turned straight back off.
    if (!discoverySupported) LaunchedEffect(add) { if (add) add = false }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var fingerprint by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var invalidQr by rememberSaveable { mutableStateOf(false) }
    fun clearPairingScan() {
        invalidQr = false
        host = ""
        port = ""
        fingerprint = ""
        code = ""
    }
    val closePairing = {
        clearPairingScan()
        manual = false
        add = false
    }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val parsed = result.contents?.let(PairPayload::parse)
        // A cancelled scan (null contents) or an unparsable payload only raises the error flag.
        // Fields already typed into the form are kept.
        if (parsed == null) { invalidQr = true; return@rememberLauncherForActivityResult }
        // Any pairing already under way is cancelled before the new connect call below.
        model.cancelPairing()
        manual = true
        host = parsed.host
        port = parsed.port.toString()
        fingerprint = parsed.fingerprint
        code = ""
        // Connects at once with an empty pairing code, matching the code field cleared just above.
        model.connect(model.computerWithName(parsed.computerName, parsed.name), parsed.host, parsed.port, parsed.fingerprint, "")
    }
    var forget by remember { mutableStateOf<ComputerRow?>(null) }
    var controlsMode by rememberSaveable { mutableIntStateOf(0) }
    // Remembered per onSharedConsumed, so WifiControls gets the same lambda instance across
    // recompositions until the callback itself changes.
    val onConsumeFiles = remember(onSharedConsumed) { { onSharedConsumed() } }

    // On the TV section, add mode is closed and controlsMode resets to 0. Keying on add and
    // visible makes this re-apply whenever either changes.
    LaunchedEffect(activeSection, add, visible) {
        if (activeSection == R.string.wifi_mode_smart_tvs) {
            if (add) add = false
            controlsMode = 0
        }
    }
    // Runs only when the shared list changes. With files waiting and a stored fingerprint, the
    // page jumps straight to the manual form.
    LaunchedEffect(shared) {
        if (shared.isNotEmpty() && binding.fingerprint != null) {
            add = false
            manual = true
        }
    }

    // Keyed only on model, so this choice between the two handlers is made once per model
    // instance.
    val onViewScreen = remember(model) {
        if (onOpenMediaController != null) onOpenMediaController else model::processScreen
    }

    HubPage {
        if (invalidShare) {
            HubError(R.string.invalid_shared_text)
            TextButton(onConsumeText) {}
        }
        delivery?.let { Text(stringResource(it)) }
        if (sharedText != null) {
            if (ready == null) {
                HubSection { Text(stringResource(R.string.select_shared_computer)); TextButton(onConsumeText) {} }
            } else HubSection {
                Text(stringResource(R.string.text_from_another_app))
                Text(stringResource(R.string.text_explainer))
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    TextButton(onConsumeText) {}
                    Spacer(Modifier.weight(1f))
                    Button({ delivery = model.sendText(ready, sharedText); onConsumeText() }) { Text(stringResource(R.string.send_text)) }
                }
            }
        }
        // Tabs are hidden while shared text, an invalid share or shared files are pending. They
        // are also hidden while adding without a connection, so the pairing flow fills the page.
        val showModeTabs = sharedText == null && !invalidShare && shared.isEmpty() &&
            (!add || visible != null)
        if (showModeTabs) {
            UniversalDeviceSwitcher(universalSwitcher, onSwitchDevice)
            HubModes(
                options = listOf(R.string.wifi_mode_computers, R.string.wifi_mode_smart_tvs),
                selected = activeSection,
                onSelect = onSectionChange,
            )
            if (onOpenVoice != null) {
                OutlinedButton(onOpenVoice, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                }
            }
        }
        // Even when activeSection is the TV section, hidden tabs mean the computer flow below is
        // shown instead.
        if (showModeTabs && activeSection == R.string.wifi_mode_smart_tvs) {
            HubIntro(
                title = R.string.tv_wifi_heading,
                detail = R.string.tv_wifi_detail,
            )
            WifiTvSection(
                wifiTvStore = wifiTvStore,
                wifiTvClient = wifiTvClient,
            )
        } else if (visible != null) {
            HubConnection(
                label = visible.computer.name,
                icon = R.drawable.hub_computer,
                status = if (ready == null) R.string.reconnecting else R.string.connected_status,
                onDisconnect = remember(model, closePairing) { { model.disconnect(); closePairing() } },
            )
            // Online but not yet ready: the bar stays until the connection reports ready.
            if (ready == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Controls restart their state whenever the connected peer changes.
            key(visible.peer.id) {
                WifiControls(
                    model = model,
                    fileActions = fileActions,
                    computer = visible.computer,
                    peerId = visible.peer.id,
                    viaRelay = visible.viaRelay,
                    settings = settings,
                    shared = shared,
                    controlsMode = controlsMode,
                    onControlsModeChange = { value: Int -> controlsMode = value },
                    onConsumeFiles = onConsumeFiles,
                    onViewScreen = onViewScreen,
                )
            }
        } else {
            if (add) {
                HubBack(
                    title = if (manual) R.string.add_computer else R.string.nav_computers,
                    onBack = backFromPairing,
                )
                HubIntro(
                    title = if (manual) R.string.pair_manual_heading else R.string.add_computer,
                )
            } else HubIntro(title = R.string.computers_heading, detail = R.string.computers_detail)
            if (connection is ConnectionState.Connecting || waitingForWake)
                HubSection { WifiProgressSection(model, waitingForWake) }
            // A local problem takes precedence over a problem code carried by the connection
            // state.
            val problem = localProblem ?: (connection as? ConnectionState.Problem)?.code
            if (invalidQr) HubError(R.string.invalid_qr)
            // re_pair and bad_token share one message. Any unrecognised code falls back to the
            // generic failure text.
            problem?.let {
                HubError(
                    when (it) {
                        "invalid_pairing" -> R.string.invalid_pairing
                        "wake_failed" -> R.string.wake_failed
                        "re_pair" -> R.string.pair_again
                        "locked_out" -> R.string.locked_out
                        "bad_token" -> R.string.pair_again
                        "bad_code" -> R.string.bad_code
                        else -> R.string.connection_failed
                    }
                )
            }
            if (shared.isNotEmpty()) Text(stringResource(R.string.connect_for_shared))
            if (add) {
                if (manual) HubSection {
                    ManualPairingFields(
                        model = model,
                        host = host,
                        onHostChange = { host = it },
                        port = port,
                        onPortChange = { port = it },
                        fingerprint = fingerprint,
                        onFingerprintChange = { fingerprint = it },
                        code = code,
                        onCodeChange = { code = it },
                        connection = connection,
                    )
                } else {
                    // DiscoveryState() is the initial value shown until discovery first emits. It
                    // is collected only while adding in QR mode.
                    val discovered by model.discovery.collectAsState(DiscoveryState())
                    HubSection(R.string.pair_qr_heading, R.drawable.hub_qr) {
                        Text(
                            stringResource(R.string.pair_qr_instructions),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button({ scan.launch(ScanMode.QR_ONLY) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                        }
                    }
                    OutlinedButton({ manual = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    }
                    if (discovered.failed) Text(stringResource(R.string.discovery_failed))
                    if (discovered.computers.isNotEmpty()) {
                        HubSection(R.string.nearby_computers, R.drawable.hub_computer) {
                            // Picking a nearby computer prefills the manual form with its address.
                            for (computer in discovered.computers) {
                                OutlinedButton(
                                    {
                                        // Only the address and port are filled in. The fingerprint
                                        // and code fields keep their current values.
                                        host = computer.address
                                        port = computer.port.toString()
                                        manual = true
                                    },
                                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                ) {
                                    Text(computer.name)
                                }
                            }
                        }
                    }
                }
            } else {
                // The hero replaces the list only when no computers are saved. Both paths lead to
                // add mode.
                if (computers.isEmpty()) HubHero(
                    kicker = R.string.wifi_kicker,
                    title = R.string.pair_hero_title,
                    detail = R.string.pair_hero_detail,
                    action = R.string.add_computer,
                    onAction = { add = true },
                )
                else {
                    Text(stringResource(R.string.saved_computers), style = MaterialTheme.typography.titleMedium)
                    computers.forEach { row ->
                        HubSection { SavedComputerRow(row, connection, model, waitingForWake) { forget = it } }
                    }
                    OutlinedButton({ add = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    }
                    WakeHelp()
                }
                TransferQueuePanel(model = fileActions.model)
            }
        }
    }
    // forget is held with remember, not rememberSaveable, so an open dialog does not survive
    // recreation of the activity.
    forget?.let { row -> ForgetComputerDialog(row, model) { forget = null } }
}

@Immutable
internal data class ComputerRow(val computer: ComputerInfo, val address: String, val port: Int, val trustedFingerprint: String?)

@Composable
private fun SavedComputerRow(
    row: ComputerRow,
    connection: ConnectionState,
    model: DesktopViewModel,
    waitingForWake: Boolean,
    onForget: (ComputerRow) -> Unit,
) {
    /**
     * Only an Online state marked ready counts. A reconnecting Online state is treated like no
     * connection here.
     */
    val ready = (connection as? ConnectionState.Online)?.takeIf { it.ready }
    Row(
        Modifier.sizeIn(minHeight = 48.dp).padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) { Text(row.computer.name, Modifier.semantics { heading() }); Text(
            stringResource(R.string.saved_device_address),
            Modifier,
            MaterialTheme.colorScheme.onSurfaceVariant,
        ); Text(stringResource(R.string.closed_list_role), Modifier, MaterialTheme.colorScheme.onSurfaceVariant) }
        val connected = ready?.computer?.id == row.computer.id
        // Waking is not matched against this row's id, so while a wake is awaited every saved row
        // counts as pending.
        val pending = connection.let { it is ConnectionState.Connecting && it.computer.id == row.computer.id } || connection.let { it is ConnectionState.Discovering && it.computer.id == row.computer.id } || connection is ConnectionState.Waking && waitingForWake
        // The connected row stays enabled. Any other row is disabled while some attempt is
        // connecting or another computer is ready, so only one connection is started at a time.
        val disabled = !connected && (pending || connection is ConnectionState.Connecting || ready != null)
        LabeledAction(
            label = stringResource(R.string.connect_saved),
            content = {
                if (pending) Text(
                    stringResource(if (connection is ConnectionState.Waking) R.string.setup_progress_waking else R.string.setup_progress_finding_computer),
                )
            },
        ) {
            Button(
                {
                    model.connectRemembered(row.computer, row.address, row.port, row.trustedFingerprint)
                },
                Modifier,
                !disabled,
            ) { Text(stringResource(if (pending) R.string.finding_computer else R.string.connect)) }
        }
        TextButton({ onForget(row) }) { }
    }
}

@Composable
private fun LabeledAction(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
    action: @Composable () -> Unit,
) {
    // Status content sits above the action, 8 dp apart.
    Column(modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) { content(); action() }
}

@Composable
private fun ForgetComputerDialog(
    row: ComputerRow,
    model: DesktopViewModel,
    onDismiss: () -> Unit,
) {
    // The computer is forgotten before the dialog is closed. onDismiss clears the row that keeps
    // this dialog shown.
    AlertDialog(onDismiss,
        confirmButton = {
            TextButton({ model.forgetComputer(row.computer); onDismiss() }) { }
        },
        dismissButton = { TextButton(onDismiss) { } },
    )
}
