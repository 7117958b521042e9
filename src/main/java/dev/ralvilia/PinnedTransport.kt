package dev.ralvilia

import dev.ralvilia.net.Peer
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.TransferClient
import dev.ralvilia.net.Transport
import dev.ralvilia.net.WireSocket
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Time the direct attempt gets before falling back to the relay
private const val DIRECT_TIMEOUT_MS = 1_500L

const val USB_CAMERA_PORT = 18765

fun peerUrl(peer: Peer): HttpUrl =
    HttpUrl.Builder().scheme("https").host(peer.host).port(peer.port).build()

/**
 * Tries [direct] first (bounded by a timeout when a relay exists), then [relay].
 * If the relay fails after the direct attempt timed out, [direct] is tried once
 * more without a timeout; otherwise the relay's IOException is thrown.
 */
suspend fun <T> preferDirect(
    hasRelay: Boolean,
    direct: suspend () -> T?,
    relay: suspend () -> T,
): T {
    // Without a relay there is no fallback, so a null result throws IllegalStateException.
    if (!hasRelay) return checkNotNull(direct())
    var directTimedOut = false
    var relayFailure: IOException? = null
    try {
        withTimeout(DIRECT_TIMEOUT_MS) { direct() }?.let { return it }
    } catch (_: TimeoutCancellationException) {
        // Preserve cancellation from an outer caller/request.
        coroutineContext.ensureActive()
        directTimedOut = true
    } catch (_: IOException) {}
    try {
        return relay()
    } catch (exception: IOException) {
        relayFailure = exception
    }
    // Only a timed-out direct attempt gets a retry; a null result or IOException from it makes the
    // relay failure final.
    if (!directTimedOut) throw relayFailure!!
    // This retry has no timeout; a null result still rethrows the relay's failure.
    return direct() ?: throw relayFailure!!
}

fun cameraClient(
    auth: SavedAuth,
    viaRelay: Boolean,
    usb: Boolean,
): OkHttpClient =
    PinnedClients.forPeer(
        auth.peer,
        viaRelay = viaRelay && !usb,
        token = auth.token,
        expectedHost = if (usb) "127.0.0.1" else auth.peer.host,
    )
        .newBuilder()
        .callTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

suspend fun pinnedTransferClient(auth: SavedAuth): TransferClient {
    val peer = auth.peer
    val url = peerUrl(peer)
    val localClient = PinnedClients.forPeer(peer, viaRelay = false)
    val chosenClient = preferDirect(peer.relay != null, {
        // With a relay, the local client is kept only when the probe sees 401; null sends
        // preferDirect to the relay.
        if (peer.relay != null) localClient.takeIf { fileEndpointReachable(it, url) } else localClient
    }) { PinnedClients.forPeer(peer, viaRelay = true, token = auth.token) }
    val client = chosenClient.newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    return TransferClient(client, url, auth.token)
}

// An unauthenticated HEAD on the file list answers 401 when the file endpoint is there.
private suspend fun fileEndpointReachable(client: OkHttpClient, url: HttpUrl): Boolean =
    suspendCancellableCoroutine { continuation ->
        val call = client.newCall(
            Request.Builder().url(
                url.newBuilder().addPathSegments("files/list").build()
            ).head().build()
        )
        // Cancels the HTTP call when the coroutine is cancelled, including by the direct-attempt
        // timeout.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Any status but 401 counts as unreachable; use closes the response.
                continuation.resume(response.use { it.code == 401 })
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

// Path of the control channel on the helper's TLS port; the helper stand-in serves the same one.
private const val CONTROL_PATH = "ws"

/**
 * Opens the control channel to a peer: a WebSocket at `wss://host:port/ws` over the pinned client,
 * one text frame a message. With a relay on the pairing card the direct path gets the first try
 * ([preferDirect]); the tunnel is authenticated with the saved token or, while pairing, the code.
 */
class PinnedTransport : Transport {
    override suspend fun open(peer: Peer, auth: SavedAuth?, pairingCode: String?): WireSocket =
        preferDirect(
            peer.relay != null,
            { openSocket(PinnedClients.forPeer(peer, viaRelay = false), peer, viaRelay = false) },
        ) {
            openSocket(
                PinnedClients.forPeer(peer, viaRelay = true, token = auth?.token, pairingCode = pairingCode),
                peer,
                viaRelay = true,
            )
        }

    override suspend fun open(peer: Peer): WireSocket = open(peer, null, null)
}

// Resumes once the WebSocket is open; a failed upgrade (refused, wrong certificate, no route)
// resumes with an IOException, which preferDirect treats as a failed path.
private suspend fun openSocket(client: OkHttpClient, peer: Peer, viaRelay: Boolean): WireSocket =
    suspendCancellableCoroutine { continuation ->
        // Frames arrive on OkHttp's reader thread; the unlimited buffer never blocks it, and
        // receive() hands them out in order.
        val frames = Channel<String>(Channel.UNLIMITED)
        val request = Request.Builder()
            .url(peerUrl(peer).newBuilder().addPathSegment(CONTROL_PATH).build())
            .build()
        val webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                continuation.resume(WebSocketWire(webSocket, frames, viaRelay)) { _, _, _ -> webSocket.cancel() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.trySend(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                frames.close()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                frames.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                frames.close()
                if (continuation.isActive) continuation.resumeWithException(t as? IOException ?: IOException(t))
            }
        })
        continuation.invokeOnCancellation { webSocket.cancel() }
    }

/** A [WireSocket] over an open OkHttp WebSocket; [receive] gives null once the socket is closed. */
private class WebSocketWire(
    private val webSocket: WebSocket,
    private val frames: Channel<String>,
    override val viaRelay: Boolean,
) : WireSocket {
    override suspend fun receive(): String? = frames.receiveCatching().getOrNull()

    override fun send(text: String): Boolean = webSocket.send(text)

    override fun close() {
        webSocket.close(1000, null)
        frames.close()
    }
}
