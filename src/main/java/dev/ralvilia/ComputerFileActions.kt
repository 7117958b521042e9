/*
 * Groups a FileTransferViewModel with four callbacks so they can be passed around as one value.
 */
package dev.ralvilia

import dev.ralvilia.net.RemoteFile

class ComputerFileActions(
    val model: FileTransferViewModel,
    val chooseUploads: () -> Unit,
    val chooseSaveTarget: (RemoteFile, String) -> Unit,
    val chooseDownloadFolder: (List<RemoteFile>, String) -> Unit,
    val chooseOfferTarget: (RemoteFile, String) -> Unit,
)
