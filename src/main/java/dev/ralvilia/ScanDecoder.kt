/*
 * A single-method decoder that turns a LumaFrame into text, or returns null.
 */
package dev.ralvilia

fun interface ScanDecoder { fun decode(frame: LumaFrame, qrOnly: Boolean): String? }
