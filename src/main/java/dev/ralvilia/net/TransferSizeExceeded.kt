package dev.ralvilia.net

import java.io.IOException

/** Signal: the file outgrew the transfer limit. */
internal class TransferSizeExceeded : IOException("File exceeds the computer's transfer limit")
