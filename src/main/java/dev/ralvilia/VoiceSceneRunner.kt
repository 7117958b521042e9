/*
 * Runs a voice-triggered scene through runSavedScene. It snapshots the current remote profiles and
 * computers, then passes them on with the transmitter, clients, toggles and a database lookup for
 * full remotes. The step report it gets back is reduced to one success flag.
 */
package dev.ralvilia

import android.content.Context
import androidx.compose.runtime.State
import dev.ralvilia.data.Scene
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvClient

// Runs a saved scene for a voice command; true when no step failed.
internal suspend fun runVoiceScene(
    activity: Context,
    scene: Scene,
    transmitter: ConsumerIrTransmitter,
    desktop: DesktopViewModel,
    wifiTvStore: WifiTvStore,
    wifiTvClient: WifiTvClient,
    sceneToggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    currentRemoteProfiles: State<List<RemoteProfile>>,
    currentComputers: State<List<ComputerRow>>,
    db: RemoteDatabase,
): Boolean {
    // Only the application context, not the activity, is handed to runSavedScene.
    val context = activity.applicationContext
    // Each State is read once, so list changes made while the scene runs are not seen by it.
    val profiles = currentRemoteProfiles.value
    val computers = currentComputers.value
    val report = runSavedScene(
        context = context,
        scene = scene,
        remotes = profiles,
        computers = computers,
        transmitter = transmitter,
        desktop = desktop,
        wifiTvStore = wifiTvStore,
        wifiTvClient = wifiTvClient,
        toggles = sceneToggles,
        record = record,
        remoteResolver = { id -> db.remotes().findFull(id) },
    )
    return report.failedSteps.isEmpty()
}
