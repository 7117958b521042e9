/*
 * Receives share and quick-access intents into state flows, builds the device-level helpers once
 * in onCreate, and hands all of them to a Compose tree. HomerunApp collects those flows, together
 * with the remote database, the desktop connection and the Wi-Fi TV store, into Compose state.
 * From that state it derives the tab list, the active switcher kind, the device list and a voice
 * dispatcher, then passes everything through screenContent to mainUiContent and paddedContent. Tab
 * ids and the Wi-Fi mode are string resource ids used as keys. The companion's small getters and
 * setters read and write the shared State holders, and child screens clear share state by writing
 * the activity's flows directly.
 */
package dev.ralvilia

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A single activity hosts the whole UI; its four flows are the only bridge from incoming intents
 * to the composition, which reads them through collectAsState.
 */
class MainActivity : FragmentActivity() {
    /**
     * Files attached to the latest intent. An empty list means there are none to offer, and the
     * computer tab empties it again once the files are consumed.
     */
    private val sharedFiles = MutableStateFlow<List<Uri>>(emptyList())
    /**
     * Text from the latest intent, or null. It is cleared to null by the computer tab's consume
     * callback.
     */
    private val sharedText = MutableStateFlow<String?>(null)
    /**
     * True only when a plain-text ACTION_SEND arrived with no files and no text could be taken
     * from it, so the computer tab can show an error instead of silently doing nothing.
     */
    private val invalidSharedText = MutableStateFlow(false)
    /**
     * A counter rather than a flag: each OPEN_QUICK intent bumps it, so a LaunchedEffect keyed on
     * its value relaunches even when two requests arrive in a row. The initial 0 means no request
     * has arrived.
     */
    private val quickRequests = MutableStateFlow(0)

    /**
     * Every call overwrites all three share flows with what this intent yields, so leftovers from
     * an earlier intent are replaced rather than merged. Files are read first because the text
     * lookup is told whether files were found.
     */
    private fun acceptShare(intent: Intent) {
        val files = SharedContent.files(intent)
        sharedFiles.value = files
        sharedText.value = SharedContent.text(intent, files.isNotEmpty())
        // Example: ACTION_SEND with type text/plain, no attachments and a null text result gives
        // true. The same action carrying a file gives false because the file list is non-empty.
        invalidSharedText.value = files.isEmpty() && intent.action == Intent.ACTION_SEND &&
            intent.type == "text/plain" && sharedText.value == null
    }

