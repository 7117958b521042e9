/*
 * Owns one Connection to a desktop computer and exposes its state, its incoming messages, the
 * saved computers and the discovery results to the UI. On construction it loads or creates a
 * persistent device id and feeds default-network changes into NetworkChanges. It also installs a
 * notification sender, reconnects to the last used computer and saves each Online state as a
 * computer row and as the last credential. Actions look up SavedAuth from the keystore credentials
 * on the IO dispatcher before driving the client, and they report failures through localProblem as
 * short codes. onCleared removes the network callback, the sender, the connection and the IO
 * scope.
 */
package dev.ralvilia

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.Connection
import dev.ralvilia.net.DiscoveryState
import dev.ralvilia.net.Frame
import dev.ralvilia.net.NetworkChanges
import dev.ralvilia.net.PairingCard
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.Wake
import dev.ralvilia.net.computers

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class DesktopViewModel(context: Context) : ViewModel() {
    private val application = context.applicationContext as Application
    /**
     * Holds the running wake, so that a second wake call is ignored while it is active and
     * disconnect can cancel it.
     */
    private var wakeJob: Job? = null
    private val history = ActionHistory(application)

    private val computerDao = RemoteDatabase.get(application).computers()

    private val credentials = KeystoreCredentials(application)
    private val prefs = application.getSharedPreferences("device", Context.MODE_PRIVATE)
    /**
     * Created once and stored in the "device" preferences, so the same id is sent to computers
     * across launches.
     */
    private val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("id", it).apply()
    }
    /**
     * SupervisorJob keeps one failing child from cancelling the connection's other work; the scope
     * is cancelled in onCleared.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val networks = NetworkChanges()
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Remembers the network last reported as available, so that onLost can ignore other
            // networks.
            private var defaultNetwork: Network? = null

            override fun onAvailable(network: Network) {
                defaultNetwork = network
                networks.changed(true)
            }

            // Only losing the current default network counts as going offline.
            override fun onLost(network: Network) {
                if (network == defaultNetwork) {
                    defaultNetwork = null
                    networks.changed(false)
                }
            }
        }
    /**
     * True only when registration returned normally; a missing ConnectivityManager or a thrown
     * exception gives false, and onCleared unregisters only when this is true.
     */
    private val watchingNetwork = connectivity?.let {
        runCatching { it.registerDefaultNetworkCallback(networkCallback) }.isSuccess
    } ?: false
    private val client = Connection(
        scope = ioScope,
        deviceId = id,
        deviceName = Build.MODEL.take(80),
        transport = PinnedTransport(),
        credentials = credentials,
        networks = networks,
    )
    val connection = client.state
    /**
     * Forwards a frame only while online with a computer that lists "notifications"; otherwise &&
     * short-circuits and client.send is never called.
     */
    private val notificationSender: (Frame) -> Boolean = { frame ->
        (connection.value as? ConnectionState.Online)?.computer?.capabilities?.contains("notifications") == true &&
            client.send(frame)
    }
    val messages = client.messages
    val computers: Flow<List<ComputerRow>> = computerDao.observe()
    val discovery: Flow<DiscoveryState> = AndroidDiscovery(application).computers()

    private val problem = MutableStateFlow<String?>(null)
    val localProblem: StateFlow<String?> = problem.asStateFlow()
    private val wakeState = MutableStateFlow(false)
    val waitingForWake: StateFlow<Boolean> = wakeState.asStateFlow()

    init {
        // onCleared clears this holder with compareAndSet, so a sender installed later by another
        // instance is left in place.
        NotificationBridge.sender.set(notificationSender)
        viewModelScope.launch {
            // Reconnects to the computer recorded by setLast, if there is one.
            withContext(Dispatchers.IO) { credentials.last() }
                ?.let { client.reconnect(it) }
        }
        viewModelScope.launch {
            connection.collect { state ->
                if (state is ConnectionState.Online) {
                    val peer = state.peer
                    // The name falls back to the host when blank. MACs are kept only as six
                    // colon-separated hex pairs in any case, so "AA:bb:01:02:03:04" stays and
                    // "aa-bb-01-02-03-04" is dropped; the kept ones are joined with commas.
                    computerDao.save(
                        ComputerRow(
                            id = peer.id,
                            name = state.computer.name.ifBlank { peer.host },
                            address = peer.host,
                            port = peer.port,
                            macs = state.computer.macs
                                .filter { "(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}".toRegex().matches(it) }
                                .joinToString(","),
                            lastUsed = System.currentTimeMillis(),
                        ),
                    )
                    // Marks this peer as last, so init reconnects to it on the next start.
                    credentials.setLast(peer.id)
                }
            }
        }
    }

    /**
     * The trimmed code must be exactly six digits and the port must parse as an Int; colons and
     * whitespace are stripped from the fingerprint. Any failure, such as code "12 34" or port
     * "abc", sets "invalid_pairing" and returns without pairing.
     */
    fun pair(host: String, port: String, fingerprint: String, code: String) {
        val card = runCatching {
            require("[0-9]{6}".toRegex().matches(code.trim()))
            PairingCard(
                1,
                host.trim(),
                port.trim().toInt(),
                fingerprint.filterNot { it == ':' || it.isWhitespace() },
                code.trim(),
            )
        }.getOrNull() ?: return run { problem.value = "invalid_pairing" }
        pair(card)
    }

    fun pair(card: PairingCard) {
        // Runs on the caller's thread; an exception sets "invalid_pairing", and success clears any
        // earlier problem.
        runCatching { client.pair(card.peer(), card.code) }
            .onSuccess { problem.value = null }
            .onFailure { problem.value = "invalid_pairing" }
    }

    fun connect(id: String) {
        viewModelScope.launch {
            val auth = withContext(Dispatchers.IO) { credentials.get(id) }
            // Without stored credentials the computer must be paired again; otherwise the old
            // problem is cleared before reconnecting.
            problem.value = if (auth == null) "re_pair" else null
            auth?.let { client.reconnect(it) }
        }
    }

    fun forget(id: String) {
        viewModelScope.launch {
            // Disconnects first, so the client does not keep targeting a peer whose credentials
            // are about to be removed.
            if (client.targetPeerId == id) disconnect()
            withContext(Dispatchers.IO) { credentials.remove(id) }
            computerDao.delete(id)
        }
    }

    fun wake(computer: ComputerRow) {
        if (wakeJob?.isActive == true) return
        wakeJob = viewModelScope.launch {
            // Without credentials the wake ends here with "re_pair", and waitingForWake is never
            // set.
            val auth = withContext(Dispatchers.IO) { credentials.get(computer.id) } ?: run {
                problem.value = "re_pair"
                return@launch
            }
            wakeState.value = true
            problem.value = null
            try {
                val sent = withContext(Dispatchers.IO) {
                    // Any exception from wakeComputer counts as not sent.
                    runCatching { wakeComputer(application, computer) }.isSuccess
                }
                if (sent) {
                    client.reconnect(auth)
                    val result = Wake.awaitReconnect(connection, computer.id)
                    // A non-Online result, or an Online result for another peer, drops the
                    // connection; "bad_token" means the credentials were rejected, so the user is
                    // asked to pair again.
                    if (result !is ConnectionState.Online || result.peer.id != computer.id) {
                        client.disconnect()
                        problem.value = if (result == ConnectionState.Problem("bad_token")) {
                            "re_pair"
                        } else {
                            "wake_failed"
                        }
                    }
                } else {
                    problem.value = "wake_failed"
                }
            } finally {
                // Runs on cancellation too, as when disconnect cancels wakeJob, so the waiting
                // flag never sticks.
                wakeState.value = false
            }
        }
    }

    suspend fun invalidateCredentials(ids: Set<String>) {
        // Disconnects first if the current target is among the ids being invalidated.
        if (client.targetPeerId in ids) disconnect()
        withContext(Dispatchers.IO) { ids.forEach(credentials::remove) }
    }

    suspend fun currentAuth(): SavedAuth? {
        val online = connection.value as? ConnectionState.Online ?: return null
        return withContext(Dispatchers.IO) { credentials.get(online.peer.id) }
    }

    suspend fun cameraAuth(target: ConnectionState.Online): SavedAuth? {
        // The state is compared before and after the IO lookup, so credentials are returned only
        // if the connection did not change in between.
        if (connection.value != target) return null
        val auth = withContext(Dispatchers.IO) { credentials.get(target.peer.id) } ?: return null
        return auth.takeIf { connection.value == target }
    }

    suspend fun usbCameraAuth(): SavedAuth? {
        // Falls back to the last used computer's credentials when not online.
        return currentAuth()
            ?: withContext(Dispatchers.IO) { credentials.last() }
    }

    suspend fun fileAuth(peerId: String?): SavedAuth? {
        // An explicit peerId wins; otherwise the online peer is used, or the previous peer while
        // reconnecting.
        val active = peerId ?: when (val state = connection.value) {
            is ConnectionState.Online -> state.peer.id
            is ConnectionState.Connecting -> state.previous?.peer?.id
            else -> null
        } ?: return null
        return withContext(Dispatchers.IO) { credentials.get(active) }
    }

    /**
     * Returns null if no reply with the matching id arrives within 8 seconds.
     */
    suspend fun request(frame: Frame): Frame? = withTimeoutOrNull(8_000) {
        coroutineScope {
            val id = UUID.randomUUID().toString()
            // UNDISPATCHED starts collecting messages before the frame goes out, so an immediate
            // reply is not missed.
            val reply = async(start = CoroutineStart.UNDISPATCHED) {
                messages.first { it.id == id }
            }
            if (send(frame.copy(id = id))) reply.await() else {
                // A frame that could not be sent gets no reply, so the waiter is cancelled and
                // null is returned at once.
                reply.cancel()
                null
            }
        }
    }

    fun send(frame: Frame): Boolean {
        // Offline, nothing is sent or recorded.
        val online = connection.value as? ConnectionState.Online ?: return false
        val sent = client.send(frame)
        // High-frequency frames are not recorded in the history.
        if (frame.t !in setOf(
                "mouse.move",
                "mouse.scroll",
                "screen.capture",
                "screen.pointer",
                "key.edit",
            )
        ) {
            // Records failed sends as well, with the computer name taken from the Online state
            // read before sending.
            viewModelScope.launch { history.record(frame, online.computer.name, sent) }
        }
        return sent
    }

    fun disconnect() {
        wakeJob?.cancel()
        // Clearing the last peer stops init from reconnecting on the next start.
        credentials.setLast(null)
        client.disconnect()
    }

    override fun onCleared() {
        if (watchingNetwork) connectivity?.unregisterNetworkCallback(networkCallback)
        NotificationBridge.sender.compareAndSet(notificationSender, null)
        client.disconnect()
        ioScope.cancel()
    }
}
