package dev.ralvilia.net

import kotlinx.serialization.Serializable

/** The largest upload the server accepts, in bytes. */
@Serializable
internal data class TransferLimits(val max_upload_bytes: Long)
