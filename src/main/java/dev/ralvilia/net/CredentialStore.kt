/*
 * Per-peer-id token storage; Connection saves after pairing and removes on bad_token.
 */
package dev.ralvilia.net

interface CredentialStore {
    fun get(id: String): SavedAuth?
    fun save(auth: SavedAuth)
    fun remove(id: String)
}
