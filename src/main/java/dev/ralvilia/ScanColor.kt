/*
 * Three scan color modes, each giving a ColorMatrix for the paint filter, or null for ORIGINAL.
 */
package dev.ralvilia

import android.graphics.ColorMatrix
import androidx.annotation.StringRes

enum class ScanColor(@StringRes val label: Int) {
    ORIGINAL(R.string.scan_original), GRAY(R.string.scan_grayscale), INK(R.string.scan_ink);
    fun matrix(): ColorMatrix? = when (this) {
        ORIGINAL -> null
        GRAY -> ColorMatrix().apply { setSaturation(0f) }
        INK -> ColorMatrix().apply {
            setSaturation(0f)
            val contrast = 2.6f
            // Contrast pivots on 188: 2.6·188 + (1−2.6)·188 = 188, so grays above it brighten and
            // grays below it darken.
            val offset = (1f - contrast) * 188f
            postConcat(ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, offset, 0f, contrast, 0f, 0f, offset, 0f, 0f, contrast, 0f, offset, 0f, 0f, 0f, 1f, 0f)))
        }
    }
}
