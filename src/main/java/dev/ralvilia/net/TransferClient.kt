/*
 * Talks to a file-transfer HTTP service. It can list remote files and pending offers, accept or
 * decline an offer, read the upload limit, upload a file in resumable chunks and download a file
 * with resume, checking SHA-256 digests at the end. Every call builds its request with request(),
 * which adds the bearer credential. Each call then goes through exchange(), which runs OkHttp's
 * asynchronous call inside a coroutine and reads the response within the callback. An upload first
 * asks the server for its stored offset, then sends chunks, and finally compares the server's
 * digest with a local one.
 */
package dev.ralvilia.net

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * All fields are read-only, so no state is shared between calls; each transfer keeps its progress
 * in local values.
 */
class TransferClient(
    private val http: OkHttpClient,
    private val base: HttpUrl,
    private val credential: String,
) {
    /**
     * matches() tests the whole string, so ids and digests must be exactly 64 hex digits, in
     * either case.
     */
    private val sha256 = Regex("[a-fA-F0-9]{64}")

    suspend fun list(): List<RemoteFile> = readFiles("list")

    suspend fun offers(): List<RemoteFile> = readFiles("offers")

    private suspend fun readFiles(path: String): List<RemoteFile> =
        exchange(request(path).build(), waitForReader = false) { response ->
            if (!response.isSuccessful) throw IOException("Could not list files")
            val body = requireNotNull(response.body)
            val text =
                body.source().use {
                    // request(n) returns true once at least n bytes are buffered, so a body of 2
                    // MiB (2,097,152 bytes) or more is rejected before decoding.
                    if (it.request(2 * 1024 * 1024)) throw IOException("File list too large")
                    it.readUtf8()
                }
            // Entries that fail these checks are dropped one by one rather than failing the whole
            // list.
            Json.decodeFromString<List<RemoteFile>>(text).filter { file ->
                file.id.matches(sha256) &&
                    file.name.isNotBlank() &&
                    file.name.length <= 220 &&
                    file.size in 0..LIMIT
            }
        }

    suspend fun respondToOffer(id: String, accept: Boolean) {
        require(id.matches(sha256))
        val request =
            request("offers/$id").apply {
                // Accepting posts an empty body to the offer path; declining sends DELETE to the
                // same path.
                if (accept) post(ByteArray(0).toRequestBody()) else delete()
            }.build()
        exchange(request, waitForReader = false) { response ->
            if (!response.isSuccessful) throw TransferRejected(response.code)
        }
    }

    suspend fun uploadLimit(): Long =
        exchange(request("limits").build(), waitForReader = false) { response ->
            when {
                // A 404 yields LEGACY_LIMIT, 2 GiB (2,147,483,648 bytes), instead of an error.
                response.code == 404 -> LEGACY_LIMIT
                !response.isSuccessful -> throw TransferRejected(response.code)
                else -> {
                    // A reported limit of zero, a negative one or one above LIMIT counts as
                    // invalid.
                    Json.decodeFromString<TransferLimits>(smallJson(response))
                        .max_upload_bytes
                        .takeIf { it in 1..LIMIT }
                        ?: throw IOException("Invalid computer upload limit")
                }
            }
        }

    suspend fun upload(
        file: File,
        name: String,
        transferId: String,
        progress: (Long, Long) -> Unit,
    ): String {
        // The size is read once here, so a file that shrinks later is caught only by a short read
        // or by the digest.
        val size = file.length()
        require(file.isFile && size in 0..LIMIT && name.isNotBlank())
        val url =
            base.newBuilder()
                .addPathSegments("files/upload")
                .addQueryParameter("name", name)
                .addQueryParameter("size", size.toString())
                .build()

        // Every request of one upload carries the same transfer id and a Range starting at the
        // offset being sent.
        fun build(offset: Long, body: RequestBody) =
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $credential")
                .header("X-Transfer-ID", transferId)
                .header("Range", "bytes=$offset-")
                .post(body)
                .build()

        fun receipt(response: Response): UploadReceipt {
            // A 409 is still parsed as a receipt, so the server's offset is used instead of
            // failing.
            if (!response.isSuccessful && response.code != 409) {
                throw TransferRejected(response.code)
            }
            return Json.decodeFromString(smallJson(response))
        }

        // The empty probe at offset 0 returns the server's receipt; if it already holds 20 MiB,
        // sending resumes from there.
        var current =
            exchange(build(0, ByteArray(0).toRequestBody()), waitForReader = false) {
                receipt(it)
            }
        if (current.offset !in 0..size) throw IOException("Invalid upload offset")
        progress(current.offset, size)

        while (!current.complete && current.offset < size) {
            val offset = current.offset
            // For a 40 MiB file the chunks cover 0–16, 16–32 and 32–40 MiB.
            val end = minOf(size, offset + UPLOAD_CHUNK)
            val body =
                object : RequestBody() {
                    override fun contentType() = null

                    override fun contentLength() = end - offset

                    // Being one-shot, the body is not replayed by OkHttp, so a failed chunk
                    // surfaces as an error.
                    override fun isOneShot() = true

                    override fun writeTo(sink: BufferedSink) {
                        FileInputStream(file).use { input ->
                            input.channel.position(offset)
                            var transferred = offset
                            val buffer = ByteArray(64 * 1024)
                            while (transferred < end) {
                                val read =
                                    input.read(
                                        buffer,
                                        0,
                                        min(buffer.size.toLong(), end - transferred).toInt(),
                                    )
                                // End of file before end means the file shrank after its size was
                                // measured.
                                if (read < 0) throw IOException("File changed during upload")
                                sink.write(buffer, 0, read)
                                transferred += read
                                // Progress is reported from OkHttp's writer thread after each
                                // buffer.
                                progress(transferred, size)
                            }
                        }
                    }
                }
            current =
                exchange(build(offset, body), waitForReader = true) { receipt(it) }
            // The server must acknowledge exactly up to end; any other offset stops the upload.
            if (current.offset != end) throw IOException("Upload paused before completion")
        }
        // When every byte has been sent but nothing marks completion, for instance with an empty
        // file where the loop never runs, an empty request at offset size fetches the final
        // receipt.
        if (!current.complete && current.offset == size) {
            current =
                exchange(build(size, ByteArray(0).toRequestBody()), waitForReader = false) {
                    receipt(it)
                }
        }
        if (!current.complete || current.offset != size) {
            throw IOException("Upload paused before completion")
        }
        val expected =
            current.sha256
                ?.takeIf { it.matches(sha256) }
                ?: throw IOException("Missing upload checksum")
        // The local digest is computed on the IO dispatcher and compared with the server's,
        // ignoring case.
        val actual = withContext(Dispatchers.IO) { checksum(file) }
        if (!actual.equals(expected, ignoreCase = true)) {
            throw IOException("Upload checksum mismatch")
        }
        return actual
    }

    suspend fun download(
        remote: RemoteFile,
        file: File,
        progress: (Long, Long) -> Unit,
    ): String {
        require(remote.id.matches(sha256) && remote.size in 0..LIMIT)
        val existing = file.length()
        // With 500 bytes on disk and a remote size of 1000, start is 500; an empty file, or one at
        // least as large as the remote, restarts from 0.
        val start = if (existing in 1..<remote.size) existing else 0L
        val request =
            request("download", "id" to remote.id).apply {
                if (start != 0L) header("Range", "bytes=$start-")
            }.build()
        return exchange(request, waitForReader = true) { response ->
            if (response.code !in listOf(200, 206)) throw IOException("Download rejected")
            val ranged = response.code == 206
            // A 206 is valid only if a range was asked for and Content-Range matches exactly, for
            // example "bytes 500-999/1000".
            if (
                ranged &&
                    (
                        start == 0L ||
                            response.header("Content-Range") !=
                                "bytes $start-${remote.size - 1}/${remote.size}"
                    )
            ) throw IOException("Invalid download range")
            val expected =
                response.header("X-Content-SHA256")
                    ?.takeIf { it.matches(sha256) }
                    ?: throw IOException("Missing download checksum")
            // A 200 carries the whole file, so counting starts at zero even when a range was
            // requested.
            var received = if (ranged) start else 0L
            progress(received, remote.size)
            val input = requireNotNull(response.body).byteStream()
            file.output(ranged).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    received += read
                    // Received bytes are checked before each write, so a server sending more than
                    // the declared size is stopped.
                    if (received > remote.size) {
                        throw IOException("Download exceeds declared size")
                    }
                    output.write(buffer, 0, read)
                    progress(received, remote.size)
                }
            }
            if (received != remote.size) throw IOException("Download interrupted")
            // The digest is computed inside the read callback, before exchange returns.
            val actual = checksum(file)
            if (!expected.equals(actual, ignoreCase = true)) {
                // Deleting the file sets its length to 0, so the next attempt starts from the
                // beginning.
                file.delete()
                throw IOException("Download checksum mismatch")
            }
            actual
        }
    }

    /**
     * Adds the path under files/ and at most one query parameter.
     */
    private fun request(path: String, parameter: Pair<String, String>? = null): Request.Builder {
        val url =
            base.newBuilder()
                .addPathSegments("files/$path")
                .apply { if (parameter != null) addQueryParameter(parameter.first, parameter.second) }
                .build()
        return Request.Builder().url(url).header("Authorization", "Bearer $credential")
    }

    private fun smallJson(response: Response): String =
        requireNotNull(response.body).source().let {
            // Caps small JSON replies: a body of 8192 bytes or more is refused.
            if (it.request(8192)) throw IOException("Transfer response too large")
            it.readUtf8()
        }

    // With waitForReader, does not return until the response reader has finished, even when cancelled.
    private suspend fun <T> exchange(
        request: Request,
        waitForReader: Boolean = false,
        read: (Response) -> T,
    ): T {
        // The completion signal exists only when the caller must wait for the reader.
        val finished = if (waitForReader) CompletableDeferred<Unit>() else null
        try {
            return suspendCancellableCoroutine { continuation ->
                val call = http.newCall(request)
                // Cancelling the coroutine cancels the OkHttp call, but a callback may still run
                // later, hence the isActive checks below.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            finished?.complete(Unit)
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                // use() closes the response after read, even when read throws.
                                val value = response.use(read)
                                if (continuation.isActive) continuation.resume(value)
                            } catch (failure: Exception) {
                                if (continuation.isActive) continuation.resumeWithException(failure)
                            } finally {
                                // Completing in finally means a waiting caller is released on
                                // every path out of the callback.
                                finished?.complete(Unit)
                            }
                        }
                    },
                )
            }
        } finally {
            if (finished != null) {
                // NonCancellable lets this wait finish even after cancellation, so the caller
                // returns only once the callback has stopped touching the file and progress.
                withContext(NonCancellable) { finished.await() }
            }
        }
    }

    companion object {
        /**
         * One TiB (1,099,511,627,776 bytes) bounds remote sizes, upload sizes and server limits.
         */
        const val LIMIT = 1024L * 1024 * 1024 * 1024
        private const val LEGACY_LIMIT = 2L * 1024 * 1024 * 1024
        /**
         * 16 MiB (16,777,216 bytes) per upload request.
         */
        private const val UPLOAD_CHUNK = 16L * 1024 * 1024
    }
}
