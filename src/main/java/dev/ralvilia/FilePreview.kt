/*
 * Checks by size and extension whether a remote file can be previewed, then renders a local copy
 * into a bitmap whose longer edge stays near MAX_EDGE. PDFs render their first page onto white,
 * and images decode with power-of-two subsampling.
 */
package dev.ralvilia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import dev.ralvilia.net.RemoteFile
import java.io.File
import java.io.IOException

private const val MAX_EDGE = 1200
/**
 * 10 MiB; an empty file also fails the range check.
 */
private const val PREVIEW_LIMIT = 10 * 1024L * 1024L

fun canPreview(file: RemoteFile) =
	file.size in 1..PREVIEW_LIMIT &&
		file.name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "webp", "pdf")

/** Decodes a bounded pixel bitmap rather than loading a full-resolution image into memory. */
@Throws(IOException::class)
fun renderPreview(file: File, name: String): Bitmap {
	if (name.endsWith(".pdf", true)) {
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
			PdfRenderer(descriptor).use { renderer ->
				renderer.openPage(0).use { page ->
					val scale = MAX_EDGE.toFloat() / maxOf(page.width, page.height)
					// Capped at 1 so small pages are not enlarged: a 612×792 page gives 1200/792 ≈
					// 1.52, which becomes 1.
					val scaled = scale.coerceAtMost(1f)
					val width = (page.width * scaled).toInt().coerceAtLeast(1)
					val height = (page.height * scaled).toInt().coerceAtLeast(1)
					return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
						.apply { eraseColor(android.graphics.Color.WHITE) }
						.also { page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
				}
			}
		}
	}
	val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
	BitmapFactory.decodeFile(file.path, bounds)
	// Decoding bounds reads only the header; an unreadable image leaves both sizes at 0 or below,
	// and require then throws.
	require(bounds.outWidth > 0 && bounds.outHeight > 0)
	var sample = 1
	// A 5000×3000 image goes 1 → 2 (2500) → 4 (1250) → 8 (625), so it decodes at about 625×375,
	// below MAX_EDGE.
	while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_EDGE) sample *= 2
	return requireNotNull(BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }))
}
