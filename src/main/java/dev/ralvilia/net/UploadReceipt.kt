package dev.ralvilia.net

import kotlinx.serialization.Serializable

/** The host's acknowledgement of an upload: offset reached, completion, and optional name and hash. */
@Serializable
internal data class UploadReceipt(
    val offset: Long,
    val complete: Boolean = false,
    val name: String? = null,
    val sha256: String? = null,
)
