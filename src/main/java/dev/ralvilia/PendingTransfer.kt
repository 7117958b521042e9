package dev.ralvilia

/**
 * A transfer with its progress and state.
 */
data class PendingTransfer(
    val id: String,
    val label: String,
    val done: Long = 0,
    val total: Long = 0,
    val state: TransferState = TransferState.QUEUED,
    val download: Boolean = false,
    val failure: TransferFailure? = null,
)
