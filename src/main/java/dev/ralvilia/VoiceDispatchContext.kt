package dev.ralvilia

import dev.ralvilia.data.Scene
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvDevice

/**
 * Context the dispatcher resolves targets against + executes with.
 */
data class VoiceDispatchContext(
    val remotes: List<RemoteProfile> = emptyList(),
    val activeRemoteId: String? = null,
    val wifiTvs: List<WifiTvDevice> = emptyList(),
    val activeWifiTvId: String? = null,
    val computers: List<ComputerRow> = emptyList(),
    val activeComputerId: String? = null,
    /** Whether the active computer is reachable right now. */
    val isComputerOnline: Boolean = false,
    val scenes: List<Scene> = emptyList(),
    /** What kind of device the context's active device is. */
    val preferredKind: SwitcherKind = SwitcherKind.IR,
)
