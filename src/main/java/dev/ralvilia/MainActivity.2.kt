package dev.ralvilia

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    private val sharedFiles = MutableStateFlow<List<Uri>>(emptyList())
    private val sharedText = MutableStateFlow<String?>(null)
    private val invalidSharedText = MutableStateFlow(false)
    private val quickRequests = MutableStateFlow(0)

    @Composable
    private fun MainContent(
        touch: TouchPreferences,
        security: RiskSettings,
        onboarding: AirPadOnboarding,
        capabilities: CapabilityViewModel,
        transmitter: ConsumerIrTransmitter,
        bluetooth: Boolean,
    ) {
        val shared by sharedFiles.collectAsState()
        val textShare by sharedText.collectAsState()
        val invalidShare by invalidSharedText.collectAsState()
        val quickRequest by quickRequests.collectAsState()
        val touchSettings by touch.settings.collectAsState(initial = TouchSettings())
        val appScope = rememberCoroutineScope()
        val actionHistory = remember { ActionHistory(applicationContext) }
        val recordAction: (String, String, Boolean) -> Unit = { label, detail, success ->
            appScope.launch { actionHistory.add(label, detail, success) }
        }
        val protections by security.selected.collectAsState(initial = emptySet())
        // The risk gate is remembered once, so it reads protections through this holder and sees
        // the latest selection without being rebuilt.
        val currentProtections = rememberUpdatedState(protections)
        val fragmentActivity: FragmentActivity = this
        // The lambda is evaluated on each check, not at creation, so a change in protections
        // applies to the same gate instance.
        val riskGate = remember { RiskGate(fragmentActivity, appScope) { currentProtections.value } }
        // The gate is cleared whenever the activity stops and again when this effect leaves
        // composition, so no state it holds carries over past either point.
        DisposableEffect(riskGate) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) riskGate.clear()
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
                riskGate.clear()
            }
        }
        val deviceViewModel: DesktopViewModel = viewModel { DesktopViewModel(applicationContext) }
        val computerActions = rememberComputerFileActions(deviceViewModel)
        val inner by deviceViewModel.connection.collectAsState()
        val computers by deviceViewModel.computers.collectAsState(initial = null)
        val remoteDatabase = remember { RemoteDatabase.get(applicationContext) }
        val savedRemotes by remember(remoteDatabase) { remoteDatabase.remotes().observe() }.collectAsState(initial = emptyList())
        val savedScenesState by remember(remoteDatabase) { remoteDatabase.scenes().observe() }.collectAsState(initial = emptyList())
        val wifiTvStore = remember { WifiTvStore(applicationContext) }
        val wifiTvClient = remember { WifiTvClient() }
        val connectedWifiTvsState by wifiTvStore.devices.collectAsState(initial = emptyList())
        val selectedWifiTvIdState by wifiTvStore.selectedId.collectAsState(initial = null)
        val adRemoteProfiles = remember(savedRemotes) { savedRemotes.mapNotNull { it.decodeSummary() } }
        val savedScenes = remember(savedScenesState) { savedScenesState.map(SceneRow::scene) }
        // This map is shared by every scene run and is not Compose state, so changes made by a
        // scene never trigger recomposition.
        val sceneTargets = remember { LinkedHashMap<String, Boolean>() }
        // Null means the onboarding check has not finished yet. Only true shows the intro, so the
        // main content stays visible until the answer arrives.
        var showFastTvIntro by remember { mutableStateOf<Boolean?>(null) }
        LaunchedEffect(onboarding) {
            // A null answer from the onboarding check counts as false.
            showFastTvIntro = onboarding.shouldShowCurrentIntro() == true
        }
        var monitoredComputerId by remember { mutableStateOf<String?>(null) }
        val online = inner as? ConnectionState.Online
        // While reconnecting, the previous online state keeps the camera tab pointed at the last
        // computer instead of dropping it.
        val monitoredComputer = online ?: (inner as? ConnectionState.Connecting)?.previous
        val monitoredComputerPeerId = monitoredComputer?.peer?.id
        // Keyed on the peer id, so this runs only when the id changes, including when it becomes
        // null. The stored id lags the connection state by one effect pass.
        LaunchedEffect(monitoredComputerPeerId) {
            monitoredComputerId = monitoredComputer?.peer?.id
        }
        val tabs = buildList {
            add(R.string.computer)
            add(R.string.camera_tab)
            if (capabilities.showIr) add(R.string.infrared)
            add(R.string.scenes)
            add(R.string.settings)
        }
        // Tabs are keyed by their string resource id. A restored id that is no longer offered is
        // handled where the selected tab is resolved.
        var selected by rememberSaveable { mutableIntStateOf(tabs.first()) }
        var bluetoothOpen by rememberSaveable { mutableStateOf(false) }
        var selectedWifiMode by rememberSaveable { mutableIntStateOf(R.string.wifi_mode_computers) }
        var selectedRemote by remember { mutableStateOf<RemoteProfile?>(null) }
        var requestedIrId by remember { mutableStateOf<String?>(null) }
        var voiceListening by rememberSaveable { mutableStateOf(false) }
        var voiceMessage by remember { mutableStateOf<String?>(null) }

        // Any pending share, including an invalid text share, moves the user to the computer tab
        // in computers mode so the share can be handled there.
        LaunchedEffect(shared, textShare, invalidShare) {
            if (invalidShare || !textShare.isNullOrBlank() || shared.isNotEmpty()) {
                selectedWifiMode = R.string.wifi_mode_computers
                selected = R.string.computer
            }
        }

        var favoriteOnly by rememberSaveable { mutableStateOf(false) }
        var openRecentList by remember { mutableStateOf(false) }

        // Deep-link signal: show favorite computers, else the recent list.
        LaunchedEffect(quickRequest) {
            // Each increment of the counter relaunches this effect. The initial 0 is ignored. If
            // there are neither favorites nor recents, only the tab changes.
            if (quickRequest > 0) {
                selected = R.string.computer
                // `first()` reads a single snapshot of each list rather than following it.
                if (remoteDatabase.favorites().observe().first().isNotEmpty()) {
                    favoriteOnly = true
                    openRecentList = false
                } else if (remoteDatabase.recents().observe().first().isNotEmpty()) {
                    favoriteOnly = false
                    openRecentList = true
                }
            }
        }

        val saveable = rememberSaveableStateHolder()

        // A saved tab that is no longer offered falls back to the first tab.
        val selectedTab = selected.takeIf { it in tabs } ?: tabs.first()
        val activeSwitcher = when {
            selectedTab == R.string.infrared -> SwitcherKind.IR
            selectedTab == R.string.computer && selectedWifiMode == R.string.wifi_mode_smart_tvs -> SwitcherKind.WIFI_TV
            else -> SwitcherKind.COMPUTER
        }
        val activeRemoteId = selectedRemote?.id
        // Only the remote's id is a key, so edits to the selected profile that keep its id do not
        // rebuild the device list. When online, the monitored computer is the online one, so the
        // monitored peer id key also covers that case.
        val switcherDevices = remember(
            adRemoteProfiles, activeRemoteId, connectedWifiTvsState,
            selectedWifiTvIdState, computers, monitoredComputerPeerId, activeSwitcher,
        ) {
            UniversalSwitchers.buildDevices(
                remotes = adRemoteProfiles,
                selectedRemoteId = selectedRemote?.id ?: adRemoteProfiles.firstOrNull()?.id,
                lanTvs = connectedWifiTvsState,
                selectedLanTvId = selectedWifiTvIdState
                    ?: connectedWifiTvsState.firstOrNull()?.id,
                computers = computers.orEmpty(),
                selectedComputerId = online?.peer?.id ?: monitoredComputer?.peer?.id,
                mode = activeSwitcher,
            )
        }
        val handleSwitcherSelection: (SwitcherDevice) -> Unit = { device ->
            when (val action = UniversalSwitchers.actionFor(device)) {
                is SwitcherAction.SelectRemote -> {
                    requestedIrId = action.remoteId
                    // The requested id is recorded even when the infrared tab is hidden, so it
                    // applies if the tab appears later.
                    if (R.string.infrared in tabs) selected = R.string.infrared
                }
                is SwitcherAction.SelectLanTv -> {
                    // The store update runs asynchronously. The mode and tab switch right away, so
                    // the TV screen may briefly show the previously selected TV.
                    appScope.launch { wifiTvStore.select(action.deviceId) }
                    selectedWifiMode = R.string.wifi_mode_smart_tvs
                    selected = R.string.computer
                }
                is SwitcherAction.SelectComputer -> {
                    // Selecting the computer that is already online does not reconnect.
                    if (online?.peer?.id != action.peerId) {
                        deviceViewModel.connectTo(action.peerId)
                    }
                    selectedWifiMode = R.string.wifi_mode_computers
                    selected = R.string.computer
                }
                SwitcherAction.ManageComputers -> {
                    selectedWifiMode = R.string.wifi_mode_computers
                    selected = R.string.computer
                }
            }
        }
        // The dispatcher is remembered with keys that leave out remotes, computers and the
        // selection handler. It reads them through these holders so voice commands and scenes
        // always see current values.
        val latestRemotes = rememberUpdatedState(adRemoteProfiles)
        val latestComputers = rememberUpdatedState(computers.orEmpty())
        val latestSwitcherHandler = rememberUpdatedState(handleSwitcherSelection)
        // `tabs` is rebuilt on every composition, but list keys compare by content, so the
        // dispatcher is recreated only when the set of tabs changes.
        val voiceActionDispatcher = remember(
            transmitter, wifiTvClient, deviceViewModel, wifiTvStore, actionHistory, tabs,
        ) {
            VoiceActionDispatcher(
                VoiceActionDispatcher.defaultIrSender(transmitter) { label, detail, success ->
                    actionHistory.add(label, detail, success)
                },
                wifiTvClient,
                { frame -> deviceViewModel.send(frame) },
                { peerId -> deviceViewModel.connectTo(peerId) },
                { text -> deviceViewModel.typeText(this@MainActivity, text) },
                { scene ->
                    SceneRunner(
                        context = this@MainActivity,
                        transmitter = transmitter,
                        desktop = deviceViewModel,
                        wifiTvStore = wifiTvStore,
                        wifiTvClient = wifiTvClient,
                        toggles = sceneTargets,
                        record = recordAction,
                        remotes = latestRemotes.value,
                        computers = latestComputers.value,
                        database = remoteDatabase,
                    ).run(scene)
                },
                { device -> latestSwitcherHandler.value(device) },
                { label, detail, success -> actionHistory.add(label, detail, success) },
                false,
                { sceneName -> remoteDatabase.scenes().findByName(sceneName)?.scene() },
            )
        }
        // This name is both the switcher label and the voice target. In computer mode it falls
        // back to the selected TV, then to the first remote, when no computer is online.
        val activeVoiceDestination = when (activeSwitcher) {
            SwitcherKind.IR -> selectedRemote?.name ?: adRemoteProfiles.firstOrNull()?.name
            SwitcherKind.WIFI_TV -> connectedWifiTvsState
                .firstOrNull { it.id == selectedWifiTvIdState }?.name
                ?: connectedWifiTvsState.firstOrNull()?.name
            SwitcherKind.COMPUTER -> online?.computer?.name
                ?: connectedWifiTvsState
                    .firstOrNull { it.id == selectedWifiTvIdState }?.name
                ?: adRemoteProfiles.firstOrNull()?.name
        }

        CompositionLocalProvider(
            LocalRiskGate provides riskGate,
            LocalActionRecorder provides recordAction,
        ) {
        RalviLiaTheme {
            Box(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                bottomBar = {
                    MainNavigation(
                        tabs = tabs,
                        selectedTab = selectedTab,
                        onTabChange = { selected = it },
                    )
                },
            ) { padding ->
                if (showFastTvIntro == true) {
                    TutorialActivityOverlay(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding),
                        title = R.string.airpad_onboarding_title,
                        summary = R.string.airpad_onboarding_summary,
                        points = listOf(
                            R.string.fast_tv_remote,
                            R.string.ai_tv_remote_feature,
                            R.string.voice_tv_remote,
                            R.string.tv_switcher,
                        ),
                        onUnderstood = {
                            showFastTvIntro = false
                            appScope.launch { onboarding.markCurrentIntroSeen() }
                        },
                    )
                } else {
                Box(Modifier.padding(padding).fillMaxSize()) {
                    Column(Modifier.fillMaxSize()) {
                        UniversalTvSwitcher(
                            devices = switcherDevices,
                            activeLabel = activeVoiceDestination,
                            onSelect = handleSwitcherSelection,
                            onVoice = { voiceListening = true },
                        )
                        Box(Modifier.weight(1f)) {
                            // Each tab gets its own saveable state scope keyed by its id, so a
                            // tab's saved UI state survives switching away and back.
                            saveable.SaveableStateProvider(selectedTab) {
                                when (selectedTab) {
                        R.string.computer -> if (selectedWifiMode == R.string.wifi_mode_smart_tvs) {
                            // The mode switch leads back to the computers, as in ComputerMode.
                            HubPage {
                                HubModes(
                                    options = listOf(R.string.wifi_mode_computers, R.string.wifi_mode_smart_tvs),
                                    selected = selectedWifiMode,
                                    onSelect = { selectedWifiMode = it },
                                )
                                HubIntro(title = R.string.tv_wifi_heading, detail = R.string.tv_wifi_detail)
                                WifiTvSection(
                                    wifiTvStore = wifiTvStore,
                                    wifiTvClient = wifiTvClient,
                                    recordAction = recordAction,
                                )
                            }
                        } else {
                            ComputerMode(
                                selectedWifiMode = selectedWifiMode,
                                onWifiModeChange = { selectedWifiMode = it },
                                controller = deviceViewModel,
                                fileActions = computerActions,
                                activeConnection = inner,
                                computers = computers.orEmpty(),
                                remoteProfiles = adRemoteProfiles,
                                onChooseRemote = { remote ->
                                    selectedRemote = remote
                                    selected = R.string.infrared
                                },
                                onPairTv = {
                                    selectedWifiMode = R.string.wifi_mode_smart_tvs
                                    selected = R.string.computer
                                },
                                sharedFiles = shared,
                                onClearSharedFiles = { sharedFiles.value = emptyList() },
                                sharedText = textShare,
                                onClearSharedText = { sharedText.value = null },
                                invalidSharedText = invalidShare,
                                onClearInvalidSharedText = { invalidSharedText.value = false },
                                favoriteOnly = favoriteOnly,
                                permitRecentConnectDeepLink = openRecentList,
                                onFavoriteOnlyChange = { favoriteOnly = it },
                                onConnectHandled = { openRecentList = false },
                            )
                        }
                        R.string.camera_tab -> CameraMode(
                            controller = deviceViewModel,
                            computer = monitoredComputer,
                            monitoredComputerId = monitoredComputerId,
                        )
                        R.string.infrared -> {
                            // An id requested from the switcher wins over the local selection. If
                            // that remote has since been removed, the lookup misses and the local
                            // selection or first remote is used.
                            val profile = adRemoteProfiles.firstOrNull { it.id == requestedIrId }
                                ?: selectedRemote
                                ?: adRemoteProfiles.firstOrNull()
                            // With no saved remotes, the empty state offers a route to settings,
                            // where saved items are managed.
                            if (profile == null) {
                                WorkspaceEmptyState(
                                    title = stringResource(R.string.infrared),
                                    description = stringResource(R.string.remote_empty),
                                    icon = Icons.Filled.SettingsRemote,
                                    action = stringResource(R.string.manage_saved_items),
                                    onAction = { selected = R.string.settings },
                                )
                            } else {
                                RemoteMode(
                                    remote = profile,
                                    savedRemotes = adRemoteProfiles,
                                    selectedRemoteId = profile.id,
                                    onRemoteChange = {
                                        selectedRemote = it
                                        requestedIrId = null
                                    },
                                    transmitter = transmitter,
                                )
                            }
                        }
                        R.string.scenes -> ScenesMode(
                            scenes = savedScenes,
                            remotes = adRemoteProfiles,
                            computers = computers.orEmpty(),
                            lanTvs = connectedWifiTvsState,
                            voiceDispatcher = voiceActionDispatcher,
                        )
                        else -> SettingsMode(
                            touch = touch,
                            touchSettings = touchSettings,
                            security = security,
                            protections = protections,
                            capabilities = capabilities,
                            bluetoothAvailable = bluetooth,
                            onOpenBluetooth = { bluetoothOpen = true },
                        )
                                }
                            }
                        }
                    }
                    // This snackbar sits outside the tab area so that messages stay visible on
                    // every tab.
                    if (voiceMessage != null) {
                        VoiceSnackbar(
                            message = voiceMessage.orEmpty(),
                            onDismiss = { voiceMessage = null },
                            autoDismiss = true,
                        )
                    }
                }
                }
            }

            }
            // These sheets are drawn in the outer box after the scaffold, so they cover the
            // navigation bar as well as the content.
            if (bluetoothOpen) {
                BluetoothTouchpadSheet(
                    touchSettings = touchSettings,
                    onDismiss = { bluetoothOpen = false },
                )
            }
            if (voiceListening) {
                VoiceListeningSheet(
                    targetDeviceName = activeVoiceDestination,
                    onDismiss = { voiceListening = false },
                    onResult = { words ->
                        voiceListening = false
                        appScope.launch {
                            // `activeSwitcher` is the value captured when the result arrives. A
                            // tab change while dispatch is running does not retarget the command.
                            voiceMessage = voiceActionDispatcher.dispatch(words, activeSwitcher)
                        }
                    },
                    onFailure = {
                        voiceListening = false
                        voiceMessage = getString(R.string.voice_action_failed)
                    },
                )
            }
        }
        }
    }
}
