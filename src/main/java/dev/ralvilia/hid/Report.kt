package dev.ralvilia.hid

/** A HID report: id plus the payload bytes. */
data class Report(val id: Int, val bytes: ByteArray)
