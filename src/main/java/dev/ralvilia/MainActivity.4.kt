package dev.ralvilia

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    @Composable
    private fun scaffoldContent(
        activeVoiceTargetLabel: String,
        computers: State<List<ComputerRow>?>,
        online: ConnectionState.Online?,
        switcherDevices: List<DeviceSwitcherTarget>,
        visibleComputer: ConnectionState.Online?,
        handleSwitchDevice: (DeviceSwitcherTarget) -> Unit,
        activeSwitcherKind: SwitcherKind,
        savedScenes: List<SceneEntry>,
        scope: CoroutineScope,
        voiceDispatcher: VoiceActionDispatcher,
        remoteProfiles: List<RemoteProfile>,
        wifiTvs: State<List<WifiTvDevice>>,
        selectedWifiTvId: State<String?>,
        gate: RiskGate,
        tabs: List<Int>,
        tab: Int,
        selected: MutableIntState,
        connection: State<ConnectionState>,
        showVoiceSheet: MutableState<Boolean>,
        voiceNotice: MutableState<String?>,
        openRecent: MutableState<Boolean>,
        favoritesOnly: MutableState<Boolean>,
        desktop: DesktopViewModel,
        fileActions: ComputerFileActions,
        wifiTvStore: WifiTvStore,
        wifiTvClient: WifiTvClient,
        wifiMode: MutableIntState,
        transmitter: ConsumerIrTransmitter?,
        bluetooth: Boolean,
        bluetoothOpen: MutableState<Boolean>,
        touchSettings: State<TouchSettings>,
        shared: State<AnnotationSnapshot?>,
        textShare: State<String?>,
        invalidShare: State<String?>,
        screenMonitor: MutableState<dev.ralvilia.screenmirror.ScreenMirrorAvailability>,
        requestedIrId: MutableState<String?>,
        activeIrRemote: MutableState<dev.ralvilia.ir.IrRemote?>,
        touch: TouchPreferences,
        capabilities: CapabilityViewModel,
        security: RiskSettings,
        protected: State<Boolean>,
    ): Unit {
        Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
                    brandHeaderContent(computers, online, connection, showVoiceSheet, voiceNotice)
                }, bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                        // Tabs are identified by string resource ids. The same id is stored in
                        // selected and compared with tab, so a tab id must equal the resource it
                        // is matched against here.
                        tabs.forEach { i ->
                            val (icon, label) = when (i) {
                                R.string.computer -> R.drawable.hub_computer to R.string.nav_computers
                                // The camera tab reuses its own id as the label, unlike the other
                                // tabs.
                                R.string.camera_tab -> R.drawable.hub_camera to R.string.camera_tab
                                R.string.infrared -> R.drawable.hub_infrared to R.string.nav_infrared
                                R.string.scenes -> R.drawable.hub_scenes to R.string.scenes
                                else -> R.drawable.hub_settings to R.string.settings
                            }
                            // Called once per tab inside forEach, so each animation state is tied
                            // to the tab's position in the list. Reordering tabs hands a running
                            // animation to a different item. Example: the selected tab eases to
                            // 1.08 and the others go back to 1.
                            val scale by animateFloatAsState(if (i == tab) 1.08f else 1f, label = "tab icon")
                            // Switching tabs also clears the favorites filter and the recent view,
                            // so the new tab always opens unfiltered.
                            NavigationBarItem(
                                selected = i == tab,
                                onClick = {
                                    selected.intValue = i
                                    favoritesOnly.value = false
                                    openRecent.value = false
                                },
                                icon = {
                                    Icon(
                                        painter = painterResource(icon),
                                        contentDescription = null,
                                        modifier = Modifier.padding(3.dp).graphicsLayer {
                                            // Scaling in graphicsLayer leaves the measured size
                                            // unchanged, so the 8% growth draws over the 3 dp
                                            // padding and does not shift neighbouring items.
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
                    // innerPadding is passed on so tab content clears the header and the
                    // navigation bar.
                    paddedContent(
                        tab = tab,
                        takeDesktopScreenshot = takeDesktopScreenshot@{
                            scope.launch {
                                val result = vmTakeDesktopScreenshot(desktop, fileActions)
                                // On failure, a leading "friendly:" marker is stripped from the
                                // message. A null message falls back to the unknown-error string.
                                result.fold(
                                    onSuccess = { remoteScreenshotMessage },
                                    onFailure = { throwable -> (throwable.message ?: this@MainActivity.getString(R.string.error_unknown)).removePrefix("friendly:") },
                                )
                            }
                        },
                        captureDesktopThumbnail = captureDesktopThumbnail@{
                            // Any exception from the capture becomes null here, so a failed
                            // thumbnail never reaches the content composable.
                            runCatching { vmCaptureDesktopThumbnail(desktop) }
                                .getOrNull()
                        },
                        tabContentPadding = innerPadding,
                        security = security,
                        protected = protected,
                        selected = selected,
                        favoritesOnly = favoritesOnly,
                        openRecent = openRecent,
                        desktop = desktop,
                        wifiTvStore = wifiTvStore,
                        wifiTvClient = wifiTvClient,
                        topModes = wifiMode,
                        transmitter = transmitter,
                        bluetooth = bluetooth,
                        bluetoothOpen = bluetoothOpen,
                        switcherDevices = switcherDevices,
                        onSwitchDevice = handleSwitchDevice,
                        activeSwitcherKind = activeSwitcherKind,
                        onVoice = { showVoiceSheet.value = true },
                        touchSettings = touchSettings,
                        onChangeTouchSettings = { next ->
                            vmChangeTouchSettings(touch, next)
                        },
                        shared = shared,
                        textShare = textShare,
                        invalidShare = invalidShare,
                        screenMirrorAvailability = screenMonitor.value,
                        requestedIrRemote = requestedIrId,
                        onRequestedIrRemoteConsumed = { requestedIrId.value = null },
                        activeIrRemote = activeIrRemote,
                        onActiveIrRemoteChange = { activeIrRemote.value = it },
                    )
                }
            }

        // The sheet and its remembered callbacks exist only while the flag is true. Closing the
        // sheet drops them, and they are rebuilt on the next open.
        if (showVoiceSheet.value) {
            // The handler is rebuilt only when one of these keys changes, so the sheet keeps the
            // same lambda across other recompositions. Any new input that handleVoiceSubmit
            // captures must be added here too.
            val voiceHandleSubmit = remember<(String) -> Unit>(
                remoteProfiles, wifiTvs, selectedWifiTvId, computers, online, visibleComputer, savedScenes,
                activeSwitcherKind, scope, voiceDispatcher, this, gate
            ) {
                { transcript ->
                    handleVoiceSubmit(
                        transcript, remoteProfiles, online, visibleComputer, savedScenes, activeSwitcherKind,
                        gate, activeIrRemote, wifiTvs, selectedWifiTvId, computers, scope, voiceDispatcher,
                        voiceNotice,
                    )
                }
            }

            val voiceShowScenes = remember<() -> Unit>(
                showVoiceSheet, selected
            ) {
                {
                    showVoiceSheet.value = false
                    // Setting the selection to the Scenes id only works while a tab with that same
                    // id is in tabs. The sheet is closed first, so the switch happens with no
                    // sheet open.
                    selected.intValue = R.string.scenes
                }
            }

            val voiceDismissSheet = remember<() -> Unit>(
                showVoiceSheet
            ) {
                { showVoiceSheet.value = false }
            }

            // The arguments are positional, so their order must match VoiceControlSheet's
            // parameter list.
            VoiceControlSheet(switcherDevices,
                activeVoiceTargetLabel,
                voiceNotice.value,
                voiceDismissSheet,
                handleSwitchDevice,
                voiceHandleSubmit,
                voiceShowScenes)
        }
    }

    @Composable
    private fun brandHeaderContent(
        computers: State<List<ComputerRow>?>,
        online: ConnectionState.Online?,
        connection: State<ConnectionState>,
        showVoiceSheet: MutableState<Boolean>,
        voiceNotice: MutableState<String?>,
    ): Unit {
        // Online shows relay or LAN text. Any other state that is not Connecting depends on the
        // computer list. A null list (not loaded yet) gives a null status, an empty list means
        // ready to pair, and a non-empty list means offline.
        BrandHeader(
            statusText = when (val state = connection.value) {
                is ConnectionState.Online ->
                    if (state.viaRelay) R.string.airpad_online_relay else R.string.airpad_online_lan
                is ConnectionState.Connecting -> R.string.connecting
                else -> computers.value?.let { list ->
                    when {
                        // An empty list means no computer has been paired yet.
                        list.isEmpty() -> R.string.airpad_ready_to_pair
                        else -> R.string.airpad_offline
                    }
                }
            },
            showConnectionAction = online != null,
            onOpenVoice = {
                showVoiceSheet.value = true
                voiceNotice.value = null
            },
        )
    }

}
