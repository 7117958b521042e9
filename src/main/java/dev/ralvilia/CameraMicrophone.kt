package dev.ralvilia

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

private const val SAMPLE_RATE = 16_000

/** 100 ms of 16-bit mono audio at 16 kHz. */
private const val CHUNK_BYTES = 3_200

/**
 * Streams the microphone to the helper as raw 16-bit mono PCM at 16 kHz in one `POST /camera/audio`
 * until the caller is cancelled. A refused or broken stream throws IOException, and a microphone
 * that cannot be opened throws IllegalStateException.
 */
// CameraScreen turns the microphone on only once RECORD_AUDIO is granted.
@SuppressLint("MissingPermission")
suspend fun streamCameraMicrophone(client: CameraFeedClient) {
    val minimum = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
    )
    val record = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minimum, CHUNK_BYTES * 2),
    )
    try {
        check(record.state == AudioRecord.STATE_INITIALIZED)
        record.startRecording()
        // Set when the caller stops listening, so the body ends cleanly after the current chunk.
        val stopped = AtomicBoolean(false)
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()

            // The samples are read once from the microphone, so OkHttp must not replay the body.
            override fun isOneShot() = true

            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(CHUNK_BYTES)
                while (!stopped.get()) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) throw IOException("Microphone read failed ($read)")
                    sink.write(buffer, 0, read)
                    // Each chunk goes out at once; the computer plays the audio live.
                    sink.flush()
                }
            }
        }
        val finished = CompletableDeferred<Int>()
        val call = client.streamingClient().newCall(client.request("audio", body))
        call.enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finished.completeExceptionally(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    finished.complete(response.use { it.code })
                }
            },
        )
        try {
            // The body only ends when the phone stops, so any answer before that ends the stream.
            val status = finished.await()
            throw IOException("Microphone stream ended (HTTP $status)")
        } finally {
            stopped.set(true)
            // The writer must be done with the recorder before it is released below: the helper
            // gets a second to answer the finished body, then the call is cut off.
            withContext(NonCancellable) {
                if (withTimeoutOrNull(1_000) { finished.join() } == null) {
                    call.cancel()
                    finished.join()
                }
            }
        }
    } finally {
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
        record.release()
    }
}
