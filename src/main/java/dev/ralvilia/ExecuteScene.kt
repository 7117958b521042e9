/*
 * Forwards every dependency to runSavedScene, which does the actual scene work. The computer list
 * is read from its state once, so this run uses that snapshot. Remote profiles are loaded from db
 * on demand through a lookup function.
 */
package dev.ralvilia

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvClient

import kotlinx.coroutines.Job

/** Runs [scene] and stores its outcome in [resultState]; [runningState] is
 * cleared even if the run throws. */
internal suspend fun executeScene(
    context: Context,
    scene: Scene,
    remoteProfiles: List<RemoteProfile>,
    transmitter: IrTransmitter,
    model: DesktopViewModel,
    store: WifiTvStore,
    client: WifiTvClient,
    toggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    computers: State<List<ComputerRow>>,
    db: RemoteDatabase,
    resultState: MutableState<SceneResult?>,
    runningState: MutableState<Job?>,
) {
    try {
        // The trailing lambda lets runSavedScene fetch a full remote record by id only when a step
        // needs one.
        val result = runSavedScene(
            context,
            scene,
            remoteProfiles,
            computers.value,
            transmitter,
            model,
            store,
            client,
            toggles,
            record,
            { id -> db.remotes().findFull(id) },
        )
        // This is reached only on a normal return; if the run throws, the earlier result stays in
        // place.
        resultState.value = result
    } finally {
        // This also runs on cancellation, so runningState never keeps a finished Job.
        runningState.value = null
    }
}
