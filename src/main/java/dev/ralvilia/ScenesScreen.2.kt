package dev.ralvilia

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Scenes: cross-device routines. One "scene" can hold steps for several
 *  devices, all fired as a unit. */
@Composable
fun ScenesScreen(
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    favoritesOnly: Boolean = false,
    wifiTvStore: WifiTvStore? = null,
    wifiTvClient: WifiTvClient? = null,
    universalSwitcher: List<SwitcherDevice> = emptyList(),
    onSwitchDevice: (SwitcherDevice) -> Unit = {},
    onOpenVoice: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val db = remember(context) { RemoteDatabase.get(context) }
    // The store and client passed in are used when given; otherwise this screen keeps its own.
    val tvStore = wifiTvStore ?: remember(context) { WifiTvStore(context) }
    val tv = wifiTvClient ?: remember { WifiTvClient() }
    val scope = rememberCoroutineScope()
    val riskGate = LocalRiskGate.current
    val recorder = LocalActionRecorder.current

    val rows by remember(db) { db.scenes().observe() }.collectAsState(initial = emptyList())
    val remotes by remember(db) { db.remotes().observe() }.collectAsState(initial = emptyList())
    val tvs by tvStore.devices.collectAsState(initial = emptyList())
    val computers by desktop.computers.collectAsState(initial = emptyList())

    // Remotes whose summary fails to decode are dropped. If none are left, the connect hint is
    // shown and Add scene is hidden.
    val remoteProfiles = remember(remotes) { remotes.mapNotNull { it.decodeSummary() } }
    var draft by remember { mutableStateOf<Scene?>(null) }
    // The running scene and its last result.
    var running by remember { mutableStateOf<Job?>(null) }
    var lastResult by remember { mutableStateOf<SceneResult?>(null) }
    // On/off toggle state per device.
    val toggles = remember { mutableMapOf<String, Boolean>() }

    // Back steps out of the builder to the scene list rather than the app.
    BackHandler(enabled = draft != null) { draft = null }

    HubPage {
        // Null means no room chip is selected and every room is listed.
        var sceneRoomFilter by remember { mutableStateOf<String?>(null) }
        run {
        if (draft != null) {
            SceneBuilder(
                remotes = remoteProfiles, computers = computers, tvs = tvs,
                initial = draft!!,
                onCancel = { draft = null },
                onSave = { scene ->
                    scope.launch {
                        // The builder stays open until the save finishes, because draft is cleared
                        // only afterwards.
                        SceneSaver(db).save(scene)
                        draft = null
                    }
                },
                horizontalFlash = false,
            )
            // Leaves the run block so the scene list is not composed while the builder is open.
            return@run
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text("Scenes", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Fire several devices as one — combine macro remotes, Wi-Fi TVs and computers. " +
                    "Run from here, or pin a scene to your home screen as an app shortcut and it fires " +
                    "hands-free.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Universal switcher quick-run — only when a switcher is configured.
            if (universalSwitcher.isNotEmpty()) item("switcher") {
                UniversalSwitcherSection(universalSwitcher, onSwitchDevice, onOpenVoice)
            }
            // The card shows while a scene runs and stays after it ends, showing the last result.
            if (running != null || lastResult != null) item("last") {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(if (running != null) "Running…" else "Last run", style = MaterialTheme.typography.titleSmall)
                        // The previous run's result stays shown until the new run sends its first
                        // report.
                        Text(lastResult?.summary() ?: "Waiting for the first step…",
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (remoteProfiles.isEmpty()) item { ConnectHint() }
            // Scenes are grouped by their room. Scenes without a room have no
            // heading; named rooms get their own header.
            val ungrouped = if (favoritesOnly) rows.filter { it.favoriteOf() } else rows
            // Room names are trimmed, blank ones dropped, then deduplicated and sorted, so " Den"
            // and "Den" give one chip.
            val rooms = ungrouped.map { it.room.orEmpty().trim() }
                .filter { it.isNotEmpty() }.distinct().sorted()
            // The "no scenes yet / none pinned" hint is shown AFTER the rooms
            // and Add-scene button (below) so those controls stay on top.
            if (rooms.isNotEmpty()) {
                item {
                    RoomFilterRow(
                        rooms = rooms,
                        selected = sceneRoomFilter,
                        onSelect = { sceneRoomFilter = it },
                    )
                }
            }
            // Filter by the room chip, then split into favorites (pinned to the
            // top) and the rest, the rest broken by room.
            val all = ungrouped
                .filter { sceneRoomFilter == null || (it.room ?: "") == sceneRoomFilter }
                .sortedBy { it.name.lowercase() }
            val pinned = all.filter { it.favoriteOf() }
            val unpinned = all.filterNot { it.favoriteOf() }
            // The first group has an empty key, so it gets no heading. It holds every pinned
            // scene, whatever its room, plus the unpinned scenes without a room. A pinned scene in
            // "Den" shows at the top, not under Den.
            listOf("" to pinned + unpinned.filter { it.room.orEmpty().trim().isEmpty() }).plus(
                unpinned.groupBy { it.room.orEmpty().trim() }
                    .filterKeys { it.isNotEmpty() }.toSortedMap().toList()
            ).forEach { (room, inRoom) ->
                room.takeIf { it.isNotEmpty() }?.let { name ->
                    item("room:$name") {
                        Text(name, style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 8.dp, start = 4.dp))
                    }
                }
                // The "scene:" prefix keeps these keys apart from the "room:", "switcher", "last"
                // and "add" keys in the same list.
                items(inRoom, key = { "scene:${it.id}" }) { row ->
                    SceneRowCard(
                        row, db, scope,
                        enabled = running == null,
                        onEdit = { draft = it },
                        onRun = { target ->
                            running = scope.launch {
                            // elapsedRealtime counts from boot, so starting at 0 lets the first
                            // report pass the throttle.
                            var lastShown = 0L
                            // The value returned by run replaces whatever progress was last shown.
                            lastResult = SceneExecutor(transmitter, desktop, tvStore, tv, context, riskGate,
                                    recorder).run(target) { p ->
                                    val now = SystemClock.elapsedRealtime()
                                    // Progress is throttled to one redraw per 350 ms, but the
                                    // final report (done == total) always gets through. Reports at
                                    // 1000, 1100 and 1400 ms show at 1000 and 1400 only.
                                    if (now - lastShown >= 350L || p.done == p.total) {
                                        lastShown = now; lastResult = p
                                    }
                                }
                                // Clearing running switches the row buttons back on, since each
                                // row is enabled only while no scene runs.
                                running = null
                            }
                        },
                    )
                }
            }
            if (remoteProfiles.isNotEmpty()) item("add") {
                Button(
                    onClick = {
                        draft = Scene(
                            id = "scene-${java.util.UUID.randomUUID()}",
                            name = "",
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Add scene") }
            }
            // Empty-state hint sits BELOW the controls so Add-scene is still
            // reachable when the list (or the shown rooms) is empty.
            if (all.isEmpty()) item {
                // In favorites mode, scenes that exist but are not pinned get the pin hint instead
                // of the "no scenes" text.
                Text(
                    if (favoritesOnly && ungrouped.isNotEmpty())
                        "No favorite scenes yet — tap the heart on a scene to pin it on top here." +
                        (if (rooms.isEmpty()) " Add a scene below." else "")
                    else "No scenes yet — tap Add scene below.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item {
                Text(
                    "To run a scene from a voice assistant, pin it to your home screen: long-press the launcher, Widgets or app shortcuts, add \"RalviLia: run a scene\", and pick the scene. Those fire fully hands-free — long-press pins it to the taskbar with a progress ring. You can also move the Universal Switcher home screen tile (long-press the app on your launcher, then drag) for one-tap universal OFF/ON.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    "On Wear OS, scenes are edited here and on phone/desktop (Wear shares macros + switching).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        }
    }
}
