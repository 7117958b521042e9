package dev.ralvilia.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Does not ask for authentication again within graceMs of an unlock; asks again after that. */
class RiskPolicy(
    private val authenticator: DeviceAuthenticator,
    private val secure: () -> Boolean,
    private val nowMs: () -> Long,
    private val graceMs: Long = 60_000,
) {
    private var lastUnlock: Long? = null
    private val mutex = Mutex()

    fun canConfigure(): Boolean = secure()

    private val mandatory = setOf(RiskAction.COMMANDS, RiskAction.SCREENSHOT, RiskAction.NOTIFICATIONS)

    /** false if authentication fails or the device is not secure; true if the action runs. */
    suspend fun run(action: RiskAction, required: Set<RiskAction>, execute: () -> Unit): Boolean {
        // Mandatory actions always go through the check, even when absent from required.
        if (action !in required && action !in mandatory) { execute(); return true }
        val ok = mutex.withLock {
            if (!secure()) return@withLock false
            val last = lastUnlock
            // Elapsed time must fall in [0, graceMs), so a clock that went backwards or exactly
            // graceMs asks again.
            if (last != null && (nowMs() - last) in 0 until graceMs) return@withLock true
            val res = authenticator.authenticate()
            if (res) lastUnlock = nowMs()
            res
        }
        if (!ok) return false
        // Runs outside the lock, so execute never blocks other callers.
        execute()
        return true
    }

    fun clear() { lastUnlock = null }
}
