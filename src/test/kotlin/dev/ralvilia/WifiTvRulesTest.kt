/*
 * Unit tests pin down the network-free rules behind the Wi-Fi TV feature: how
 * TvDiscovery.parseResponse turns SSDP text into a WifiTvDevice or null, how WifiTvClient encodes
 * literals and treats JSON-RPC error replies, the isValidTvHost and isLocalIpv4 host gates, and
 * how TvTouchpadGesture decides between swipes and taps. The client tests send every request
 * through an OkHttp interceptor that builds a fixed response, so no socket is opened. The gesture
 * test reuses one TvTouchpadGesture across its cases, and each case starts with begin.
 */
package dev.ralvilia

import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.TvDiscovery
import dev.ralvilia.tv.TvGestureConfig
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.TvTouchpadGesture
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import dev.ralvilia.tv.isValidTvHost
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Smart TVs jobs rest on: SSDP replies, ECP text, Kodi errors, host and device checks, touchpad. */
class WifiTvRulesTest {
    /**
     * Builds an SSDP message from a start line and the given headers, joined by CRLF and closed by
     * a blank line; status defaults to a 200 search reply, and the NOTIFY tests replace it.
     */
    private fun reply(vararg headers: String, status: String = "HTTP/1.1 200 OK") =
        (listOf(status) + headers).joinToString("\r\n") + "\r\n\r\n"

    /**
     * A reply that carries USN, LOCATION, SERVER and WAKEUP must yield the id, display name, host,
     * port, protocol and wake MAC.
     */
    @Test fun ssdpRepliesGiveRokuAndKodiTvsWithTheirWakeMac() {
        val roku = TvDiscovery.parseResponse(
            reply(
                "ST: roku:ecp", "USN: uuid:roku:ecp:YN00TEST0001", "LOCATION: http://192.168.1.20:8060/",
                "SERVER: Roku/12.0 UPnP/1.0", "WAKEUP: MAC=02:00:00:00:00:01;Timeout=10",
            ),
        )!!
        // Here the id is the whole USN, the name joins a protocol label with the host, and the MAC
        // is the WAKEUP MAC= value up to the semicolon.
        assertEquals(
            listOf("uuid:roku:ecp:YN00TEST0001", "Roku TV (192.168.1.20)", "192.168.1.20", 8060, WifiTvProtocol.ROKU_ECP, "02:00:00:00:00:01"),
            listOf(roku.id, roku.name, roku.host, roku.port, roku.protocol, roku.macAddress),
        )
        // Lower-case headers and bare LF; the device port comes from LOCATION, the protocol from SERVER.
        val kodi = TvDiscovery.parseResponse(
            "HTTP/1.1 200 OK\nst: urn:dial-multiscreen-org:service:dial:1\nusn: uuid:abc::urn:x\n" +
                "location: http://10.1.2.3:8080/\nserver: Linux UPnP/1.0 Kodi/21.1\nwakeup: MAC=zz:00:00:00:00:01\n\n",
        )!!
        // USN "uuid:abc::urn:x" is cut at the double colon to "uuid:abc", and a WAKEUP MAC with
        // the non-hex "zz" leaves macAddress empty instead of failing the whole parse.
        assertEquals(
            listOf("uuid:abc", "Kodi (10.1.2.3)", 8080, WifiTvProtocol.KODI_RPC, ""),
            listOf(kodi.id, kodi.name, kodi.port, kodi.protocol, kodi.macAddress),
        )
    }

    /**
     * A NOTIFY with ssdp:alive counts like a search reply; ssdp:byebye, a non-200 status, a
     * missing LOCATION, a public LOCATION host and an unknown service type each give null.
     */
    @Test fun ssdpNotifyByebyeAndForeignRepliesAreDropped() {
        val location = "LOCATION: http://192.168.1.20:8060/"
        val alive = TvDiscovery.parseResponse(
            reply("NT: roku:ecp", "NTS: ssdp:alive", "USN: uuid:r1", location, status = "NOTIFY * HTTP/1.1"),
        )
        assertEquals("uuid:r1", alive?.id)
        assertNull(TvDiscovery.parseResponse(reply("NT: roku:ecp", "NTS: ssdp:byebye", "USN: uuid:r1", location, status = "NOTIFY * HTTP/1.1")))
        assertNull(TvDiscovery.parseResponse(reply("ST: roku:ecp", location, status = "HTTP/1.1 404 Not Found")))
        assertNull(TvDiscovery.parseResponse(reply("ST: roku:ecp")))
        assertNull(TvDiscovery.parseResponse(reply("ST: roku:ecp", "LOCATION: http://8.8.8.8:8060/")))
        assertNull(TvDiscovery.parseResponse(reply("ST: urn:schemas-sonos-com:zone:1", "SERVER: Sonos", location)))
    }

    /**
     * Each code point becomes one Lit_ entry: a, Z and ~ stay as they are, while space, ampersand
     * and non-ASCII become percent-encoded UTF-8, so é gives two bytes and the surrogate pair
     * gives one four-byte character; the trailing CR and LF produce no entry.
     */
    @Test fun ecpLiteralsKeepUnreservedCharactersAndEncodeTheRestAsUtf8() {
        assertEquals(
            listOf("Lit_a", "Lit_Z", "Lit_~", "Lit_%20", "Lit_%26", "Lit_%C3%A9", "Lit_%F0%9F%98%80"),
            WifiTvClient.percentEncodeRokuLiteral("aZ~ &é\uD83D\uDE00\r\n"),
        )
    }

