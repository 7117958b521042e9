/*
 * Asks the view model's client for the saved auth for its upload limit, returned as a Long.
 */
package dev.ralvilia

import dev.ralvilia.net.SavedAuth

internal class TransferLimit(
    private val viewModel: FileTransferViewModel,
    private val auth: SavedAuth,
) {
    suspend operator fun invoke(): Long =
        viewModel.client(auth).uploadLimit()
}
