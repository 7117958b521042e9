package dev.ralvilia

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.ralvilia.net.DiscoveredComputer
import dev.ralvilia.net.Discovery
import dev.ralvilia.net.DiscoveryEvent
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [Discovery] backed by Android's Network Service Discovery: `_ralvilia._tcp` on the local
 * network. Each service found is resolved to an IPv4 address and port.
 *
 * Resolution is serialized — one `resolveService()` call in flight at a time; a service that
 * arrives mid-resolve is queued and resolved when the current one completes.
 */
internal class AndroidDiscovery(context: Context) : Discovery {
    private val manager: NsdManager? = context.getSystemService(NsdManager::class.java)

    override fun events(): Flow<DiscoveryEvent> = callbackFlow {
        val nsd = manager
        // Without NsdManager the flow emits one Failed and ends without starting discovery.
        if (nsd == null) {
            trySend(DiscoveryEvent.Failed)
            close()
            return@callbackFlow
        }
        // The queue and set below are touched from NSD callback threads and the resolve-completion
        // callbacks, which can run concurrently, so they are guarded by the single [lock].
        val lock = Any()
        val pending = ArrayDeque<NsdServiceInfo>() // resolved one at a time
        val live = LinkedHashSet<String>() // service names still advertised
        var resolving = false // guarded by [lock]; true while one resolve is outstanding
        var running = true

        // Serializes resolution. Called after every enqueue and again from each resolve-completion
        // callback, so a queued item gets an outstanding resolveService() call once the previous
        // one finishes — including items that arrive *during* a resolve.
        fun drain() {
            // The `resolving` flag keeps at most one resolveService() outstanding; later services
            // wait in `pending`.
            if (!running || resolving || pending.isEmpty()) return

            val next = pending.removeFirst()
            // Set before the call so a callback arriving during resolveService() cannot start a
            // second resolve.
            resolving = true
            val resolveListener =
                object : NsdManager.ResolveListener {
                    // A failed resolve emits nothing for that service but still frees the slot for
                    // the next queued one.
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) =
                        resolveNext()

                    override fun onServiceResolved(info: NsdServiceInfo) {
                        synchronized(lock) {
                            // Only IPv4 hosts are reported; a service resolved to another address
                            // type yields no Found.
                            val host = info.host as? Inet4Address
                            // Only emit for names still advertised; one that vanished
                            // mid-resolve is silently dropped.
                            if (running && info.serviceName in live && host != null) {
                                host.hostAddress?.let {
                                    trySend(DiscoveryEvent.Found(DiscoveredComputer(info.serviceName, it, info.port)))
                                }
                            }
                            // The slot is freed whether or not anything was emitted, so the queue
                            // keeps moving.
                            resolveNext()
                        }
                    }

                    private fun resolveNext() {
                        synchronized(lock) {
                            resolving = false
                            drain()
                        }
                    }
                }
            // `resolveService` can throw synchronously; a rejection is reported as a failure.
            val started = runCatching { nsd.resolveService(next, resolveListener) }.isSuccess
            // The rejected service has already left the queue and its name stays in `live`, so it
            // is not retried; the services queued behind it are resolved next.
            if (!started) { resolving = false; trySend(DiscoveryEvent.Failed); drain() }
        }

        val listener =
            object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(type: String) {}

                override fun onDiscoveryStopped(type: String) {}

                override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                    trySend(DiscoveryEvent.Failed)
                }

                override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
                    trySend(DiscoveryEvent.Failed)
                }

                override fun onServiceFound(info: NsdServiceInfo) {
                    synchronized(lock) {
                        if (!running) return@synchronized
                        // A repeat report of a name already in `live` is ignored, so each name is
                        // resolved once until it is lost.
                        if (live.add(info.serviceName)) {
                            pending.addLast(info)
                            drain()
                        }
                    }
                }

                override fun onServiceLost(info: NsdServiceInfo) {
                    synchronized(lock) {
                        live.remove(info.serviceName)
                        // Lost is sent even for names never resolved or reported as Found.
                        trySend(DiscoveryEvent.Lost(info.serviceName))
                    }
                }
            }

        val started = runCatching {
            nsd.discoverServices("_ralvilia._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        }.isSuccess
        if (!started) trySend(DiscoveryEvent.Failed)

        awaitClose {
            // Stop listening locally first so no new resolves start; then cancel the platform
            // discovery.
            synchronized(lock) {
                running = false
                pending.clear()
            }
            // Stop is only requested for a listener that discoverServices() accepted; a failure
            // here is ignored.
            if (started) runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }
}