    /**
     * Delivers a later intent to the running activity. The same share and quick-request handling
     * as onCreate runs, so the composition reacts through the flows without being rebuilt.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this one, not the one
        // that first launched the activity.
        setIntent(intent)
        acceptShare(intent)
        if (intent.action == OPEN_QUICK) quickRequests.value += 1
    }

    /**
     * Creates the long-lived helpers once per activity instance and passes them into the
     * composition; the share flows are filled before setContent, so the first frame already sees
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // In debug builds the StrictMode policies are set before super.onCreate, so violations
        // during the rest of creation are also logged. Release builds skip this entirely.
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        acceptShare(intent)
        if (intent.action == OPEN_QUICK) quickRequests.value += 1
        // One transmitter instance is shared by the capability check and every screen that sends
        // infrared.
        val tx = ConsumerIrTransmitter(this)
        val capabilities = CapabilityViewModel(tx)
        val touchPreferences = TouchPreferences(this)
        val riskSettings = RiskSettings(this)
        val airPadOnboarding = AirPadOnboarding(this)
        // Both conditions must hold: Android 12 (API 31) or later and a Bluetooth system feature.
        // Example: a Bluetooth phone on API 30 gets false, so Settings hides the Bluetooth section
        // and shows the HID version note instead.
        val bluetoothMinimumsMet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        setContent {
            RalviLiaTheme {
                HomerunApp(
                    activity = this,
                    capabilities = capabilities,
                    sharedFiles = sharedFiles,
                    sharedText = sharedText,
                    invalidSharedText = invalidSharedText,
                    quickRequests = quickRequests,
                    bluetoothMinimumsMet = bluetoothMinimumsMet,
                    touchPreferences = touchPreferences,
                    riskSettings = riskSettings,
                    airPadOnboarding = airPadOnboarding,
                    transmitter = tx,
                )
            }
        }
    }

    /**
     * The one-line helpers below read or write a State holder's value. Calling them during
     * composition still reads the state, so the caller recomposes when it changes.
     */
    companion object {
        private fun shared(state: State<List<Uri>>): List<Uri> = state.value

        private fun textShare(state: State<String?>): String? = state.value

        private fun invalidShare(state: State<Boolean>): Boolean = state.value

        private fun quickRequest(state: State<Int>): Int = state.value

        private fun touchSettings(state: State<TouchSettings>): TouchSettings = state.value

        private fun protectedActions(state: State<Set<RiskAction>>): Set<RiskAction> = state.value

        private fun currentProtection(state: State<Set<RiskAction>>): Set<RiskAction> = state.value

        private fun connection(state: State<ConnectionState>): ConnectionState = state.value

        private fun computers(state: State<List<ComputerRow>?>): List<ComputerRow>? = state.value

        private fun remoteRows(state: State<List<RemoteRow>>): List<RemoteRow> = state.value

        private fun sceneRows(state: State<List<SceneRow>>): List<SceneRow> = state.value

        private fun wifiTvs(state: State<List<WifiTvDevice>>): List<WifiTvDevice> = state.value

        private fun selectedWifiTvId(state: State<String?>): String? = state.value

        /**
         * Tri-state: null while the onboarding check is still loading, true to show the intro,
         * false once it is finished or not needed.
         */
        private fun showIntro(state: MutableState<Boolean?>): Boolean? = state.value

        private fun setShowIntro(state: MutableState<Boolean?>, value: Boolean?) {
            state.value = value
        }

        private fun screenMonitor(state: MutableState<Int?>): Int? = state.value

        private fun setScreenMonitor(state: MutableState<Int?>, value: Int?) {
            state.value = value
        }

        private fun selected(state: MutableIntState): Int = state.intValue

        private fun setSelected(state: MutableIntState, value: Int) {
            state.intValue = value
        }

        private fun bluetoothOpen(state: MutableState<Boolean>): Boolean = state.value

        private fun setBluetoothOpen(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun wifiMode(state: MutableIntState): Int = state.intValue

        private fun setWifiMode(state: MutableIntState, value: Int) {
            state.intValue = value
        }

        private fun activeIrRemote(state: MutableState<RemoteProfile?>): RemoteProfile? = state.value

        private fun setActiveIrRemote(state: MutableState<RemoteProfile?>, value: RemoteProfile?) {
            state.value = value
        }

        private fun requestedIrId(state: MutableState<String?>): String? = state.value

        private fun setRequestedIrId(state: MutableState<String?>, value: String?) {
            state.value = value
        }

        private fun showVoiceSheet(state: MutableState<Boolean>): Boolean = state.value

        private fun setShowVoiceSheet(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun voiceNotice(state: MutableState<String?>): String? = state.value

        private fun setVoiceNotice(state: MutableState<String?>, value: String?) {
            state.value = value
        }

        private fun favoritesOnly(state: MutableState<Boolean>): Boolean = state.value

        private fun setFavoritesOnly(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun openRecent(state: MutableState<Boolean>): Boolean = state.value

        private fun setOpenRecent(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Turns a switcher pick into navigation. The device kind chooses the tab, and for
         * computers and TVs it also chooses the Wi-Fi mode shown on the computer tab.
         */
        private fun handleSwitch(
            tabs: List<Int>,
            scope: CoroutineScope,
            online: ConnectionState.Online?,
            desktop: DesktopViewModel,
            requestedIrIdState: MutableState<String?>,
            selectedState: MutableIntState,
            wifiTvStore: WifiTvStore,
            wifiModeState: MutableIntState,
            device: SwitcherDevice
        ) {
            when (device.kind) {
                SwitcherKind.COMPUTER -> {
                    // A reconnect starts only when the device is not the peer already online.
                    // Example: online with peer "a" and the user picks "a", so only the tab and
                    // mode change.
                    if (online?.peer?.id != device.id) desktop.connect(device.id)
                    setWifiMode(wifiModeState, R.string.wifi_mode_computers)
                    setSelected(selectedState, R.string.computer)
                }
                SwitcherKind.IR -> {
                    // When the device has no infrared tab (capabilities.showIr false), an IR pick
                    // does nothing at all.
                    if (R.string.infrared in tabs) {
                        // The requested id is left for IrScreen, which opens that remote and then
                        // clears it through onRequestedRemoteConsumed.
                        setRequestedIrId(requestedIrIdState, device.id)
                        setSelected(selectedState, R.string.infrared)
                    }
                }
                SwitcherKind.WIFI_TV -> {
                    // The store write runs in a coroutine, while the mode and tab switch happen at
                    // once, before the selection is saved.
                    scope.launch { selectSwitchDevice(wifiTvStore, device) }
                    setWifiMode(wifiModeState, R.string.wifi_mode_smart_tvs)
                    setSelected(selectedState, R.string.computer)
                }
            }
        }

        /**
         * Fire-and-forget wrapper for the recorder handed to screens: it launches the
         * four-argument recordAction on the app scope, so callers never suspend.
         */
        private fun recordAction(
            scope: CoroutineScope,
            history: ActionHistory,
            type: String,
            target: String,
            sent: Boolean
        ) {
            scope.launch { recordAction(history, type, target, sent) }
        }

        private fun currentRemoteProfiles(state: State<List<RemoteProfile>>): List<RemoteProfile> = state.value

        private fun currentComputers(state: State<List<ComputerRow>>): List<ComputerRow> = state.value

        private fun currentHandleSwitchDevice(state: State<(SwitcherDevice) -> Unit>): (SwitcherDevice) -> Unit = state.value

        /**
         * Snapshots the current targets into a VoiceDispatchContext and then runs the action,
         * either through the risk gate or directly.
         */
        internal fun runVoiceAction(
            remoteProfiles: List<RemoteProfile>,
            online: ConnectionState.Online?,
            visibleComputer: ConnectionState.Online?,
            savedScenes: List<Scene>,
            activeSwitcherKind: SwitcherKind,
            gate: RiskGate,
            activeIrRemoteState: MutableState<RemoteProfile?>,
            wifiTvsState: State<List<WifiTvDevice>>,
            selectedWifiTvIdState: State<String?>,
            computersState: State<List<ComputerRow>?>,
            scope: CoroutineScope,
            voiceDispatcher: VoiceActionDispatcher,
            activity: MainActivity,
            voiceNoticeState: MutableState<String?>,
            action: VoiceAction
        ) {
            // Without an explicitly chosen remote, the first saved profile is the target; with no
            // profiles the id is null.
            val irID = activeIrRemote(activeIrRemoteState)?.id ?: remoteProfiles.firstOrNull()?.id
            val tvs = wifiTvs(wifiTvsState)
            // The same fallback applies to TVs: the stored selection, else the first known TV,
            // else null.
            val selectedTvID = selectedWifiTvId(selectedWifiTvIdState) ?: wifiTvs(wifiTvsState).firstOrNull()?.id
            val dispatchContext = VoiceDispatchContext(
                remotes = remoteProfiles,
                activeRemoteId = irID,
                wifiTvs = tvs,
                activeWifiTvId = selectedTvID,
                computers = computers(computersState) ?: emptyList(),
                activeComputerId = online?.peer?.id ?: visibleComputer?.peer?.id,
                isComputerOnline = online != null,
                scenes = savedScenes,
                preferredKind = activeSwitcherKind,
            )

            // A local function so the gate can receive it as a reference and decide later whether
            // it runs.
            fun execute() {
                launchVoiceAction(scope, voiceDispatcher, action, dispatchContext, activity, voiceNoticeState)
            }

            when {
                action is VoiceAction.RunScene -> gate.request(RiskAction.SCENES, ::execute)
                VoiceActionDispatcher.requiresPcCommandGate(action, dispatchContext) -> gate.request(RiskAction.COMMANDS, ::execute)
                else -> execute()
            }
        }

        /**
         * Runs the dispatch on the given scope, so the gate callback returns at once. The work
         * itself is the activity's four-argument runVoiceAction, which receives the notice state
         * to report results.
         */
        private fun launchVoiceAction(
            scope: CoroutineScope,
            voiceDispatcher: VoiceActionDispatcher,
            action: VoiceAction,
            dispatchContext: VoiceDispatchContext,
            activity: MainActivity,
            voiceNoticeState: MutableState<String?>
        ) {
            scope.launch {
                activity.runVoiceAction(voiceDispatcher, action, dispatchContext, voiceNoticeState)
            }
        }

        /**
         * Picks the one top-level screen to show. Intro handling applies only when nothing arrived
         * from outside; after that comes the fullscreen desktop view, and otherwise the tabbed UI.
         */
        @Composable
        private fun screenContent(
            onboarding: AirPadOnboarding,
            visibleComputer: ConnectionState.Online?,
            desktop: DesktopViewModel,
            online: ConnectionState.Online?,
            mainUi: SaveableStateHolder,
            screenMonitorState: MutableState<Int?>,
            sharedState: State<List<Uri>>,
            textShareState: State<String?>,
            invalidShareState: State<Boolean>,
            quickRequestState: State<Int>,
            showIntroState: MutableState<Boolean?>,
            switcherDevices: List<SwitcherDevice>,
            activeVoiceTargetLabel: String?,
            showVoiceSheetState: MutableState<Boolean>,
            handleSwitchDevice: (SwitcherDevice) -> Unit,
            remoteProfiles: List<RemoteProfile>,
            wifiTvsState: State<List<WifiTvDevice>>,
            selectedWifiTvIdState: State<String?>,
            computersState: State<List<ComputerRow>?>,
            savedScenes: List<Scene>,
            activeSwitcherKind: SwitcherKind,
            scope: CoroutineScope,
            voiceDispatcher: VoiceActionDispatcher,
            activity: MainActivity,
            gate: RiskGate,
            selectedState: MutableIntState,
            connectionState: State<ConnectionState>,
            voiceNoticeState: MutableState<String?>,
            tabs: List<Int>,
            tab: Int,
            favoritesOnlyState: MutableState<Boolean>,
            openRecentState: MutableState<Boolean>,
            fileActions: ComputerFileActions,
            wifiTvStore: WifiTvStore,
            wifiTvClient: WifiTvClient,
            wifiModeState: MutableIntState,
            transmitter: ConsumerIrTransmitter,
            bluetooth: Boolean,
            bluetoothOpenState: MutableState<Boolean>,
            touchSettingsState: State<TouchSettings>,
            requestedIrIdState: MutableState<String?>,
            activeIrRemoteState: MutableState<RemoteProfile?>,
            touch: TouchPreferences,
            capabilities: CapabilityViewModel,
            security: RiskSettings,
            protectedState: State<Set<RiskAction>>
        ) {
            val monitor = screenMonitor(screenMonitorState)
            // Any shared file, any shared text, an invalid text share or a non-zero quick-request
            // counter counts as something incoming.
            val noIncomingShare = shared(sharedState).isEmpty() &&
                textShare(textShareState) == null &&
                !invalidShare(invalidShareState) &&
                quickRequest(quickRequestState) == 0
            // Example: launched by a share while showIntro is still null, so both intro branches
            // are skipped and the shared content reaches the main UI without waiting for the
            // onboarding check.
            when {
                // An empty background surface is shown while the onboarding flag loads, so the
                // main UI does not flash before the intro.
                noIncomingShare && showIntro(showIntroState) == null -> Surface(
                    Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {}
                noIncomingShare && showIntro(showIntroState) == true -> OnboardingScreen {
                    // The onboarding store is told the intro is done before the local flag flips,
                    // so the next launch starts at false.
                    onboarding.finish()
                    setShowIntro(showIntroState, false)
                }
                // Fullscreen needs all three: a chosen monitor, a visible computer, and that
                // computer advertising "screenshots". If the capability is missing, the monitor
                // choice is kept but the main UI shows instead.
                monitor != null && visibleComputer != null &&
                    visibleComputer.computer.capabilities.contains("screenshots") -> {
                    FullscreenDesktop(desktop, monitor, visibleComputer.computer.capabilities, online?.session) {
                        // Closing fullscreen clears the monitor, which drops this branch on the
                        // next composition.
                        setScreenMonitor(screenMonitorState, null)
                    }
                }
                else -> mainUi.SaveableStateProvider("main") {
                    mainUiContent(
                        switcherDevices,
                        activeVoiceTargetLabel,
                        showVoiceSheetState,
                        handleSwitchDevice,
                        remoteProfiles,
                        wifiTvsState,
                        selectedWifiTvIdState,
                        computersState,
                        online,
                        visibleComputer,
                        savedScenes,
                        activeSwitcherKind,
                        scope,
                        voiceDispatcher,
                        activity,
                        gate,
                        selectedState,
                        connectionState,
                        voiceNoticeState,
                        tabs,
                        tab,
                        favoritesOnlyState,
                        openRecentState,
                        desktop,
                        fileActions,
                        wifiTvStore,
                        wifiTvClient,
                        wifiModeState,
                        transmitter,
                        bluetooth,
                        bluetoothOpenState,
                        touchSettingsState,
                        sharedState,
                        textShareState,
                        invalidShareState,
                        screenMonitorState,
                        requestedIrIdState,
                        activeIrRemoteState,
                        touch,
                        capabilities,
                        security,
                        protectedState,
                    )
                }
            }
        }

        /**
         * The app root: builds the state every tab shares, provides the risk gate and the action
         * recorder, and shows it through [screenContent].
         */
        @Composable
        private fun HomerunApp(
            activity: MainActivity,
            capabilities: CapabilityViewModel,
            sharedFiles: MutableStateFlow<List<Uri>>,
            sharedText: MutableStateFlow<String?>,
            invalidSharedText: MutableStateFlow<Boolean>,
            quickRequests: MutableStateFlow<Int>,
            bluetoothMinimumsMet: Boolean,
            touchPreferences: TouchPreferences,
            riskSettings: RiskSettings,
            airPadOnboarding: AirPadOnboarding,
            transmitter: ConsumerIrTransmitter,
        ) {
            // The four activity flows become Compose state here, so an intent that arrives while
            // the UI is showing recomposes the tree.
            val shared = sharedFiles.collectAsState()
            val textShare = sharedText.collectAsState()
            val invalidShare = invalidSharedText.collectAsState()
            val quickRequest = quickRequests.collectAsState()
            // Default TouchSettings are used until the stored preferences emit.
            val touchSettings = touchPreferences.settings.collectAsState(initial = TouchSettings())
            val appScope = rememberCoroutineScope()
            // remember with no keys opens the database handle and history once per composition,
            // using the application context, not the activity.
            val remoteDatabase = remember { RemoteDatabase.get(activity.applicationContext) }
            val actionHistory = remember { ActionHistory(activity.applicationContext) }
            // Provided below as LocalActionRecorder; each call launches on appScope and returns
            // immediately.
            val recordAction: (String, String, Boolean) -> Unit = { type, target, sent ->
                recordAction(appScope, actionHistory, type, target, sent)
            }
            // The protected set is empty until riskSettings emits.
            val protections = riskSettings.selected.collectAsState(initial = emptySet())
            // The gate is created once, but its lambda reads protections at each check, so a
            // changed selection takes effect without recreating the gate.
            val riskGate = remember { RiskGate(activity, appScope) { currentProtection(protections) } }
            // On ON_STOP the gate's state is cleared. RiskGateTeardown's result is the effect's
            // dispose result, given the observer and the gate.
            DisposableEffect(riskGate) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) riskGate.clear()
                }
                activity.lifecycle.addObserver(observer)
                RiskGateTeardown(activity, observer, riskGate)
            }
            // viewModel keeps the desktop model across configuration changes, so the connection
            // survives rotation.
            val desktop: DesktopViewModel = viewModel { DesktopViewModel(activity.applicationContext) }
            val computerActions = rememberComputerFileActions(desktop)
            val connectionState = desktop.connection.collectAsState()
            // The computer list starts at null, not empty. brandHeaderContent shows no status
            // until the first emission, and "ready to pair" only appears for a real empty list.
            val computers = desktop.computers.collectAsState(initial = null)
            // The observe flows are built once per database, so recomposition does not restart the
            // queries.
            val savedRemotes = remember(remoteDatabase) { remoteDatabase.remotes().observe() }.collectAsState(initial = emptyList())
            val savedScenesState = remember(remoteDatabase) { remoteDatabase.scenes().observe() }.collectAsState(initial = emptyList())
            val wifiTvStore = remember { WifiTvStore(activity.applicationContext) }
            val wifiTvClient = remember { WifiTvClient() }
            val wifiTvsState = wifiTvStore.devices.collectAsState(initial = emptyList())
            val selectedWifiTvIdState = wifiTvStore.selectedId.collectAsState(initial = null)
            // Rows whose summary fails to decode (returns null) are dropped from the profile list.
            // The mapping reruns only when the row list changes.
            val remoteProfiles = remember(remoteRows(savedRemotes)) { remoteRows(savedRemotes).mapNotNull { it.decodeSummary() } }
            val savedScenes = remember(sceneRows(savedScenesState)) { sceneRows(savedScenesState).map(SceneRow::scene) }
            // A plain map kept across recompositions and handed to runVoiceScene. Writing to it
            // does not trigger recomposition.
            val sceneTargets = remember { LinkedHashMap<String, Boolean>() }
            // Null means the onboarding check has not finished yet.
            val showIntro = remember { mutableStateOf<Boolean?>(null) }
            // The flag is loaded once per onboarding instance; until then showIntro stays null.
            LaunchedEffect(airPadOnboarding) { loadShowIntro(airPadOnboarding, showIntro) }
            val screenMonitor = remember { mutableStateOf<Int?>(null) }
            val online = connection(connectionState) as? ConnectionState.Online
            // While reconnecting, the previous online state stands in, so the fullscreen view,
            // device list and voice context keep the computer. Example: Connecting with previous
            // peer "x" gives monitoredComputer peer "x" while online is null.
            val monitoredComputer = online ?: (connection(connectionState) as? ConnectionState.Connecting)?.previous
            // The order here is the bottom bar order. Example: without infrared the tabs are
            // computer, camera, scenes, settings.
            val tabs = buildList {
                add(R.string.computer)
                add(R.string.camera_tab)
                if (capabilities.showIr) add(R.string.infrared)
                add(R.string.scenes)
                add(R.string.settings)
            }
            // rememberSaveable keeps the tab, the Bluetooth page flag and the Wi-Fi mode across
            // recreation. The IR remote selection, request id, voice notice and openRecent below
            // use plain remember and reset.
            val selected = rememberSaveable { mutableIntStateOf(tabs.first()) }
            val bluetoothOpen = rememberSaveable { mutableStateOf(false) }
            val selectedWifiMode = rememberSaveable { mutableIntStateOf(R.string.wifi_mode_computers) }
            val selectedRemote = remember { mutableStateOf<RemoteProfile?>(null) }
            val requestedIrId = remember { mutableStateOf<String?>(null) }
            val showVoiceSheetState = rememberSaveable { mutableStateOf(false) }
            val voiceMessage = remember { mutableStateOf<String?>(null) }
            val favoriteOnly = rememberSaveable { mutableStateOf(false) }
            val openRecentState = remember { mutableStateOf(false) }

            // The effect reruns whenever any share value changes, letting updateShareState steer
            // the tab and Wi-Fi mode toward the shared content.
            LaunchedEffect(shared(shared), textShare(textShare), invalidShare(invalidShare)) {
                updateShareState(shared, textShare, invalidShare, selectedWifiMode, selected)
            }
            // Each increment of the counter relaunches this effect; the initial 0 is ignored.
            LaunchedEffect(quickRequest(quickRequest)) {
                // updateQuickAccess gets the database and the filter, recent and tab states to set
                // up the quick-access view.
                updateQuickAccess(remoteDatabase, capabilities, quickRequest, favoriteOnly, openRecentState, selected)
            }

            // A single holder serves the "main" entry used by screenContent.
            val saveable = rememberSaveableStateHolder()

            // A saved tab that is no longer offered falls back to the first tab.
            val selectedTab = selected(selected).takeIf { it in tabs } ?: tabs.first()
            // The computer tab means COMPUTER or WIFI_TV depending on the Wi-Fi mode. Camera,
            // scenes and settings all count as COMPUTER.
            val activeSwitcher = when {
                selectedTab == R.string.infrared -> SwitcherKind.IR
                selectedTab == R.string.computer && wifiMode(selectedWifiMode) == R.string.wifi_mode_smart_tvs -> SwitcherKind.WIFI_TV
                else -> SwitcherKind.COMPUTER
            }
            val activeRemoteId = activeIrRemote(selectedRemote)?.id
            val monitoredComputerPeerId = monitoredComputer?.peer?.id
            // Only the remote's id is a key, so edits to the selected profile that keep its id do not
            // rebuild the device list.
            val switcherDevices = remember(
                remoteProfiles, activeRemoteId, wifiTvs(wifiTvsState),
                selectedWifiTvId(selectedWifiTvIdState), computers(computers), monitoredComputerPeerId, activeSwitcher,
            ) {
                // Active ids fall back as in runVoiceAction: first remote and first TV when
                // nothing is selected. The active computer may be null.
                UniversalSwitchers.buildDevices(
                    remotes = remoteProfiles,
                    activeRemoteId = activeRemoteId ?: remoteProfiles.firstOrNull()?.id,
                    wifiTvs = wifiTvs(wifiTvsState),
                    activeWifiTvId = selectedWifiTvId(selectedWifiTvIdState)
                        ?: wifiTvs(wifiTvsState).firstOrNull()?.id,
                    computers = computers(computers).orEmpty(),
                    activeComputerId = monitoredComputerPeerId,
                    activeKind = activeSwitcher,
                )
            }
            // Rebuilt every composition, so it captures the current online state and tabs.
            // Long-lived consumers read it through latestSwitcherHandler.
            val handleSwitcherSelection: (SwitcherDevice) -> Unit = { device ->
                handleSwitch(tabs, appScope, online, desktop, requestedIrId, selected, wifiTvStore, selectedWifiMode, device)
            }
            // The dispatcher below is remembered, so its callbacks read remotes, computers and the
            // switch handler through these holders. Without them they would see the values from
            // the composition that created it.
            val latestRemotes = rememberUpdatedState(remoteProfiles)
            val latestComputers = rememberUpdatedState(computers(computers).orEmpty())
            val latestSwitcherHandler = rememberUpdatedState(handleSwitcherSelection)
            // The dispatcher is rebuilt only when one of these long-lived objects changes, not
            // when remotes, TVs or the connection change.
            val voiceActionDispatcher = remember(
                transmitter, wifiTvClient, desktop, wifiTvStore, actionHistory,
            ) {
                VoiceActionDispatcher(
                    sendIr = VoiceActionDispatcher.defaultIrSender(transmitter) { type, target, sent ->
                        actionHistory.record(type, target, sent)
                    },
                    wifiTvClient = wifiTvClient,
                    sendPcFrame = { frame -> desktop.send(frame) },
                    requestPcFrame = { frame -> desktop.request(frame) },
                    wakePc = { row -> wakeComputer(desktop, row) },
                    runScene = { scene ->
                        runVoiceScene(
                            activity, scene, transmitter, desktop, wifiTvStore, wifiTvClient,
                            sceneTargets, recordAction, latestRemotes, latestComputers, remoteDatabase,
                        )
                    },
                    onSwitchDevice = { device -> currentHandleSwitchDevice(latestSwitcherHandler)(device) },
                    recordAction = { type, target, sent -> actionHistory.record(type, target, sent) },
                    resolveRemote = { id -> remoteDatabase.remotes().findFull(id) },
                )
            }
            // Label shown as the current voice target. For COMPUTER it falls back from the online
            // computer's name to the selected TV's name, then to the first remote's name. Example:
            // offline, no TV selected, remotes "Den" and "Hall" gives "Den".
            val activeVoiceDestination = when (activeSwitcher) {
                // IR uses the chosen remote's name, else the first remote's name.
                SwitcherKind.IR -> activeIrRemote(selectedRemote)?.name ?: remoteProfiles.firstOrNull()?.name
                // WIFI_TV uses the selected TV's name, else the first TV's name, else null.
                SwitcherKind.WIFI_TV -> wifiTvs(wifiTvsState)
                    .firstOrNull { it.id == selectedWifiTvId(selectedWifiTvIdState) }?.name
                    ?: wifiTvs(wifiTvsState).firstOrNull()?.name
                SwitcherKind.COMPUTER -> online?.computer?.name
                    ?: wifiTvs(wifiTvsState)
                        .firstOrNull { it.id == selectedWifiTvId(selectedWifiTvIdState) }?.name
                    ?: remoteProfiles.firstOrNull()?.name
            }

            // Any screen below can reach the gate and the recorder without parameters.
            CompositionLocalProvider(
                LocalRiskGate provides riskGate,
                LocalActionRecorder provides recordAction,
            ) {
                // Arguments are positional and must follow screenContent's parameter order
                // exactly; monitoredComputer fills the visibleComputer slot.
                screenContent(
                    airPadOnboarding, monitoredComputer, desktop, online, saveable, screenMonitor,
                    shared, textShare, invalidShare, quickRequest, showIntro, switcherDevices,
                    activeVoiceDestination, showVoiceSheetState, handleSwitcherSelection, remoteProfiles,
                    wifiTvsState, selectedWifiTvIdState, computers, savedScenes, activeSwitcher,
                    appScope, voiceActionDispatcher, activity, riskGate, selected, connectionState, voiceMessage, tabs,
                    selectedTab, favoriteOnly, openRecentState, computerActions, wifiTvStore, wifiTvClient,
                    selectedWifiMode, transmitter, bluetoothMinimumsMet, bluetoothOpen, touchSettings,
                    requestedIrId, selectedRemote, touchPreferences, capabilities, riskSettings, protections,
                )
            }
        }

        /** The scaffold: the brand header, the tab content and the bottom navigation. */
        @Composable
        private fun mainUiContent(
            switcherDevices: List<SwitcherDevice>,
            activeVoiceTargetLabel: String?,
            showVoiceSheet: MutableState<Boolean>,
            handleSwitchDevice: (SwitcherDevice) -> Unit,
            remoteProfiles: List<RemoteProfile>,
            wifiTvs: State<List<WifiTvDevice>>,
            selectedWifiTvId: State<String?>,
            computers: State<List<ComputerRow>?>,
            online: ConnectionState.Online?,
            visibleComputer: ConnectionState.Online?,
            savedScenes: List<Scene>,
            activeSwitcherKind: SwitcherKind,
            scope: CoroutineScope,
            voiceDispatcher: VoiceActionDispatcher,
            activity: MainActivity,
            gate: RiskGate,
            selected: MutableIntState,
            connection: State<ConnectionState>,
            voiceNotice: MutableState<String?>,
            tabs: List<Int>,
            tab: Int,
            favoritesOnly: MutableState<Boolean>,
            openRecent: MutableState<Boolean>,
            desktop: DesktopViewModel,
            fileActions: ComputerFileActions,
            wifiTvStore: WifiTvStore,
            wifiTvClient: WifiTvClient,
            wifiMode: MutableIntState,
            transmitter: ConsumerIrTransmitter,
            bluetooth: Boolean,
            bluetoothOpen: MutableState<Boolean>,
            touchSettings: State<TouchSettings>,
            shared: State<List<Uri>>,
            textShare: State<String?>,
            invalidShare: State<Boolean>,
            screenMonitor: MutableState<Int?>,
            requestedIrId: MutableState<String?>,
            activeIrRemote: MutableState<RemoteProfile?>,
            touch: TouchPreferences,
            capabilities: CapabilityViewModel,
            security: RiskSettings,
            protected: State<Set<RiskAction>>,
        ): Unit {
            Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
                        brandHeaderContent(computers, online, connection, showVoiceSheet, voiceNotice)
                    }, bottomBar = {
                        NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                            // Any id not matched below, in practice settings, gets the settings
                            // icon and label.
                            tabs.forEach { tabId ->
                                val (icon, label) = when (tabId) {
                                    R.string.computer -> R.drawable.hub_computer to R.string.nav_computers
                                    R.string.camera_tab -> R.drawable.hub_camera to R.string.camera_tab
                                    R.string.infrared -> R.drawable.hub_infrared to R.string.nav_infrared
                                    R.string.scenes -> R.drawable.hub_scenes to R.string.scenes
                                    else -> R.drawable.hub_settings to R.string.settings
                                }
                                // The selected tab's icon grows to 1.08 times its size; the
                                // animation runs whenever the selection changes.
                                val scale by animateFloatAsState(if (tabId == tab) 1.08f else 1f, label = "tab icon")
                                // Any tab tap clears the favorites-only and open-recent flags, so
                                // a quick-access filter applies only until the user navigates.
                                NavigationBarItem(
                                    selected = tabId == tab,
                                    onClick = {
                                        selected.intValue = tabId
                                        favoritesOnly.value = false
                                        openRecent.value = false
                                    },
                                    icon = {
                                        Icon(
                                            painter = painterResource(icon),
                                            contentDescription = null,
                                            modifier = Modifier.padding(3.dp).graphicsLayer {
                                                scaleX = scale
                                                scaleY = scale
                                            },
                                        )
                                    },
                                    label = { Text(stringResource(label)
                                        , maxLines = 2, overflow = TextOverflow.Ellipsis) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                        selectedTextColor = MaterialTheme.colorScheme.onSurface,
                                        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                )
                            }
                        }
                    }, containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
                    RemoteBackdrop(modifier = Modifier.fillMaxSize()) {
                        // Everything the tab bodies need is passed on by name; innerPadding
                        // carries the header and navigation bar heights.
                        paddedContent(
                            activity = activity,
                            gate = gate,
                            tab = tab,
                            desktop = desktop,
                            fileActions = fileActions,
                            wifiTvStore = wifiTvStore,
                            wifiTvClient = wifiTvClient,
                            wifiModeSetting = wifiMode,
                            switcherDevices = switcherDevices,
                            onSwitchDevice = handleSwitchDevice,
                            showVoiceSheet = showVoiceSheet,
                            irTransmitter = transmitter,
                            online = online,
                            selectedTabState = selected,
                            bluetooth = bluetooth,
                            bluetoothOpenState = bluetoothOpen,
                            touchSettings = touchSettings,
                            sharedFilesState = shared,
                            sharedTextState = textShare,
                            invalidSharedTextState = invalidShare,
                            activeMonitorState = screenMonitor,
                            voiceNotice = voiceNotice,
                            openRecentState = openRecent,
                            requestedIrTargetId = requestedIrId,
                            activeIrRemote = activeIrRemote,
                            favoritesOnly = favoritesOnly,
                            scope = scope,
                            touch = touch,
                            capabilities = capabilities,
                            security = security,
                            protectedState = protected,
                            insets = innerPadding,
                        )
                    }
                }

            // The voice sheet and its callbacks exist only while the flag is true, so closing the
            // sheet discards the remembered lambdas.
            if (showVoiceSheet.value) {
                // The submit callback is re-created when any listed value changes, so a transcript
                // always runs against the current profiles, scenes, switcher kind and connection.
                val voiceHandleSubmit = remember<(String) -> Unit>(
                    remoteProfiles, wifiTvs, selectedWifiTvId, computers, online, visibleComputer, savedScenes,
                    activeSwitcherKind, scope, voiceDispatcher, activity, gate
                ) {
                    { transcript ->
                        activity.handleVoiceSubmit(
                            transcript, remoteProfiles, online, visibleComputer, savedScenes, activeSwitcherKind,
                            gate, activeIrRemote, wifiTvs, selectedWifiTvId, computers, scope, voiceDispatcher,
                            voiceNotice,
                        )
                    }
                }

                // Opening scenes from the sheet closes it first and then switches tabs in the same
                // click.
                val voiceShowScenes = remember<() -> Unit>(
                    showVoiceSheet, selected
                ) {
                    {
                        showVoiceSheet.value = false
                        selected.intValue = R.string.scenes
                    }
                }

                val voiceDismissSheet = remember<() -> Unit>(
                    showVoiceSheet
                ) {
                    { showVoiceSheet.value = false }
                }

                // The notice is read here, so a result written to voiceNotice updates the open
                // sheet.
                VoiceControlSheet(switcherDevices,
                    activeVoiceTargetLabel,
                    voiceNotice.value,
                    voiceDismissSheet,
                    handleSwitchDevice,
                    voiceHandleSubmit,
                    voiceShowScenes)
            }
        }

        /**
         * Maps the connection to a header status. Online shows relay or LAN, Connecting shows
         * connecting, and any other state looks at the saved computers: null gives no status, an
         * empty list gives "ready to pair", any entry gives "offline". Opening voice also clears
         * the previous notice.
         */
        @Composable
        private fun brandHeaderContent(
            computers: State<List<ComputerRow>?>,
            online: ConnectionState.Online?,
            connection: State<ConnectionState>,
            showVoiceSheet: MutableState<Boolean>,
            voiceNotice: MutableState<String?>,
        ): Unit {
            BrandHeader(
                statusText = when (val state = connection.value) {
                    is ConnectionState.Online ->
                        if (state.viaRelay) R.string.airpad_online_relay else R.string.airpad_online_lan
                    is ConnectionState.Connecting -> R.string.connecting
                    else -> computers.value?.let { list ->
                        when {
                            // Example: not connected with two saved computers gives
                            // airpad_offline; with none it gives airpad_ready_to_pair.
                            list.isEmpty() -> R.string.airpad_ready_to_pair
                            else -> R.string.airpad_offline
                        }
                    }
                },
                online = online != null,
                onOpenVoice = {
                    showVoiceSheet.value = true
                    voiceNotice.value = null
                },
            )
        }

        /**
         * Reading scale.value inside the graphicsLayer block defers the read to drawing, so an
         * animating scale redraws the icon without recomposing it.
         */
        @Composable
        private fun scaledIcon(icon: Int, scale: State<Float>)
        { HubIcon(icon, modifier = Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }) }

