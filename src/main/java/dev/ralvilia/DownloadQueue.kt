/*
 * Stores each queued download as a JSON file named by its UUID, written through AtomicFile, and
 * keeps its partial data in an id.part file in the same directory. load gathers ids from both
 * .json and .json.bak names, orders them by metadata modification time and parses each with read.
 * read throws on any invalid field, so a single bad record makes load fail.
 */
package dev.ralvilia

import android.net.Uri
import android.util.AtomicFile
import dev.ralvilia.net.RemoteFile
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/** Persists queued downloads as metadata files next to their partial data. */
class DownloadQueue(private val directory: File) {
	fun partial(id: String): File = File(directory, "$id.part")

	/** Reads all queued downloads, oldest first. */
	fun load(): List<QueuedDownload> =
		if (!directory.exists()) emptyList()
		else requireNotNull(directory.listFiles())
			.mapNotNull { file ->
				file.name.substringBefore(".json")
					.takeIf { file.name in listOf("$it.json", "$it.json.bak") && validId(it) }
			}
			.distinct()
			.sortedBy { File(directory, "$it.json").lastModified() }
			.map(::read)

	fun save(download: QueuedDownload) {
		// Creates the directory on first save; check throws if it can be neither found nor
		// created.
		check(directory.isDirectory || directory.mkdirs())
		val item = JSONObject()
			.put("remoteId", download.remote.id).put("name", download.remote.name)
			.put("size", download.remote.size).put("peer", download.peerId)
			.put("folder", download.folder?.toString()).put("target", download.target?.toString())
			.put("complete", download.complete)
		val atomic = metadata(download.id)
		val output = atomic.startWrite()
		try {
			output.write(item.toString().toByteArray())
			atomic.finishWrite(output)
		} catch (error: Exception) {
			// failWrite abandons the new file and keeps the previous metadata, then the error is
			// passed on.
			atomic.failWrite(output)
			throw error
		}
	}

	fun remove(id: String) {
		val partial = partial(id)
		// When the partial data cannot be deleted, this throws before the metadata is removed, so
		// the entry stays queued.
		if (partial.exists() && !partial.delete())
			throw IOException("Could not remove partial download")
		metadata(id).delete()
	}

	private fun read(id: String): QueuedDownload {
		val raw = String(metadata(id).readFully())
		val item = JSONObject(raw)
		val remote = RemoteFile(item.getString("remoteId"), item.getString("name"), item.getLong("size"))
		val folder = item.optString("folder").takeIf { it.isNotEmpty() }?.let(Uri::parse)
		val target = item.optString("target").takeIf { it.isNotEmpty() }?.let(Uri::parse)
		val peer = item.getString("peer")
		// The size must lie between 0 and 2^40 bytes (1 TiB).
		require(remote.size in 0..(1L shl 40))
		require(peer.isNotBlank())
		// Each stored location must be absent or a content URI, and at least one of them must be
		// present.
		require(folder?.scheme in setOf(null, "content") && target?.scheme in setOf(null, "content"))
		require(folder != null || target != null)
		return QueuedDownload(id, remote, peer, folder, target, item.getBoolean("complete"))
	}

	private fun metadata(id: String) = require(validId(id)).run { AtomicFile(File(directory, "$id.json")) }

	/**
	 * Only the canonical lowercase form passes, because UUID.toString() prints lowercase; an
	 * uppercase id, or any name containing path characters, is rejected.
	 */
	private fun validId(id: String) = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
}
