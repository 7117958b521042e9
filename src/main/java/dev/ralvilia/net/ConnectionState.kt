/*
 * Connection's published lifecycle: idle, connecting with an attempt count, online, or a problem
 * code.
 */
package dev.ralvilia.net

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data class Connecting(
        val peer: Peer,
        val attempt: Int,
        /** The last online state, if any. */
        val previous: Online? = null,
    ) : ConnectionState
    /**
     * session comes from Connection's counter and differs for each accepted welcome.
     */
    data class Online(
        val peer: Peer,
        val computer: ComputerInfo,
        val viaRelay: Boolean = false,
        val session: Long = 0,
    ) : ConnectionState
    data class Problem(val code: String) : ConnectionState
}