    /** A client whose Kodi answers every request with [code] and [body]; [calls] counts them. */
    private class CannedKodi(code: Int, body: String) {
        /**
         * The interceptor increments this once per request; the test reads it to prove that a
         * command was refused before any HTTP call.
         */
        var calls = 0
        /**
         * The interceptor answers without calling chain.proceed, so the device host is never
         * dialled.
         */
        val client = WifiTvClient(
            http = OkHttpClient.Builder().addInterceptor { chain ->
                calls++
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("canned")
                    .body(body.toResponseBody("application/json".toMediaType())).build()
            }.build(),
        )
    }

    private val kodi = WifiTvDevice("k", "Kodi", "10.1.2.3", 8080, WifiTvProtocol.KODI_RPC)

    /**
     * A JSON-RPC error object makes sendKey, launchApp and sendText return false and deviceInfo
     * return null, while listApps throws IOException; an HTTP 401 and a JSON array body fail as
     * well.
     */
    @Test fun kodiErrorRepliesFailTheCommand() = runBlocking {
        val error = CannedKodi(200, """{"id":1,"jsonrpc":"2.0","error":{"code":-32602,"message":"Invalid params."}}""")
        assertFalse(error.client.sendKey(kodi, TvKey.HOME))
        assertFalse(error.client.launchApp(kodi, "plugin.video.youtube"))
        assertNull(error.client.deviceInfo(kodi))
        assertThrows(java.io.IOException::class.java) { runBlocking { error.client.listApps(kodi) } }
        assertFalse(CannedKodi(401, "").client.sendText(kodi, "hi"))
        assertFalse(CannedKodi(200, "[]").client.sendKey(kodi, TvKey.BACK))
        // No error and no result still counts as done.
        assertTrue(CannedKodi(200, """{"id":1,"jsonrpc":"2.0"}""").client.sendKey(kodi, TvKey.BACK))
        // Kodi has no input keys: refused without a request.
        val quiet = CannedKodi(200, """{"result":"OK"}""")
        assertFalse(quiet.client.sendKey(kodi, TvKey.HDMI_1))
        assertEquals(0, quiet.calls)
    }

    /**
     * The accepted hosts cover 10/8, both edges of 172.16/12, 192.168/16 and link-local
     * 169.254/16.
     */
    @Test fun hostGatesAcceptPrivateLanAndRefusePublic() {
        listOf("10.77.0.3", "172.16.0.1", "172.31.255.254", "192.168.1.20", "169.254.3.4").forEach {
            assertTrue(it, isValidTvHost(it) && isLocalIpv4(it))
        }
        // The rejected hosts are public addresses, values just past a range edge (172.32,
        // 192.169), a leading zero, only three octets, an octet of 256, a name and the empty
        // string.
        listOf("8.8.8.8", "172.32.0.1", "192.169.1.1", "11.0.0.1", "010.0.0.1", "10.0.0", "10.0.0.256", "tv.example.com", "").forEach {
            assertFalse(it, isValidTvHost(it) || isLocalIpv4(it))
        }
        // Loopback can be stored (development), but the TV commands refuse it.
        listOf("127.0.0.1", "localhost", "::1").forEach { assertTrue(it, isValidTvHost(it) && !isLocalIpv4(it)) }
    }

    /**
     * With the default TvGestureConfig, 35.9 of travel does not swipe but 36 does; a tap needs
     * travel of at most 12 (12.5 fails) and at most 250 ms (251 fails).
     */
    @Test fun touchpadSwipesAtTheThresholdAndTapsOnlyWhenShortAndStill() {
        val gesture = TvTouchpadGesture(TvGestureConfig())
        gesture.begin(0, 0f, 0f)
        assertNull(gesture.update(10, 35.9f, 0f))
        // RIGHT fires at x 36, and later travel is measured from there: x 60 is only 24 further
        // and stays silent, while x 72 is 36 further and fires again.
        assertEquals(TvKey.RIGHT, gesture.update(20, 36f, 0f))
        // Dragging on repeats from where the last swipe fired.
        assertNull(gesture.update(30, 60f, 0f))
        assertEquals(TvKey.RIGHT, gesture.update(40, 72f, 10f))
        assertNull(gesture.end(50))
        gesture.begin(0, 0f, 0f)
        // The larger axis picks the key: dy -40 outweighs dx 20, giving UP, and dy +40 gives DOWN.
        assertEquals(TvKey.UP, gesture.update(10, 20f, -40f))
        gesture.begin(0, 0f, 0f)
        assertEquals(TvKey.DOWN, gesture.update(10, -20f, 40f))
        // Measured from the DOWN point (-20, 40), the move to (-60, 40) is 40 along negative x, so
        // LEFT fires.
        assertEquals(TvKey.LEFT, gesture.update(10, -60f, 40f))

        // With repeating off, only the first swipe of a gesture fires, so x 120 after RIGHT at 40
        // gives nothing.
        val once = TvTouchpadGesture(TvGestureConfig(repeatSwipeWhileDragging = false))
        once.begin(0, 0f, 0f)
        assertEquals(TvKey.RIGHT, once.update(10, 40f, 0f))
        assertNull(once.update(20, 120f, 0f))

        // Begins at (5, 5) at time 1000, moves travel along x halfway through, and ends after
        // durationMs, returning what end reports.
        fun tap(travel: Float, durationMs: Long, cancelled: Boolean = false): TvKey? {
            gesture.begin(1_000, 5f, 5f)
            gesture.update(1_000 + durationMs / 2, 5f + travel, 5f)
            return gesture.end(1_000 + durationMs, cancelled)
        }
        assertEquals(TvKey.SELECT, tap(travel = 12f, durationMs = 250))
        assertNull(tap(travel = 12.5f, durationMs = 100))
        assertNull(tap(travel = 0f, durationMs = 251))
        assertNull(tap(travel = 0f, durationMs = 10, cancelled = true))
        // Without a begun gesture nothing is pressed.
        assertNull(gesture.end(2_000))
    }
}
