package dev.ralvilia.net

import java.io.IOException

/** The server refused the transfer — [status] is its HTTP status. */
class TransferRejected(val status: Int) : IOException("Transfer rejected (HTTP $status)")
