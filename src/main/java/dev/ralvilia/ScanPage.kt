/*
 * Pairs an image Uri with a rotation in degrees, which defaults to zero.
 */
package dev.ralvilia

import android.net.Uri

data class ScanPage(val uri: Uri, val rotation: Int = 0)
