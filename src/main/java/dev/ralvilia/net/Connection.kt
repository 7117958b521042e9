/*
 * Keeps one authenticated socket to a peer. It either pairs with a code or recovers with a saved
 * token, and retries with backoff. pair and reconnect both go through begin, which cancels the
 * running job and waits for it to finish before starting a new loop, so two sessions never
 * overlap. Each pass publishes Connecting, exchanges hello for welcome, then hands the socket to
 * receive, which forwards frames to messages until the socket closes, times out or reports
 * bad_token. An optional NetworkChanges ties attempts to route generations and resets the retry
 * budget when the route changes.
 */
package dev.ralvilia.net

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lenient accessors for JSON fields; missing or non-string values are skipped. */
fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()

/**
 * Yields an empty list when the key is absent or not an array; non-string elements are dropped, so
 * ["a", 1, null] becomes ["a"].
 */
fun JsonObject.strings(key: String): List<String> =
    ((this[key] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content })
        .orEmpty()

/** Desired connection lifecycle: cancel-and-replace; never pair and reconnect at once. */
class Connection(
    private val scope: CoroutineScope,
    private val deviceId: String,
    private val deviceName: String,
    private val transport: Transport,
    private val credentials: CredentialStore,
    private val retryLimit: Int = 6,
    private val networks: NetworkChanges? = null
) {
    // The single lifecycle coroutine; begin replaces it and disconnect cancels it.
    private var job: Job? = null
    // Incremented on every accepted welcome, so each Online value carries a distinct session
    // number.
    private var session = 0L
    // Written inside the loop but read by send and disconnect from other callers, hence volatile.
    @Volatile private var socket: WireSocket? = null
    /** Peer the controller wants online; survives transient connection failures. */
    @Volatile var targetPeerId: String? = null
        private set

    private val mutable = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state = mutable.asStateFlow()
    // Buffers up to 32 frames for slow collectors before emit in receive suspends; with no
    // collector, frames are dropped.
    private val inbound = MutableSharedFlow<Frame>(extraBufferCapacity = 32)
    /** Incoming frames other than transport keepalives. */
    val messages = inbound.asSharedFlow()

    fun pair(peer: Peer, code: String) {
        // Throws before any state changes, so a malformed code never cancels a live connection.
        require(codePattern.matches(code))
        begin(peer, code, null)
    }

    fun reconnect(auth: SavedAuth) = begin(auth.peer, null, auth)

    /** Sends the frame only while online; returns whether the socket accepted it. */
    fun send(frame: Frame): Boolean {
        // During the handshake the socket is already set but the state is still Connecting, so
        // this keeps app frames from mixing with hello.
        if (state.value !is ConnectionState.Online) return false
        return socket?.send(Wire.encode(frame)) == true
    }

    /** Cancels active and future recovery; saved credentials are kept. */
    fun disconnect() {
        targetPeerId = null
        job?.cancel()
        socket?.close()
        socket = null
        mutable.value = ConnectionState.Idle
    }

    private fun begin(peer: Peer, code: String?, saved: SavedAuth?) {
        val previous = job
        // Clears targetPeerId and sets Idle, which is why the peer id is set again right after.
        disconnect()
        targetPeerId = peer.id
        job = scope.launch {
            // Lets the cancelled loop finish its finally blocks, including clearing the socket,
            // before the new one touches shared state.
            previous?.join()
            var auth = saved; var attempts = 0; var lastOnline: ConnectionState.Online? = null
            while (isActive) {
                mutable.value = ConnectionState.Connecting(peer, attempts, lastOnline)
                // Null without NetworkChanges; otherwise a route generation compared later with
                // networks.current.
                val generation = networks?.awaitAvailable()
                var stop = false
                var promote = false
                // Fixed per pass: true for reconnect, and for any pass after a pairing saved its
                // token.
                val recovering = auth != null
                suspend fun attemptSession() {
                    // use closes the socket on every exit from the block, including a return or an
                    // exception.
                    transport.open(peer, auth, if (auth == null) code else null).use { open ->
                        socket = open
                        val proof = auth?.token?.let { "token" to JsonPrimitive(it) }
                            ?: ("code" to JsonPrimitive(code))
                        val hello = Frame.of("hello", "device_id" to JsonPrimitive(deviceId),
                            "device_name" to JsonPrimitive(deviceName), proof)
                        // A refused send throws IllegalStateException, which the generic catch
                        // turns into another attempt.
                        check(open.send(Wire.encode(hello)))
                        // No reply within 8 seconds raises a timeout, and a null receive means the
                        // peer closed; both count as a failed attempt.
                        val response = withTimeout(8_000) { open.receive() }
                            ?.let { Wire.decode(it).getOrThrow() } ?: error("Helper closed before replying")
                        if (response.t == "error") {
                            // Passes only the three known codes; any other value is reported as
                            // "unsupported".
                            val safe = response.d.text("code").takeIf { it in setOf("bad_code", "locked_out", "bad_token") }
                                ?: "unsupported"
                            if (safe == "bad_token") credentials.remove(peer.id)
                            // Error replies end the loop with no retry.
                            mutable.value = ConnectionState.Problem(safe); stop = true; return
                        }
                        // Any reply type other than error or welcome throws and is retried.
                        check(response.t == "welcome")
                        val accepted = ComputerInfo(response.d.text("server_name").take(100), response.d.text("os").take(50),
                            response.d.strings("capabilities").toSet(), response.d.strings("macs"))
                        // The first welcome of a pairing saves the token, so later passes recover
                        // with it instead of the code.
                        if (auth == null) auth = SavedAuth(peer, response.d.text("token")).also(credentials::save)
                        val relayed = open.viaRelay
                        session++
                        val online = ConnectionState.Online(peer, accepted, relayed, session)
                        lastOnline = online
                        // Example: a code pairing answered via relay saves its token, closes, and
                        // loops; the next pass is recovering and accepts the relay.
                        if (!recovering && open.viaRelay) { promote = true; return }
                        mutable.value = online
                        // A direct first pairing runs its session under onRoute for the generation
                        // it started on.
                        if (!recovering && networks != null && generation != null) {
                            networks.onRoute(generation) { receive(open, peer) }
                        } else receive(open, peer)
                    }
                }
                try {
                    if (recovering && networks != null && generation != null) networks.onRoute(generation) { attemptSession() }
                    else attemptSession()
                } catch (timeout: TimeoutCancellationException) {
                    // A timeout is a subclass of cancellation, so it is caught first and retried;
                    // ensureActive still rethrows if the job itself was cancelled.
                    coroutineContext.ensureActive()
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: Exception) {
                    coroutineContext.ensureActive()
                } finally {
                    // Runs on every outcome so send cannot reach a closed socket.
                    socket = null
                }
                if (stop) return@launch
                // Set by receive when a live session gets bad_token; the credentials are already
                // removed, so there is nothing to retry with.
                if (mutable.value == ConnectionState.Problem("bad_token")) return@launch
                // A relayed first pairing is retried right away; the attempt count is kept.
                if (promote) continue
                // Recovery is route-identity driven; a changed route resets the attempt budget.
                if (auth != null && networks != null && generation != networks.current) { attempts = 0; continue }
                // Reached when pairing never got a token, or when recovery has used all retryLimit
                // attempts.
                if (auth == null || attempts == retryLimit) {
                    mutable.value = ConnectionState.Problem("disconnected")
                    if (auth != null && networks != null && generation != null) {
                        // With a route monitor the loop never gives up: it rechecks every 30
                        // seconds and resets the budget only on a route change.
                        val route = withTimeoutOrNull(30_000) { networks.awaitChange(generation) }
                        if (route != null) attempts = 0
                        continue
                    }
                    return@launch
                }
                // Doubles up to a cap: attempts 0 waits 1 s, 3 waits 8 s, and 5 or more waits 32
                // s.
                val backoff = 1_000L shl attempts.coerceAtMost(5)
                attempts++; mutable.value = ConnectionState.Connecting(peer, attempts, lastOnline)
                if (networks != null && generation != null) {
                    // Wakes early on a route change and resets the budget instead of waiting out
                    // the full backoff.
                    val route = withTimeoutOrNull(backoff) { networks.awaitChange(generation) }
                    if (route != null) attempts = 0
                } else delay(backoff)
            }
        }
    }

    /** Sends a keepalive every 15s and gives up after 40s without input. */
    private suspend fun receive(open: WireSocket, peer: Peer) {
        // Scopes keepalive as a child, so it cannot outlive this session.
        coroutineScope {
            // Stops pinging once a send fails, leaving the read timeout to end the session.
            val keepalive = launch { while (isActive) { delay(15_000); if (!open.send(Wire.encode(Frame.of("ping"))) || !isActive) break } }
            try {
                while (true) {
                    // Silence for 40 seconds throws out to begin's catch and triggers a retry; a
                    // null receive means the socket closed and ends the session normally.
                    val raw = withTimeout(40_000) { open.receive() } ?: break
                    // Undecodable frames are skipped rather than ending the session.
                    val message = Wire.decode(raw).getOrNull() ?: continue
                    when {
                        message.t == "ping" -> open.send(Wire.encode(Frame.of("pong")))
                        message.t == "error" && message.d.text("code") == "bad_token" -> {
                            credentials.remove(peer.id)
                            mutable.value = ConnectionState.Problem("bad_token")
                            break
                        }
                        // Replies to our keepalive carry no id and are swallowed; pongs with an id
                        // reach messages.
                        message.t == "pong" && message.id == null -> Unit
                        else -> inbound.emit(message)
                    }
                }
            } finally {
                keepalive.cancel()
            }
        }
    }
}
