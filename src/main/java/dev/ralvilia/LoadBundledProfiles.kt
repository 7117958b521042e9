/*
 * Decodes each .json asset under profiles into a profile, skipping files that fail to decode; a
 * null asset listing yields an empty list.
 */
package dev.ralvilia

import android.content.Context

import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile

suspend fun loadBundledProfiles(context: Context): List<RemoteProfile> = context.assets.list("profiles").orEmpty()
    .filter { it.endsWith(".json") }
    .mapNotNull { name ->
        ProfileCodec.decode(context.assets.open("profiles/$name").bufferedReader().use { it.readText() })
            .getOrNull()
    }
