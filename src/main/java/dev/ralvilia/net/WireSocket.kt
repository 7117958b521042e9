package dev.ralvilia.net

/**
 * One end of an established wire connection, decoupled from how it got there:
 * text frames in and text frames out.
 */
interface WireSocket : AutoCloseable {
    /** A non-null String is the next text frame; null means the connection
     *  is gone (closed/errored) and nothing else will ever arrive. */
    suspend fun receive(): String?

    /** false = the frame wasn't handed off (closed, or send failed). */
    fun send(text: String): Boolean

    /** Whether this socket's transport is a relay rather than a direct
     *  connection. Defaults to false. */
    val viaRelay: Boolean get() = false
}
