package dev.ralvilia

import android.graphics.Bitmap

import dev.ralvilia.net.Frame
import dev.ralvilia.net.text

/** Decodes the screenshot carried in a reply frame's `data` field. */
internal fun decodeReplyBitmap(reply: Frame): Bitmap? = decodeScreenshot(reply.d.text("data"))
