package dev.ralvilia

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the app's screens. The companion holds the switching, voice and top-level screen logic,
 * which works only on state holders passed in.
 */
class MainActivity : FragmentActivity() {
    companion object {
        /**
         * These accessors read State.value directly. When they are called during composition, the
         * caller is recomposed whenever that state changes.
         */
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
            // Tabs and Wi-Fi modes are identified by string resource ids. Both COMPUTER and
            // WIFI_TV open the R.string.computer tab and differ only in the Wi-Fi mode they set.
            when (device.kind) {
                SwitcherKind.COMPUTER -> {
                    // This reconnects only when the live session is not already with this peer.
                    // Picking the computer that is already connected keeps its session.
                    if (online?.peer?.id != device.id) desktop.connect(device.id)
                    setWifiMode(wifiModeState, R.string.wifi_mode_computers)
                    setSelected(selectedState, R.string.computer)
                }
                SwitcherKind.IR -> {
                    // If the infrared tab is not in the current tab list, choosing an IR device
                    // does nothing at all, not even storing the requested id.
                    if (R.string.infrared in tabs) {
                        setRequestedIrId(requestedIrIdState, device.id)
                        setSelected(selectedState, R.string.infrared)
                    }
                }
                SwitcherKind.WIFI_TV -> {
                    // The TV switch runs asynchronously. The mode and tab below change at once,
                    // before the switch has finished.
                    scope.launch { selectSwitchDevice(wifiTvStore, device) }
                    setWifiMode(wifiModeState, R.string.wifi_mode_smart_tvs)
                    setSelected(selectedState, R.string.computer)
                }
            }
        }

        private fun recordAction(
            scope: CoroutineScope,
            history: ActionHistory,
            type: String,
            target: String,
            sent: Boolean
        ) {
            // The history write is fire-and-forget. Its outcome is not reported back to the
            // caller.
            scope.launch { recordHistoryEntry(history, type, target, sent) }
        }

        private fun currentRemoteProfiles(state: State<List<RemoteProfile>>): List<RemoteProfile> = state.value

        private fun currentComputers(state: State<List<ComputerRow>>): List<ComputerRow> = state.value

        private fun currentHandleSwitchDevice(state: State<(SwitcherDevice) -> Unit>): (SwitcherDevice) -> Unit = state.value

        private fun runVoiceAction(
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
            // This falls back to the first saved profile when no IR remote is active. It is null
            // only when there are no profiles.
            val irID = activeIrRemote(activeIrRemoteState)?.id ?: remoteProfiles.firstOrNull()?.id
            val tvs = wifiTvs(wifiTvsState)
            // This falls back to the first known TV when none is selected. It is null when the
            // list is empty.
            val selectedTvID = selectedWifiTvId(selectedWifiTvIdState) ?: wifiTvs(wifiTvsState).firstOrNull()?.id
            // The context is built once, before any gate prompt. A deferred execute() therefore
            // dispatches with the values from request time, even if the state changes while the
            // prompt is open.
            val dispatchContext = VoiceDispatchContext(
                remotes = remoteProfiles,
                activeRemoteId = irID,
                wifiTvs = tvs,
                selectedWifiTvId = selectedTvID,
                computers = computers(computersState) ?: emptyList(),
                connectedComputerPeerId = online?.peer?.id ?: visibleComputer?.peer?.id,
                isConnectedToComputer = online != null,
                macros = savedScenes,
                activeSwitcherKind = activeSwitcherKind,
            )

            fun execute() {
                launchVoiceAction(scope, voiceDispatcher, action, dispatchContext, activity, voiceNoticeState)
            }

            when {
                // The scene check comes first, so RunScene is always gated as SCENES and never as
                // COMMANDS. Actions matching neither check run ungated.
                action is VoiceAction.RunScene -> gate.request(RiskAction.SCENES, ::execute)
                VoiceActionDispatcher.requiresPcCommandGate(action, dispatchContext) -> gate.request(RiskAction.COMMANDS, ::execute)
                else -> execute()
            }
        }

        private fun launchVoiceAction(
            scope: CoroutineScope,
            voiceDispatcher: VoiceActionDispatcher,
            action: VoiceAction,
            dispatchContext: VoiceDispatchContext,
            activity: MainActivity,
            voiceNoticeState: MutableState<String?>
        ) {
            // Each dispatch replaces the previous notice with its own result, including null.
            scope.launch {
                setVoiceNotice(voiceNoticeState, dispatchVoiceAction(voiceDispatcher, action, dispatchContext, activity))
            }
        }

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
            // A pending share of any kind counts as incoming: URIs, text, an invalid share, or a
            // non-zero quick request. Incoming content skips both intro branches below.
            val noIncomingShare = shared(sharedState).isEmpty() &&
                textShare(textShareState) == null &&
                !invalidShare(invalidShareState) &&
                quickRequest(quickRequestState) == 0
            // Branch order matters. Intro handling wins over fullscreen, and fullscreen wins over
            // the main UI.
            when {
                // While showIntro is still null and nothing was shared in, only an empty
                // background-coloured surface is drawn.
                noIncomingShare && showIntro(showIntroState) == null -> Surface(
                    Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {}
                // Onboarding is finished before the flag is cleared. The next composition then
                // falls through to the later branches.
                noIncomingShare && showIntro(showIntroState) == true -> OnboardingScreen {
                    onboarding.finish()
                    setShowIntro(showIntroState, false)
                }
                // A chosen monitor opens fullscreen only if the visible computer advertises
                // "screenshots". Otherwise the main UI is shown and screenMonitor stays set.
                monitor != null && visibleComputer != null &&
                    visibleComputer.computer.capabilities.contains("screenshots") -> {
                    FullscreenDesktop(desktop, monitor, visibleComputer.computer.capabilities, online?.session) {
                        // Clearing the monitor is the only way this branch closes.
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
    }
}
