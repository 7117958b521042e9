package dev.ralvilia

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : FragmentActivity() {
    /**
     * Incoming shares wait here until the computer screen consumes them and clears them through
     * its callbacks.
     */
    private val sharedFiles = MutableStateFlow<List<Uri>>(emptyList())
    private val sharedText = MutableStateFlow<String?>(null)
    private val invalidSharedText = MutableStateFlow(false)

    /**
     * The same scale is applied on both axes, and graphicsLayer scaling leaves the icon's layout
     * size unchanged.
     */
    @Composable
    private fun scaledIcon(icon: Int, scale: State<Float>)
    { HubIcon(id = icon, modifier = Modifier.graphicsLayer { scaleX = scaleOf(scale); scaleY = scaleOf(scale) }) }

    // Main content for the selected tab, laid out inside the scaffold insets.
    @Composable
    private fun screenContent(
        gate: RiskGate, tab: Int, desktop: DesktopViewModel, fileActions: ComputerFileActions,
        wifiTvStore: WifiTvStore, wifiTvClient: WifiTvClient, wifiModeSetting: MutableIntState,
        usbAdapters: List<ListedDevice>, onSwitchHdmiAdapter: (String) -> Unit, showVoiceSheet: MutableState<Boolean>,
        irTransmitter: ConsumerIrTransmitter, online: ConnectionState.Online, selectedTabState: MutableIntState,
        bluetooth: Boolean, bluetoothOpenState: MutableState<Boolean>, touchSettings: State<TouchSettings>,
        sharedFilesState: State<List<Uri>>, sharedTextState: State<String?>, invalidSharedTextState: State<Boolean>,
        activeMonitorState: MutableState<Int>, voiceNotice: MutableState<String?>, openRecentCapture: MutableState<Boolean>,
        requestedIrTargetId: MutableState<String?>, activeIrRemote: MutableState<RemoteProfile?>, favoritesOnly: MutableState<Boolean>,
        scope: CoroutineScope, touch: TouchPreferences, capabilities: CapabilityViewModel, security: RiskSettings,
        protectedState: State<Boolean>, insets: PaddingValues,
    ) {
        // Consuming the scaffold insets before imePadding keeps the keyboard padding from adding
        // the bottom inset a second time.
        Box(Modifier.padding(insets).consumeWindowInsets(insets).imePadding().fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Caps content at 640dp, and the outer TopCenter box centers it on wide screens.
        Column(Modifier.widthIn(max = 640.dp).fillMaxSize()) {
        // The unlock error is shown above whichever tab is selected.
        if (gate.failed) { Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) { HubError(R.string.unlock_denied) } }
        // Tabs are keyed by their title string resource, and any unmatched value falls through to
        // the Settings branch.
        when (tab) {
            // Clearing the shared text also resets its invalid flag, so the two never disagree;
            // starting voice input clears any previous notice before showing the sheet.
            R.string.computer -> { val globalTouchSettings = touchSettingsOf(touchSettings); WifiScreen(desktop, fileActions, globalTouchSettings, sharedFilesOf(sharedFilesState), sharedTextOf(sharedTextState), invalidSharedTextOf(invalidSharedTextState), { sharedFiles.value = emptyList() }, { sharedText.value = null; invalidSharedText.value = false }, { setScreenMonitor(activeMonitorState, it) }, wifiTvStore, wifiTvClient, wifiModeOf(wifiModeSetting), { setWifiMode(wifiModeSetting, it) }, usbAdapters, onSwitchHdmiAdapter, { setShowVoiceSheet(showVoiceSheet, true); setVoiceNotice(voiceNotice, null) }) }
            // The cast requires the transmitter to also be an IrTransmitter, or it throws
            // ClassCastException; the Scenes and Settings branches carry the same rule.
            R.string.infrared -> { IrScreen(irTransmitter as IrTransmitter, openRecentCapture = openRecentOf(openRecentCapture), onRecentOpened = { setOpenRecent(openRecentCapture, false) }, requestedTargetId = requestedIrIdOf(requestedIrTargetId), onRequestedTargetConsumed = { setRequestedIrId(requestedIrTargetId, null) }, onRemoteActive = { setActiveIrRemote(activeIrRemote, it) }, hdmiDevices = usbAdapters, onSwitchHdmiAdapter = onSwitchHdmiAdapter, onListen = { setShowVoiceSheet(showVoiceSheet, true); setVoiceNotice(voiceNotice, null) }) }
            R.string.camera_tab -> { CameraScreen(capturePipeline = desktop, online = online, onOpenComputerTab = { setSelected(selectedTabState, R.string.computer) }) }
            R.string.scenes -> { ScenesScreen(irTransmitter as IrTransmitter, desktop, favoritesOnly = favoritesOnlyOf(favoritesOnly), wifiTvStore = wifiTvStore, wifiTvClient = wifiTvClient, hdmiDevices = usbAdapters, onSwitchHdmiAdapter = onSwitchHdmiAdapter, onListen = { setShowVoiceSheet(showVoiceSheet, true); setVoiceNotice(voiceNotice, null) }) }
            // Settings tab: either the full-screen Bluetooth HID controls or the settings page.
            else -> when {
                // Both flags are required, so an open flag left set when Bluetooth is unavailable
                // falls through to the settings page.
                bluetoothOpenOf(bluetoothOpenState) && bluetooth -> Column(Modifier.fillMaxSize()) {
                    // System back closes the HID controls, just as the header back button does,
                    // instead of leaving the activity.
                    BackHandler { setBluetoothOpen(bluetoothOpenState, false) }
                    Box(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                        HubBack(title = R.string.settings) { setBluetoothOpen(bluetoothOpenState, false) }
                    }
                    // The weight gives the HID controls all the height left below the back header.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        HidScreen(touchSettings = touchSettingsOf(touchSettings))
                    }
                }
                else -> HubPage {
                    HubIntro(R.string.settings, R.string.settings_detail)
                    if (bluetooth) {
                        HubSection(R.string.bluetooth, R.drawable.hub_bluetooth) {
                            OutlinedButton({ setBluetoothOpen(bluetoothOpenState, true) }) {
                                pairLabel()
                            }
                        }
                    }
                    HubSection(R.string.pointer_settings, R.drawable.hub_pointer) {
                        pointerSettingsSection(scope, touch, touchSettings, this)
                    }
                    HubSection(R.string.device_support, R.drawable.hub_infrared) {
                        Text(stringResource(if (capabilities.showIr) R.string.ir_available else R.string.no_ir))
                        // Shown only when Bluetooth is unavailable, in place of the pairing
                        // section.
                        if (!bluetooth) Text(stringResource(R.string.hid_version))
                        IrEmitterPanel(irTransmitter as IrTransmitter)
                    }
                    HubSection(R.string.privacy_safety, R.drawable.hub_shield) {
                        privacySection(scope, security, protectedState, this)
                    }
                    HubSection(R.string.backup_activity, R.drawable.hub_archive) {
                        BackupPanel(touch, desktop)
                        ActionHistoryPanel()
                    }
                    HubSection(R.string.desktop_tools, R.drawable.hub_computer) {
                        MeetingPanel(desktop, usbHid = true)
                    }
                }
            }
        }
    }
    }
    }
}
