/*
 * Paper sizes, each with a label resource and a portrait width and height in PDF points.
 */
package dev.ralvilia

import androidx.annotation.StringRes

enum class ScanPaper(@StringRes val label: Int, val width: Int, val height: Int) { A4(R.string.scan_a4, 595, 842), LETTER(R.string.scan_letter, 612, 792) }
