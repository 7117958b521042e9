/*
 * Wraps AssetManager.open as a plain function from asset path to input stream.
 */
package dev.ralvilia

import android.content.res.AssetManager
import java.io.InputStream

internal class AssetOpener(private val assets: AssetManager) : (String) -> InputStream {
    override fun invoke(path: String): InputStream = assets.open(path)
}
