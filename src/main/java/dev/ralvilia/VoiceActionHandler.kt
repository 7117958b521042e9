/*
 * Turns voice sheet input into actions. handleVoiceSubmit trims the transcript, parses it with
 * VoiceCommandParser and hands the VoiceAction to a handler from voiceActionHandler. That handler
 * captures the current remotes, connections, scenes, devices, scope and notice, and forwards them
 * with the action to MainActivity.runVoiceAction.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.data.VoiceCommandParser
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.CoroutineScope

/**
 * Plain arguments are captured when the lambda is built, so a handler kept from earlier keeps
 * those older values, while State arguments are passed as holders.
 */
internal fun voiceActionHandler(remoteProfiles: List<RemoteProfile>, online: ConnectionState.Online?, visibleComputer: ConnectionState.Online?, savedScenes: List<Scene>, activeSwitcherKind: SwitcherKind, gate: RiskGate, activeIrRemote: MutableState<RemoteProfile?>, wifiTvs: State<List<WifiTvDevice>>, selectedWifiTvId: State<String?>, computers: State<List<ComputerRow>?>, scope: CoroutineScope, voiceDispatcher: VoiceActionDispatcher, activity: MainActivity, voiceNotice: MutableState<String?>): (VoiceAction) -> Unit = { action ->
    MainActivity.runVoiceAction(
        remoteProfiles, online, visibleComputer, savedScenes, activeSwitcherKind, gate, activeIrRemote, wifiTvs, selectedWifiTvId, computers, scope, voiceDispatcher, activity, voiceNotice, action
    )
}

/**
 * Runs one spoken or typed [transcript] from the voice sheet: blank input only sets a notice,
 * anything else is parsed and handed to [voiceActionHandler], whose dispatch sets the notice.
 */
internal fun MainActivity.handleVoiceSubmit(
    transcript: String,
    remoteProfiles: List<RemoteProfile>,
    online: ConnectionState.Online?,
    visibleComputer: ConnectionState.Online?,
    savedScenes: List<Scene>,
    activeSwitcherKind: SwitcherKind,
    gate: RiskGate,
    activeIrRemote: MutableState<RemoteProfile?>,
    wifiTvs: State<List<WifiTvDevice>>,
    selectedWifiTvId: State<String?>,
    computers: State<List<ComputerRow>?>,
    scope: CoroutineScope,
    voiceDispatcher: VoiceActionDispatcher,
    voiceNotice: MutableState<String?>,
) {
    // Trimming makes whitespace-only input count as empty, so "   " sets the no-match notice and
    // never reaches the parser.
    val text = transcript.trim()
    if (text.isEmpty()) {
        voiceNotice.value = getString(R.string.voice_no_match)
        return
    }
    // The handler is built and called at once, so it uses this call's arguments, with this
    // activity as its activity.
    voiceActionHandler(
        remoteProfiles, online, visibleComputer, savedScenes, activeSwitcherKind, gate, activeIrRemote, wifiTvs,
        selectedWifiTvId, computers, scope, voiceDispatcher, this, voiceNotice,
    )(VoiceCommandParser.parse(text))
}
