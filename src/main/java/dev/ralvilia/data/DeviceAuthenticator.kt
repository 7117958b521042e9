package dev.ralvilia.data

/** Device authentication; returns whether it succeeded. */
interface DeviceAuthenticator {
    /**
     * Suspends until done; false means authentication did not succeed.
     */
    suspend fun authenticate(): Boolean
}
