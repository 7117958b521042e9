/*
 * Builds a PDF of 1 to MAX_SCAN_PAGES images. Each image is decoded to a capped-size sRGB bitmap,
 * then drawn centered, rotated and color-filtered on a page of the chosen paper, and the document
 * is written to the stream. Pages are finished and bitmaps recycled even when a step fails, and
 * cancellation is checked before each page and before writing.
 */
package dev.ralvilia

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.OutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.roundToInt

const val MAX_SCAN_PAGES = 32

fun decodeScanImage(resolver: ContentResolver, uri: Uri, maxSide: Int): Bitmap =
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        val longest = maxOf(info.size.width, info.size.height)
        // Images are only ever shrunk: 4000x3000 with maxSide 1600 gives a ratio of 0.4, so the
        // bitmap is 1600x1200.
        if (longest > maxSide) {
            val ratio = maxSide.toDouble() / longest
            decoder.setTargetSize((info.size.width * ratio).roundToInt().coerceAtLeast(1), (info.size.height * ratio).roundToInt().coerceAtLeast(1))
        }
    }

suspend fun writeScanPdf(
    resolver: ContentResolver, pages: List<ScanPage>, paper: ScanPaper, color: ScanColor, compact: Boolean, output: OutputStream
) {
    require(pages.size in 1..MAX_SCAN_PAGES)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = color.matrix()?.let(::ColorMatrixColorFilter) }
    val document = PdfDocument()
    try {
        pages.forEachIndexed { index, page ->
            currentCoroutineContext().ensureActive()
            val source = decodeScanImage(resolver, page.uri, if (compact) 1000 else 1600)
            try {
                val rotated = page.rotation % 180 != 0
                // A quarter-turn swaps the image's shown sides. For example, a 1200x1600 image
                // rotated 90 is wider than tall, so it gets landscape A4 at 842x595.
                val landscape = if (rotated) source.height > source.width else source.width > source.height
                val pageWidth = if (landscape) paper.height else paper.width
                val pageHeight = if (landscape) paper.width else paper.height
                val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
                val pdfPage = document.startPage(info)
                try {
                    // These bounds are in the image's unrotated frame, so a rotated image is
                    // measured against the swapped page sides, with 24 points left at each edge.
                    val maxWidth = (if (rotated) pageHeight else pageWidth) - 48
                    val maxHeight = (if (rotated) pageWidth else pageHeight) - 48
                    // Fits both bounds by scaling up or down: 1600x1200 on landscape A4 gives
                    // min(794/1600, 547/1200) ≈ 0.456.
                    val scale = minOf(maxWidth.toFloat() / source.width, maxHeight.toFloat() / source.height)
                    val halfWidth = source.width * scale / 2f
                    val halfHeight = source.height * scale / 2f
                    pdfPage.canvas.apply {
                        drawColor(Color.WHITE)
                        // Moving the origin to the page center lets the rotation turn the image in
                        // place, since the rect is centered on that origin.
                        translate(pageWidth / 2f, pageHeight / 2f)
                        rotate(page.rotation.toFloat())
                        drawBitmap(source, null, RectF(-halfWidth, -halfHeight, halfWidth, halfHeight), paint)
                    }
                } finally { document.finishPage(pdfPage) }
            } finally { source.recycle() }
        }
        // Skips writing the document if cancellation arrives after the last page.
        currentCoroutineContext().ensureActive()
        document.writeTo(output)
    } finally { document.close() }
}
