/*
 * Checks the rules under the Computer tab with an in-memory socket, transport and credential
 * store: frame validation in Wire, pairing-card parsing, code-point typing edits, clamped desktop
 * commands, Wake packets and targets, certificate pinning, and Connection's handshake, keepalive,
 * backoff and error handling. The Connection tests run on runTest's virtual clock, so runCurrent
 * delivers queued work and advanceTimeBy moves time without real waiting. MemoryTransport hands
 * Connection a new MemorySocket for each dial and logs the virtual time of every dial, which is
 * how the tests count retries. Text pushed through MemorySocket.reply is what Connection reads
 * next, and what it sends piles up in MemorySocket.sent for the test to read.
 */
package dev.ralvilia

import dev.ralvilia.hid.ButtonAction
import dev.ralvilia.hid.PointerAction
import dev.ralvilia.hid.PointerButton
import dev.ralvilia.net.Connection
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.CredentialStore
import dev.ralvilia.net.Frame
import dev.ralvilia.net.PairingCard
import dev.ralvilia.net.Peer
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.Transport
import dev.ralvilia.net.TypingEdits
import dev.ralvilia.net.Wake
import dev.ralvilia.net.Wire
import dev.ralvilia.net.WireSocket
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The rules the Computer tab's jobs rest on, without the network. Run under Robolectric like the
 * rest, since kotlinx-coroutines looks for Android's main dispatcher as soon as a test starts.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class ComputerRulesTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex; the card test also feeds
     * it upper-cased to show that parsing lowers it.
     */
    private val fingerprint = "ab".repeat(32)
    /**
     * The id has the form PairingCard.peer derives for the same host and port, with the host's
     * dots turned to dashes and the port appended.
     */
    private val peer = Peer("10-77-0-2-8443", "10.77.0.2", 8443, fingerprint)
    /**
     * The tests only check that this token is saved after welcome and sent back on reconnect.
     */
    private val token = "t".repeat(43)

    @Test
    fun wireAcceptsOnlyWellFormedFrames() {
        // A minimal valid frame has version 1, a known type, an id and an object body, and decode
        // maps these onto Frame's four fields.
        val ping = Wire.decode("""{"v":1,"t":"ping","id":"a","d":{}}""").getOrThrow()
        assertEquals(Frame(1, "ping", "a", JsonObject(emptyMap())), ping)
        // Each line breaks one rule and must be refused: version 2, a type outside the known set,
        // an empty id, an 81-character id, a missing d, an unknown top-level key, a text body of
        // MAX_FRAME characters that pushes the frame past the size bound, and input that is not
        // JSON. take(60) keeps the failure message short for the long cases.
        listOf(
            """{"v":2,"t":"ping","d":{}}""",
            """{"v":1,"t":"shell.exec","d":{}}""",
            """{"v":1,"t":"ping","id":"","d":{}}""",
            """{"v":1,"t":"ping","id":"${"x".repeat(81)}","d":{}}""",
            """{"v":1,"t":"ping"}""",
            """{"v":1,"t":"ping","d":{},"extra":1}""",
            """{"v":1,"t":"key.text","d":{"text":"${"a".repeat(Wire.MAX_FRAME)}"}}""",
            "not json",
        ).forEach { assertTrue(it.take(60), Wire.decode(it).isFailure) }
        // The id is left out when absent, and an invalid frame is refused on the way out too.
        assertEquals("""{"v":1,"t":"pong","d":{}}""", Wire.encode(Frame.of("pong")))
        // The same checks run in encode, so a frame with an empty id throws instead of being
        // written out.
        assertThrows(IllegalArgumentException::class.java) { Wire.encode(Frame.of("pong").copy(id = "")) }
    }

    @Test
    fun pairingCardParsesTheHelperCardAndRefusesBadOnes() {
        // relay_origin and relay_key come as a pair; this card carries both, and parse exposes the
        // origin on the peer.
        val relay = "https://relay.example.org"
        val key = "k".repeat(43)
        // The fingerprint goes in upper case, and the assertion below shows that the parsed peer
        // holds it in lower case.
        val card = PairingCard.parse(
            """{"v":1,"host":"10.77.0.2","port":8443,"fingerprint":"${fingerprint.uppercase()}","code":"123456",""" +
                """"relay_origin":"$relay","relay_key":"$key"}""",
        ).getOrThrow()
        val parsed = card.peer()
        assertEquals("10-77-0-2-8443", parsed.id)
        assertEquals(fingerprint, parsed.fingerprint)
        assertEquals(relay, parsed.relay?.origin)
        fun bad(json: String) = assertTrue(json, PairingCard.parse(json).isFailure)
        // Everything but the host, so each card built from it differs from a valid one only in
        // what is appended.
        val base = """"v":1,"port":8443,"fingerprint":"$fingerprint","code":"123456""""
        bad("""{$base,"host":"8.8.8.8"}""")
        bad("""{$base,"host":"127.0.0.1"}""")
        // A relay origin without its key is refused, and so is an unknown "name" key.
        bad("""{$base,"host":"10.77.0.2","relay_origin":"$relay"}""")
        bad("""{$base,"host":"10.77.0.2","name":"extra"}""")
        // A five-digit code, a three-character fingerprint and version 2 are each refused.
        bad("""{"v":1,"host":"10.77.0.2","port":8443,"fingerprint":"$fingerprint","code":"12345"}""")
        bad("""{"v":1,"host":"10.77.0.2","port":8443,"fingerprint":"abc","code":"123456"}""")
        bad("""{"v":2,"host":"10.77.0.2","port":8443,"fingerprint":"$fingerprint","code":"123456"}""")
        // A card that would otherwise parse is refused once 400 spaces of padding follow it.
        bad("""{$base,"host":"10.77.0.2","relay_origin":"$relay","relay_key":"$key"}""" + " ".repeat(400))
    }

    @Test
    fun typingEditsCountCodePointsAndBoundEachEdit() {
        // Both strings share "hi 😀", so the edit deletes one code point, the x, and types "yz".
        val edit = TypingEdits.between("hi 😀x", "hi 😀yz")
        assertEquals(1, edit.remove)
        assertEquals("yz", edit.text)
        // Two emoji take four UTF-16 units but are two code points, and remove counts code points.
        assertEquals(2, TypingEdits.between("a😀😀", "a").remove)
        // Going from empty to "!" removes nothing, and the frame carries the typed text in a
        // key.edit body.
        assertEquals("""{"v":1,"t":"key.edit","d":{"remove":0,"text":"!"}}""", Wire.encode(TypingEdits.between("", "!").frame()))
        // A NUL character, 1025 inserted characters or 1025 removed characters each throw, so no
        // single edit exceeds 1024 characters either way.
        assertThrows(IllegalArgumentException::class.java) { TypingEdits.between("", "a\u0000") }
        assertThrows(IllegalArgumentException::class.java) { TypingEdits.between("", "a".repeat(1025)) }
        assertThrows(IllegalArgumentException::class.java) { TypingEdits.between("a".repeat(1025), "") }
        // Only the edit is bounded, so a long field still takes one more character.
        assertEquals("b", TypingEdits.between("a".repeat(1100), "a".repeat(1100) + "b").text)
    }

    @Test
    fun desktopCommandsClampAndConfirm() {
        // Pointer deltas clamp to the signed 16-bit range: 100000 becomes 32767 and -100000
        // becomes -32768.
        val move = DesktopCommands.pointer(PointerAction.Move(100_000, -100_000))
        assertEquals(JsonPrimitive(32767), move.d["dx"])
        assertEquals(JsonPrimitive(-32768), move.d["dy"])
        // Button and action go out as lower-case names, button first and then action.
        val click = DesktopCommands.pointer(PointerAction.Button(PointerButton.RIGHT, ButtonAction.CLICK))
        assertEquals("""{"button":"right","action":"click"}""", click.d.toString())
        // combo keeps the keys in the given order as a JSON array.
        assertEquals(JsonArray(listOf(JsonPrimitive("ctrl"), JsonPrimitive("c"))), DesktopCommands.combo("ctrl", "c").d["keys"])
        // power returns null until it is confirmed, so an unconfirmed request yields no frame at
        // all; once confirmed, the body carries confirm set to true.
        assertNull(DesktopCommands.power("shutdown", confirmed = false))
        assertEquals(JsonPrimitive(true), DesktopCommands.power("shutdown", confirmed = true)?.d?.get("confirm"))
    }

    @Test
    fun wakeBuildsTheMagicPacketAndItsTargets() {
        // The MAC is colon-separated in mixed case. The packet is 6 bytes of 0xFF followed by the
        // MAC 16 times, 6 + 16 × 6 = 102 bytes, so the last copy fills bytes 96 to 101.
        val packet = Wake.magicPacket("00:1A:2b:3c:4d:5E")
        assertEquals(102, packet.size)
        assertTrue(packet.take(6).all { it == 0xFF.toByte() })
        assertArrayEquals(byteArrayOf(0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e), packet.copyOfRange(96, 102))
        // Colons are the accepted separator here, and dashes are refused.
        assertThrows(IllegalArgumentException::class.java) { Wake.magicPacket("00-1a-2b-3c-4d-5e") }
        assertEquals("192.168.1.255", Wake.broadcast("192.168.1.20", 24))
        assertEquals("10.77.255.255", Wake.broadcast("10.77.0.9", 16))
        assertThrows(IllegalArgumentException::class.java) { Wake.broadcast("8.8.8.8", 24) }

        // Every distinct MAC goes to the subnet and the limited broadcast (the setting the tests
        // point at the test network), on ports 9 and 7.
        val sent = mutableListOf<Pair<String, Int>>()
        // The MAC is listed twice but goes out once per target. The lambda records each address
        // and port instead of sending.
        Wake.send(listOf("00:1a:2b:3c:4d:5e", "00:1a:2b:3c:4d:5e"), "192.168.1.255") { address, port, _ -> sent += address to port }
        // Read with the same key and the same default, so the expected list holds whatever address
        // the run configures.
        val limited = System.getProperty("dev.ralvilia.wakeBroadcast", "255.255.255.255")
        assertEquals(listOf("192.168.1.255" to 9, "192.168.1.255" to 7, limited to 9, limited to 7), sent)
        // One delivered packet is enough; none at all rethrows the failure.
        var calls = 0
        // The first send throws and the later ones succeed, so the call returns normally; when
        // every send fails, the IOException escapes.
        Wake.send(listOf("00:1a:2b:3c:4d:5e"), null) { _, _, _ -> if (calls++ == 0) throw IOException("unreachable") }
        assertThrows(IOException::class.java) {
            Wake.send(listOf("00:1a:2b:3c:4d:5e"), null) { _, _, _ -> throw IOException("unreachable") }
        }
    }

    @Test
    fun fingerprintTrustAcceptsOnlyThePinnedCertificate() {
        // Both certificates share the same common name and differ only in their encoded bytes, so
        // the pin is on content, not on the name.
        val pinned = HeldCertificate.Builder().commonName("helper").build().certificate
        val other = HeldCertificate.Builder().commonName("helper").build().certificate
        // The pin is the SHA-256 digest of the DER-encoded certificate.
        val trust = FingerprintTrust(MessageDigest.getInstance("SHA-256").digest(pinned.encoded))
        trust.checkServerTrusted(arrayOf(pinned), "RSA")
        assertThrows(CertificateException::class.java) { trust.checkServerTrusted(arrayOf(other), "RSA") }
        // The pinned certificate appearing later in the chain is not enough when the first
        // certificate is another one.
        assertThrows(CertificateException::class.java) { trust.checkServerTrusted(arrayOf(other, pinned), "RSA") }
        // Client checks throw even for the pinned certificate.
        assertThrows(CertificateException::class.java) { trust.checkClientTrusted(arrayOf(pinned), "RSA") }
    }

    @Test
    fun handshakePairsWithTheCodeAndKeepsTheToken() = runTest {
        // backgroundScope is cancelled when runTest ends, so Connection's loops don't keep the
        // test from finishing.
        val transport = MemoryTransport()
        val credentials = MemoryCredentials()
        val connection = Connection(backgroundScope, "device", "phone", transport, credentials)
        // pair dials at once, and runCurrent lets the dial and the hello go out before the socket
        // is read.
        connection.pair(peer, "123456")
        runCurrent()
        val socket = transport.sockets.single()
        assertEquals(
            """{"v":1,"t":"hello","d":{"device_id":"device","device_name":"phone","code":"123456"}}""",
            socket.sent.tryReceive().getOrThrow(),
        )
        // welcome moves the state to Online with the server name and capabilities, and its token
        // is saved under the peer id.
        socket.reply("""{"v":1,"t":"welcome","d":{"server_name":"Desk","os":"Linux","capabilities":["media"],"macs":[],"token":"$token"}}""")
        runCurrent()
        val online = connection.state.value as ConnectionState.Online
        assertEquals("Desk", online.computer.name)
        assertEquals(setOf("media"), online.computer.capabilities)
        assertEquals(SavedAuth(peer, token), credentials.get(peer.id))
        // A ping from the helper is answered at once; a reconnect proves itself with the token.
        socket.reply("""{"v":1,"t":"ping","d":{}}""")
        runCurrent()
        assertEquals("""{"v":1,"t":"pong","d":{}}""", socket.sent.tryReceive().getOrThrow())
        // reconnect dials a new socket, and the hello on that socket carries the saved token.
        connection.reconnect(SavedAuth(peer, token))
        runCurrent()
        assertTrue(transport.sockets.last().sent.tryReceive().getOrThrow().contains(""""token":"$token""""))

        // A refused code ends the attempt without a retry.
        val refused = MemoryTransport()
        val second = Connection(backgroundScope, "device", "phone", refused, MemoryCredentials())
        second.pair(peer, "654321")
        runCurrent()
        refused.sockets.single().reply("""{"v":1,"t":"error","d":{"code":"bad_code"}}""")
        // Two minutes of virtual time pass after bad_code, more than the whole backoff schedule in
        // reconnectBacksOffThenGivesUp, yet no second socket opens.
        advanceTimeBy(120_000)
        assertEquals(ConnectionState.Problem("bad_code"), second.state.value)
        assertEquals(1, refused.sockets.size)
    }

    @Test
    fun silentHelperIsDroppedAfterFortySecondsAndRedialled() = runTest {
        val transport = MemoryTransport()
        val connection = Connection(backgroundScope, "device", "phone", transport, MemoryCredentials())
        connection.reconnect(SavedAuth(peer, token))
        runCurrent()
        val socket = transport.sockets.single()
        socket.reply("""{"v":1,"t":"welcome","d":{"server_name":"Desk"}}""")
        runCurrent()
        assertTrue(connection.state.value is ConnectionState.Online)
        // Keepalives go out every 15 s; with nothing coming back the session ends at 40 s.
        advanceTimeBy(30_001)
        assertEquals(listOf("hello", "ping", "ping"), socket.sentTypes())
        // At 40_001 ms the silent session has ended and the state is back to Connecting.
        advanceTimeBy(10_000)
        assertTrue(connection.state.value is ConnectionState.Connecting)
        // A second dial follows within the next second.
        advanceTimeBy(1_000)
        assertEquals(2, transport.sockets.size)
    }

    @Test
    fun reconnectBacksOffThenGivesUp() = runTest {
        val transport = MemoryTransport(failing = true)
        val connection = Connection(backgroundScope, "device", "phone", transport, MemoryCredentials())
        connection.reconnect(SavedAuth(peer, token))
        // Every open throws, so the recorded times are the attempts themselves.
        advanceTimeBy(200_000)
        // 1, 2, 4, 8, 16 and 32 s between the seven attempts, then the retry budget is spent.
        assertEquals(listOf(0L, 1_000L, 3_000L, 7_000L, 15_000L, 31_000L, 63_000L), transport.openedAt)
        assertEquals(ConnectionState.Problem("disconnected"), connection.state.value)
    }

    @Test
    fun revokedTokenMidSessionRemovesTheCredentials() = runTest {
        val transport = MemoryTransport()
        val credentials = MemoryCredentials().apply { save(SavedAuth(peer, token)) }
        val connection = Connection(backgroundScope, "device", "phone", transport, credentials)
        connection.reconnect(SavedAuth(peer, token))
        runCurrent()
        transport.sockets.single().reply("""{"v":1,"t":"welcome","d":{}}""")
        // bad_token after welcome ends the session as a Problem and deletes the saved auth, and no
        // redial follows within 60 s.
        transport.sockets.single().reply("""{"v":1,"t":"error","d":{"code":"bad_token"}}""")
        advanceTimeBy(60_000)
        assertEquals(ConnectionState.Problem("bad_token"), connection.state.value)
        assertNull(credentials.get(peer.id))
        assertEquals(1, transport.sockets.size)
    }

    /** Text frames in memory: what the app sent, and what the test answers. */
    private class MemorySocket : WireSocket {
        /**
         * The channel is unlimited, so send never has to suspend and sentTypes can drain it
         * without blocking.
         */
        val sent = Channel<String>(Channel.UNLIMITED)
        private val inbound = Channel<String>(Channel.UNLIMITED)

        fun reply(text: String) {
            // trySend on an unlimited channel succeeds unless the channel has been closed.
            inbound.trySend(text)
        }

        fun sentTypes(): List<String> = buildList {
            // This drains everything sent so far, so a later call sees only frames sent after this
            // one.
            while (true) add(Wire.decode(sent.tryReceive().getOrNull() ?: break).getOrThrow().t)
        }

        /**
         * Buffered replies are still delivered after close; once they run out, receive returns
         * null.
         */
        override suspend fun receive(): String? = inbound.receiveCatching().getOrNull()

        override fun send(text: String): Boolean = sent.trySend(text).isSuccess

        override fun close() {
            // Only inbound is closed, so frames already sent stay readable by the test.
            inbound.close()
        }
    }

    private class MemoryTransport(private val failing: Boolean = false) : Transport {
        val sockets = mutableListOf<MemorySocket>()
        /**
         * Holds the virtual time in milliseconds of every open, including the failed ones.
         */
        val openedAt = mutableListOf<Long>()

        override suspend fun open(peer: Peer): WireSocket {
            // The !! ties open to a coroutine running under runTest's TestCoroutineScheduler;
            // called anywhere else, it throws.
            openedAt += currentCoroutineContext()[TestCoroutineScheduler]!!.currentTime
            if (failing) throw IOException("no route")
            // Each successful open gets a new socket, so sockets.size counts the dials that
            // connected.
            return MemorySocket().also { sockets += it }
        }
    }

    private class MemoryCredentials : CredentialStore {
        /**
         * Keyed by peer id, so saving again for the same peer replaces the earlier auth.
         */
        private val saved = mutableMapOf<String, SavedAuth>()

        override fun get(id: String): SavedAuth? = saved[id]

        override fun save(auth: SavedAuth) {
            saved[auth.peer.id] = auth
        }

        override fun remove(id: String) {
            saved -= id
        }
    }
}
