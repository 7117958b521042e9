package dev.ralvilia

/**
 * timestamp is epoch milliseconds, as passed to Date. result "queued" marks success.
 */
data class ActionRecord(val id: Long = 0, val type: String, val target: String, val timestamp: Long, val result: String)