        // Main content for the selected tab, laid out inside the scaffold insets.
        @Composable
        private fun paddedContent(
            activity: MainActivity,
            gate: RiskGate, tab: Int, desktop: DesktopViewModel, fileActions: ComputerFileActions,
            wifiTvStore: WifiTvStore, wifiTvClient: WifiTvClient, wifiModeSetting: MutableIntState,
            switcherDevices: List<SwitcherDevice>, onSwitchDevice: (SwitcherDevice) -> Unit, showVoiceSheet: MutableState<Boolean>,
            irTransmitter: ConsumerIrTransmitter, online: ConnectionState.Online?, selectedTabState: MutableIntState,
            bluetooth: Boolean, bluetoothOpenState: MutableState<Boolean>, touchSettings: State<TouchSettings>,
            sharedFilesState: State<List<Uri>>, sharedTextState: State<String?>, invalidSharedTextState: State<Boolean>,
            activeMonitorState: MutableState<Int?>, voiceNotice: MutableState<String?>, openRecentState: MutableState<Boolean>,
            requestedIrTargetId: MutableState<String?>, activeIrRemote: MutableState<RemoteProfile?>, favoritesOnly: MutableState<Boolean>,
            scope: CoroutineScope, touch: TouchPreferences, capabilities: CapabilityViewModel, security: RiskSettings,
            protectedState: State<Set<RiskAction>>, insets: PaddingValues,
        ) {
            // The scaffold padding is applied and then consumed, so imePadding adds only the
            // keyboard height beyond the insets already handled.
            Box(Modifier.padding(insets).consumeWindowInsets(insets).imePadding().fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Content is capped at 640dp wide and centered by the outer box on wide screens.
            Column(Modifier.widthIn(max = 640.dp).fillMaxSize()) {
            // A denied unlock shows one error above whichever tab is open; it disappears once
            // gate.failed turns false.
            if (gate.failed) { Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) { HubError(R.string.unlock_denied) } }
            when (tab) {
                // Shared text and files are cleared by writing the activity's flows directly. That
                // empties the share state and lets screenContent's intro check see no incoming
                // share.
                R.string.computer -> { WifiScreen(desktop, touchSettings(touchSettings), textShare(sharedTextState), invalidShare(invalidSharedTextState), { activity.sharedText.value = null; activity.invalidSharedText.value = false }, wifiMode(wifiModeSetting), { setWifiMode(wifiModeSetting, it) }, switcher = { UniversalDeviceSwitcher(switcherDevices, onSwitchDevice) }, smartTvs = { WifiTvSection(wifiTvStore, wifiTvClient, LocalActionRecorder.current) }, fileActions = fileActions, shared = shared(sharedFilesState), onConsumeFiles = { activity.sharedFiles.value = emptyList() }, onViewScreen = { setScreenMonitor(activeMonitorState, it) }) }
                // The open-recent and requested-remote values are one-shot: IrScreen reports back
                // and they are reset to false and null.
                R.string.infrared -> { IrScreen(irTransmitter, openRecent = openRecent(openRecentState), opened = { setOpenRecent(openRecentState, false) }, requestedRemoteId = requestedIrId(requestedIrTargetId), onRequestedRemoteConsumed = { setRequestedIrId(requestedIrTargetId, null) }, onActiveRemoteChanged = { setActiveIrRemote(activeIrRemote, it) }, universalSwitcher = switcherDevices, onSwitchDevice = onSwitchDevice, onOpenVoice = { setShowVoiceSheet(showVoiceSheet, true); setVoiceNotice(voiceNotice, null) }) }
                // The camera tab can only send the user to the computer tab.
                R.string.camera_tab -> { CameraScreen(model = desktop, online = online, onComputers = { setSelected(selectedTabState, R.string.computer) }) }
                R.string.scenes -> { ScenesScreen(irTransmitter, desktop, favoritesOnly = favoritesOnly(favoritesOnly), wifiTvStore = wifiTvStore, wifiTvClient = wifiTvClient, universalSwitcher = switcherDevices, onSwitchDevice = onSwitchDevice, onOpenVoice = { setShowVoiceSheet(showVoiceSheet, true); setVoiceNotice(voiceNotice, null) }) }
                // Settings tab: either the full-screen Bluetooth HID controls or the settings page.
                else -> when {
                    // The Bluetooth page needs both the saved flag and Bluetooth support. On a
                    // device without support, a true flag restored from saved state still shows
                    // the settings page.
                    bluetoothOpen(bluetoothOpenState) && bluetooth -> Column(Modifier.fillMaxSize()) {
                        // System back and the header button both close the Bluetooth page and
                        // return to settings.
                        BackHandler { setBluetoothOpen(bluetoothOpenState, false) }
                        Box(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                            HubBack(title = R.string.settings) { setBluetoothOpen(bluetoothOpenState, false) }
                        }
                        // weight(1f) gives the HID screen all height left under the back header.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            HidScreen(settings = touchSettings(touchSettings))
                        }
                    }
                    else -> HubPage {
                        HubIntro(R.string.settings, R.string.settings_detail)
                        // The pairing entry appears only when the API and Bluetooth feature checks
                        // passed in onCreate.
                        if (bluetooth) {
                            HubSection(R.string.bluetooth, R.drawable.hub_bluetooth) {
                                OutlinedButton({ setBluetoothOpen(bluetoothOpenState, true) }) {
                                    pairLabel()
                                }
                            }
                        }
                        HubSection(R.string.pointer_settings, R.drawable.hub_pointer) {
                            PointerSettingsSection(scope, touch, touchSettings)
                        }
                        HubSection(R.string.device_support, R.drawable.hub_infrared) {
                            Text(stringResource(if (capabilities.showIr) R.string.ir_available else R.string.no_ir))
                            // Without Bluetooth support the HID version note is shown instead of
                            // the pairing section.
                            if (!bluetooth) Text(stringResource(R.string.hid_version))
                            IrEmitterPanel(irTransmitter)
                        }
                        HubSection(R.string.privacy_safety, R.drawable.hub_shield) {
                            SecuritySection(scope, security, protectedState)
                        }
                        HubSection(R.string.backup_activity, R.drawable.hub_archive) {
                            BackupPanel(touch, desktop)
                            ActionHistoryPanel()
                        }
                        HubSection(R.string.desktop_tools, R.drawable.hub_computer) {
                            MeetingPanel(desktop, settings = true)
                        }
                    }
                }
            }
        }
        }
        }

        /**
         * Edits launch a save on the given scope and return at once. The displayed settings change
         * only when the preferences flow emits the saved value.
         */
        @Composable
        private fun ColumnScope.PointerSettingsSection(
            scope: CoroutineScope,
            touch: TouchPreferences,
            touchSettings: State<TouchSettings>,
        ) {
            val settings = touchSettings(touchSettings)
            // The trailing Unit makes the lambda's type (TouchSettings) -> Unit instead of
            // returning the launched Job. It is remembered per scope and preference store.
            val saveTouchSettings = remember(scope, touch) {
                { updated: TouchSettings -> scope.launch { saveTouchSettings(touch, updated) }; Unit }
            }
            PointerSettings(
                settings = settings,
                onSettingsChanged = saveTouchSettings,
            )
        }

        /**
         * Shows the privacy summary, an optional policy link, the risk toggles and notification
         * settings. A toggle saves through RiskSettings, and the new set reaches the risk gate
         * through the protections state.
         */
        @Composable
        private fun ColumnScope.SecuritySection(
            scope: CoroutineScope,
            security: RiskSettings,
            protectedActions: State<Set<RiskAction>>,
        ) {
            Text(stringResource(R.string.privacy_summary))
            // The link appears only when a policy URL was configured at build time; a blank value
            // hides the button.
            if (BuildConfig.PRIVACY_POLICY_URL.isNotBlank()) {
                val uriHandler = LocalUriHandler.current
                TextButton(onClick = { uriHandler.openUri(BuildConfig.PRIVACY_POLICY_URL) }) {
                    Text(stringResource(R.string.privacy_policy))
                }
            }
            RiskSettingsPanel(
                selected = protectedActions(protectedActions),
                save = { action, enabled ->
                    scope.launch { saveRiskSettings(security, action, enabled) }
                },
            )
            NotificationSettingsPanel()
        }
    }
}
