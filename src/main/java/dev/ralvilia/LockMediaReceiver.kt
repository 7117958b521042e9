/*
 * Sends one media or movie command from a broadcast to a paired peer over a pinned connection. The
 * intent is first checked against the stored media pin and an allowed verb list. Then goAsync and
 * an IO coroutine, capped at eight seconds, handle the exchange: say hello with the device id and
 * token, wait for a welcome, send the action, and read until the tagged ping comes back.
 */
package dev.ralvilia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.ralvilia.net.Frame
import dev.ralvilia.net.Wire
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive

/** Dispatches exactly one configured media verb. It never refreshes/stores authority. */
class LockMediaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val peer = intent.getStringExtra("peer") ?: return
        val command = intent.getStringExtra("command") ?: return
        val movie = intent.getBooleanExtra("movie", false)
        val stored = context.mediaPin()
        // Both peer and movie flag must match the stored pin, so a pin for peer A with movie false
        // rejects a movie intent for A.
        if (stored.getString("peer", null) != peer || stored.getBoolean("movie", false) != movie)
            return
        val verbs = if (movie) movies else music
        // The command must equal the first element of some pair in the chosen list.
        if (verbs.none { it.first == command }) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // On timeout the block yields null, which is ignored.
                withTimeoutOrNull(8_000) {
                    val cred = KeystoreCredentials(context).get(peer) ?: return@withTimeoutOrNull
                    val id = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", null)
                        ?: return@withTimeoutOrNull
                    PinnedTransport().open(cred.peer, cred, null).use {
                        if (!it.send(Wire.encode(Frame.of("hello", "device_id" to JsonPrimitive(id), "token" to JsonPrimitive(cred.token))))) return@use
                        val welcome = it.receive()?.let(Wire::decode)?.getOrNull()
                        if (welcome?.t != "welcome") return@use
                        it.send(Wire.encode(DesktopCommands.action(if (movie) "movie.cmd" else "media.cmd", command)))
                        // Send a tagged ping and read until its reply (or end of stream) arrives.
                        it.send(Wire.encode(Frame.of("ping").copy(id = "lock-control")))
                        // Stops at end of stream or at a frame whose id is lock-control;
                        // undecodable frames are skipped.
                        while (true) {
                            val pong = it.receive() ?: break
                            if (Wire.decode(pong).getOrNull()?.id == "lock-control") break
                        }
                    }
                }
            } catch (e: IOException) {
            } finally {
                // Runs however the coroutine exits, so the broadcast is always released.
                pending.finish()
            }
        }
    }
}
