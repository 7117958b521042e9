package dev.ralvilia.net

/**
 * An implementation that needs only the peer overrides just the one-argument open.
 */
interface Transport {
    /** Opens a session; by default [auth] and [pairingCode] are ignored. */
    suspend fun open(peer: Peer, auth: SavedAuth?, pairingCode: String?): WireSocket = open(peer)

    /** Opens a session to [peer]. */
    suspend fun open(peer: Peer): WireSocket
}
