package dev.ralvilia.tv

import java.io.IOException
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Speaks two local Wi-Fi TV protocols, both plain HTTP on the LAN:
 *
 *  - **Roku ECP** — `POST <baseUrl>/keypress/<key>`, `/launch/<appId>` and `/search/browse?keyword=…`,
 *    plus `GET /query/apps` and `/query/device-info`.
 *  - **Kodi JSON-RPC** — `POST <baseUrl>/jsonrpc`. Navigation maps to `Input.Select/Back/Up/…`, search
 *    types into Kodi's focused text field, apps are video addons launched via `Addons.ExecuteAddon`, and
 *    `POWER` maps to `System.Shutdown`.
 *
 * [wake] sends a Wake-on-LAN magic packet over UDP through [udpSender].
 */
class WifiTvClient(
  private val http: OkHttpClient = defaultHttpClient(),
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  /** Sends one UDP datagram to an address and port; replaceable for tests. */
  internal val udpSender: (address: String, port: Int, packet: ByteArray) -> Unit = { address, port, packet ->
    DatagramSocket().use { socket ->
      socket.broadcast = true
      // SO_BROADCAST must be enabled, or sending to a broadcast address fails.
      socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(address), port))
    }
  },
  /** The limited broadcast wake packets go to, unless the dev.ralvilia.wakeBroadcast property
   *  points runs and tests at a test network. */
  private val wakeBroadcast: String = System.getProperty(WAKE_BROADCAST_PROPERTY, "255.255.255.255"),
) {
  private val rpcId = AtomicInteger(1)

  /** Press [key]: Roku ECP command or Kodi JSON-RPC action. Keys the protocol can't express return false
   *  without sending anything. */
  suspend fun sendKey(device: WifiTvDevice, key: TvKey): Boolean = when (device.protocol) {
    WifiTvProtocol.ROKU_ECP -> {
      val command = rokuKeyFor(key)
      if (command == null) {
        false
      } else {
        val url = device.baseUrl().toHttpUrl().newBuilder()
          .addPathSegment("keypress")
          .addPathSegment(command)
          .build()
        postEmpty(url.toString())
      }
    }
    // A key with no Kodi mapping returns false without contacting the device.
    WifiTvProtocol.KODI_RPC -> kodiRpcFor(key)?.let { (method, params) ->
      sendKodiRpc(device, method, params) != null
    } ?: false
  }

  /**
   * Type [text] literally. ECP has no generic "insert text" endpoint: `Lit_` is a keyboard-key name
   * (`keypress/Lit_R`), so text is a sequence of per-code-point presses after percent-encoding, stopping at
   * the first failed press. When [submit] is true, finish with ECP's Enter key, or set Kodi's `done` flag
   * on `Input.SendText`.
   *
   * @return false for an empty string — nothing was contacted, nothing verified, so nothing to claim
   */
  suspend fun sendText(device: WifiTvDevice, text: String, submit: Boolean = false): Boolean {
    // Only the empty string is rejected; whitespace such as " " is still typed.
    if (text.isEmpty()) return false
    return when (device.protocol) {
      WifiTvProtocol.ROKU_ECP -> {
        var ok = true
        var offset = 0
        loop@ while (offset < text.length) {
          // codePointAt with charCount keeps a surrogate pair together, so U+1F600 is two chars
          // but one press, Lit_%F0%9F%98%80.
          val cp = text.codePointAt(offset)
          offset += Character.charCount(cp)
          // Carriage returns are dropped; a line feed presses Enter.
          if (cp == '\r'.code) continue
          // "\r\n" produces exactly one Enter, because the '\r' was skipped above.
          val pressed = if (cp == '\n'.code) {
            sendKey(device, TvKey.ENTER)
          } else {
            val url = device.baseUrl().toHttpUrl().newBuilder()
              .addPathSegment("keypress")
              .addEncodedPathSegment("Lit_${percentEncodeCodePoint(cp)}")
              .build()
            postEmpty(url.toString())
          }
          // Presses already sent stay on the TV. A failure mid-string leaves partial text typed
          // and returns false.
          if (!pressed) {
            ok = false
            break@loop
          }
        }
        // Enter is only sent when every press succeeded.
        if (ok && submit) ok = sendKey(device, TvKey.ENTER)
        ok
      }
      WifiTvProtocol.KODI_RPC -> sendKodiRpc(device, "Input.SendText", buildJsonObject {
        put("text", text)
        put("done", submit)
      }) != null
    }
  }

  /** Search the TV. Roku uses ECP's native search endpoint. Kodi has no remote-search JSON-RPC, so the
   *  text is typed into the focused field and submitted. */
  suspend fun search(device: WifiTvDevice, keyword: String): Boolean {
    val cleaned = keyword.trim()
    // Search trims and rejects blank keywords, unlike sendText.
    if (cleaned.isEmpty()) return false
    return when (device.protocol) {
      WifiTvProtocol.ROKU_ECP -> {
        val url = device.baseUrl().toHttpUrl().newBuilder()
          .addPathSegments("search/browse")
          .addQueryParameter("keyword", cleaned)
          .build()
        postEmpty(url.toString())
      }
      // Goes through sendText with submit, so Kodi receives done = true.
      WifiTvProtocol.KODI_RPC -> sendText(device, cleaned, submit = true)
    }
  }

  /** The TV's launchable items: Roku ECP apps or installed Kodi video addons. */
  suspend fun listApps(device: WifiTvDevice): List<TvApp> = when (device.protocol) {
    // Unlike the other calls, listApps lets HTTP, size and parse failures propagate, for both
    // protocols.
    WifiTvProtocol.ROKU_ECP ->
      parseRokuApps(getText(device.baseUrl().toHttpUrl().newBuilder().addPathSegments("query/apps").build().toString()))
    WifiTvProtocol.KODI_RPC -> parseKodiAddons(sendKodiRpcStrict(
      device,
      "Addons.GetAddons",
      buildJsonObject {
        put("type", "xbmc.addon.video")
        put("enabled", true)
        put("properties", JsonArray(listOf(JsonPrimitive("name"))))
      },
    ))
  }

  /** Launch an installed ECP app id or Kodi addon id. Blank IDs are rejected before any request. Kodi
     *  may legitimately return an empty `OK` result, so nonblank IDs are accepted by contract. */
  suspend fun launchApp(device: WifiTvDevice, appId: String): Boolean {
    val cleaned = appId.trim()
    if (cleaned.isEmpty()) return false
    return when (device.protocol) {
      WifiTvProtocol.ROKU_ECP -> {
        val url = device.baseUrl().toHttpUrl().newBuilder()
          .addPathSegment("launch")
          .addPathSegment(cleaned)
          .build()
        postEmpty(url.toString())
      }
      WifiTvProtocol.KODI_RPC -> sendKodiRpc(
        device,
        "Addons.ExecuteAddon",
        buildJsonObject { put("addonid", cleaned) },
      ) != null
    }
  }

  /** Best-effort device details. Roku returns its ECP fields; Kodi supplies its product name, version and
   *  the XBMC Foundation vendor, leaving serial, UDN, and MAC at their defaults. Failures yield null. */
  suspend fun deviceInfo(device: WifiTvDevice): TvDeviceInfo? = try {
    when (device.protocol) {
    WifiTvProtocol.ROKU_ECP ->
      parseRokuDeviceInfo(getText(device.baseUrl().toHttpUrl().newBuilder().addPathSegments("query/device-info").build().toString()))
    // A Kodi result that is not a JSON object yields null rather than an empty info.
    WifiTvProtocol.KODI_RPC -> (sendKodiRpc(
      device,
      "Application.GetProperties",
      buildJsonObject { put("properties", JsonArray(listOf(JsonPrimitive("name"), JsonPrimitive("version")))) },
    ) as? JsonObject)?.let(::parseKodiDeviceInfo)
    }
  } catch (cancellation: CancellationException) {
    // Rethrown before the generic catch so coroutine cancellation propagates instead of becoming a
    // null result.
    throw cancellation
  } catch (_: Exception) {
    null
  }

  // Roku always returns false without a request. The level is clamped, so 150 sends 100 and -5
  // sends 0.
  suspend fun setVolume(device: WifiTvDevice, level: Int): Boolean =
    device.protocol == WifiTvProtocol.KODI_RPC &&
      sendKodiRpc(
        device,
        "Application.SetVolume",
        buildJsonObject { put("volume", level.coerceIn(0, 100)) },
      ) != null

  // Roku always returns false without sending anything.
  suspend fun setMute(device: WifiTvDevice, muted: Boolean): Boolean =
    device.protocol == WifiTvProtocol.KODI_RPC &&
      sendKodiRpc(
        device,
        "Application.SetMute",
        buildJsonObject { put("mute", muted) },
      ) != null

  /**
   * Send the UDP magic packet (`FF×6` then the 6-byte MAC ×16) to [broadcastAddress] port 9, plus
   * the limited broadcast as a fallback. Returns true if the packet was sent to at least one address.
   */
  suspend fun wake(macAddress: String, broadcastAddress: String = wakeBroadcast): Boolean {
    // Invalid input returns false here, because magicPacket would throw through require.
    if (!isValidMacAddress(macAddress)) return false
    val packet = magicPacket(macAddress)
    val addresses = listOf(broadcastAddress.trim(), wakeBroadcast)
      .filter(String::isNotEmpty)
      .distinct()
    // The socket send blocks, so it runs on the IO dispatcher.
    return withContext(ioDispatcher) {
      var sentAny = false
      for (address in addresses) {
        try {
          udpSender(address, 9, packet)
          sentAny = true
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (_: Exception) {}
      }
      sentAny
    }
  }

  private suspend fun postEmpty(url: String): Boolean = try {
    // Any 2xx status counts as success and the body is ignored. An empty byte body is needed
    // because OkHttp's POST requires one.
    execute(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()) { it.isSuccessful }
  } catch (cancellation: CancellationException) {
    throw cancellation
  } catch (_: Exception) {
    false
  }

  private suspend fun getText(url: String): String =
    execute(Request.Builder().url(url).get().build()) { response ->
      if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
      boundedText(response)
    }

  private suspend fun sendKodiRpc(
    device: WifiTvDevice,
    method: String,
    params: JsonObject,
  ): JsonElement? = try {
    sendKodiRpcStrict(device, method, params)
  } catch (cancellation: CancellationException) {
    throw cancellation
  } catch (_: Exception) {
    null
  }

  private suspend fun sendKodiRpcStrict(
    device: WifiTvDevice,
    method: String,
    params: JsonObject,
  ): JsonElement {
    val url = device.baseUrl().toHttpUrl().newBuilder().addPathSegment("jsonrpc").build()
    val payload = buildJsonObject {
      put("jsonrpc", "2.0")
      // getAndIncrement gives each concurrent request on this client a distinct id, starting at 1.
      put("id", rpcId.getAndIncrement())
      put("method", method)
      put("params", params)
    }.toString()
    return execute(
      Request.Builder().url(url).post(payload.toRequestBody(jsonMediaType)).build(),
    ) { response ->
      if (!response.isSuccessful) throw IOException("HTTP ${response.code} from Kodi JSON-RPC")
      // jsonObject throws if the body is valid JSON but not an object, such as an array. That
      // counts as a failure like any other.
      val body = json.parseToJsonElement(boundedText(response)).jsonObject
      // Surface JSON-RPC's application error instead of treating HTTP 200 as success.
      body["error"]?.let { error ->
        if (error !is JsonNull) throw IOException("Kodi JSON-RPC error: $error")
      }
      // A reply without "error" and without "result" still counts as success here, because it
      // yields JsonNull, not null. Callers that test `!= null` therefore only detect transport,
      // HTTP, parse or RPC errors.
      body["result"] ?: JsonNull
    }
  }

  private fun boundedText(response: Response): String {
    val body = response.body ?: throw IOException("Empty TV response")
    // contentLength() is -1 when the length is unknown, so the source is also asked to buffer one
    // byte past the limit. request() returning true means more than 1,048,576 bytes arrived:
    // 1,048,577 bytes are rejected, and exactly 1,048,576 pass.
    if (body.contentLength() > MAX_RESPONSE_BYTES ||
      body.source().request(MAX_RESPONSE_BYTES + 1)
    ) {
      throw IOException("TV response exceeds the size limit")
    }
    return body.string()
  }

  private suspend fun <T> execute(request: Request, handle: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
      val call = http.newCall(request)
      // Cancelling the coroutine cancels the OkHttp call, so an abandoned request does not keep
      // the connection busy until the timeout.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
          if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
          // Closes the response on every path, including when handle throws.
          response.use {
            // Exceptions from handle, such as the HTTP-status and size-limit IOExceptions, reach
            // the caller through resumeWithException rather than escaping on OkHttp's callback
            // thread.
            val result = runCatching { handle(response) }
            // After cancellation OkHttp may still deliver a result, or an onFailure caused by
            // call.cancel(). The isActive check drops that late result instead of resuming a
            // finished continuation.
            if (continuation.isActive) result.fold(continuation::resume, continuation::resumeWithException)
          }
        }
      })
    }

  companion object {
    const val WAKE_BROADCAST_PROPERTY = "dev.ralvilia.wakeBroadcast"
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * 1 MiB = 1,048,576 bytes; larger responses are rejected by boundedText.
     */
    private const val MAX_RESPONSE_BYTES = 1024L * 1024L

    /**
     * Short timeouts make an unreachable device fail within seconds.
     */
    fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(3, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.SECONDS)
      .writeTimeout(5, TimeUnit.SECONDS)
      .build()

    /** Map a [TvKey] to its Roku ECP command.
     *  Text entry is not in this table — it's `keypress/Lit_<cp>` per code point (see [percentEncodeRokuLiteral]). */
    fun rokuKeyFor(key: TvKey): String? = when (key) {
      TvKey.POWER -> "Power"
      TvKey.HOME -> "Home"
      TvKey.BACK -> "Back"
      TvKey.UP -> "Up"
      TvKey.DOWN -> "Down"
      TvKey.LEFT -> "Left"
      TvKey.RIGHT -> "Right"
      TvKey.SELECT -> "Select"
      TvKey.VOLUME_UP -> "VolumeUp"
      TvKey.VOLUME_DOWN -> "VolumeDown"
      TvKey.MUTE -> "VolumeMute"
      TvKey.PLAY_PAUSE -> "Play"
      TvKey.REWIND -> "Rev"
      TvKey.FAST_FORWARD -> "Fwd"
      TvKey.HDMI_1 -> "InputHDMI1"
      TvKey.HDMI_2 -> "InputHDMI2"
      TvKey.HDMI_3 -> "InputHDMI3"
      TvKey.INPUT -> "InputTuner"
      TvKey.BACKSPACE -> "Backspace"
      TvKey.ENTER -> "Enter"
    }

    /** Map a [TvKey] to a Kodi JSON-RPC method and params, or null if Kodi can't express it.
     *  POWER maps to `System.Shutdown`. */
    fun kodiRpcFor(key: TvKey): Pair<String, JsonObject>? = when (key) {
      // On Kodi, POWER only shuts down; it does not toggle.
      TvKey.POWER -> "System.Shutdown" to JsonObject(emptyMap())
      TvKey.HOME -> "Input.Home" to JsonObject(emptyMap())
      TvKey.BACK -> "Input.Back" to JsonObject(emptyMap())
      TvKey.UP -> "Input.Up" to JsonObject(emptyMap())
      TvKey.DOWN -> "Input.Down" to JsonObject(emptyMap())
      TvKey.LEFT -> "Input.Left" to JsonObject(emptyMap())
      TvKey.RIGHT -> "Input.Right" to JsonObject(emptyMap())
      TvKey.SELECT -> "Input.Select" to JsonObject(emptyMap())
      TvKey.VOLUME_UP -> "Application.SetVolume" to buildJsonObject { put("volume", "increment") }
      TvKey.VOLUME_DOWN -> "Application.SetVolume" to buildJsonObject { put("volume", "decrement") }
      TvKey.MUTE -> "Application.SetMute" to buildJsonObject { put("mute", "toggle") }
      // A single playpause action toggles playback.
      TvKey.PLAY_PAUSE -> "Input.ExecuteAction" to buildJsonObject { put("action", "playpause") }
      TvKey.REWIND -> "Input.ExecuteAction" to buildJsonObject { put("action", "rewind") }
      TvKey.FAST_FORWARD -> "Input.ExecuteAction" to buildJsonObject { put("action", "fastforward") }
      // No input-source keys are mapped for Kodi; returning null makes these presses report failure.
      TvKey.HDMI_1, TvKey.HDMI_2, TvKey.HDMI_3, TvKey.INPUT -> null
      TvKey.BACKSPACE -> "Input.ExecuteAction" to buildJsonObject { put("action", "backspace") }
      TvKey.ENTER -> "Input.ExecuteAction" to buildJsonObject { put("action", "enter") }
    }

    /**
     * Turns [text] into ECP `Lit_` keypress tokens, one per code point in order: RFC 3986 unreserved
     * characters stay literal and every other UTF-8 byte becomes `%HH`. Line breaks are skipped.
     */
    fun percentEncodeRokuLiteral(text: String): List<String> {
      val tokens = ArrayList<String>()
      var i = 0
      while (i < text.length) {
        val codePoint = text.codePointAt(i)
        i += Character.charCount(codePoint)
        // Lit_ names an ECP keypress; Enter-driven callers use the named key instead of literal \r/\n.
        if (codePoint == '\n'.code || codePoint == '\r'.code) continue
        tokens += "Lit_${percentEncodeCodePoint(codePoint)}"
      }
      return tokens
    }

    internal fun percentEncodeCodePoint(codePoint: Int): String {
      val text = String(Character.toChars(codePoint))
      if (codePoint.isRfc3986Unreserved()) return text
      return buildString {
        for (byte in text.toByteArray(Charsets.UTF_8)) {
          append('%')
          // and(0xff) turns the signed byte into 0..255, and padStart keeps two digits. For
          // example 'é' becomes bytes -61,-87, which encode to %C3%A9, and '\n' becomes %0A.
          append(byte.toInt().and(0xff).toString(16).uppercase().padStart(2, '0'))
        }
      }
    }

    private fun Int.isRfc3986Unreserved(): Boolean =
      this in 'A'.code..'Z'.code ||
        this in 'a'.code..'z'.code ||
        this in '0'.code..'9'.code ||
        this == '-'.code ||
        this == '_'.code ||
        this == '.'.code ||
        this == '~'.code

    /** Magic packet: 6×0xFF then the 6 MAC bytes repeated 16× (102 bytes total). */
    fun magicPacket(macAddress: String): ByteArray {
      require(isValidMacAddress(macAddress)) { "Invalid MAC address: $macAddress" }
      val mac = macAddress.trim().split(':', '-').map { it.toInt(16).toByte() }
      val out = ByteArray(6 + 16 * 6)
      for (i in out.indices) {
        // (i - 6) % 6 cycles through the MAC bytes. Index 6 takes mac[0], 11 takes mac[5] and 12
        // takes mac[0] again, for 6 + 96 = 102 bytes.
        out[i] = if (i < 6) 0xFF.toByte() else mac[(i - 6) % 6]
      }
      return out
    }

    /** Extract the app list from an ECP `/query/apps` XML payload. Returns `[]` on malformed XML or a
       *  device that simply has no apps; parsed with a plain `DocumentBuilder`. */
    internal fun parseRokuApps(xml: String): List<TvApp> = buildList {
      val document = parseXmlDocument(xml) ?: return@buildList
      val nodes = document.getElementsByTagName("app")
      for (index in 0 until nodes.length) {
        val element = nodes.item(index) as? Element ?: continue
        val id = element.getAttribute("id").trim()
        val name = element.textContent.trim()
        // Apps missing either an id or a name are skipped.
        if (id.isNotEmpty() && name.isNotEmpty()) add(TvApp(id, name))
      }
    }

    internal fun parseRokuDeviceInfo(xml: String): TvDeviceInfo? {
      val root = parseXmlDocument(xml)?.documentElement ?: return null
      if (root.tagName != "device-info") return null
      // Takes the first element with that name anywhere under the root, or "" when none exists.
      fun value(name: String): String = root
        .getElementsByTagName(name)
        .item(0)
        ?.textContent
        .orEmpty()
        .trim()

      // Tried in this order; "Roku" is used only when all four are blank.
      val friendly = value("friendly-device-name")
        .ifBlank { value("user-device-name") }
        .ifBlank { value("friendly-model-name") }
        .ifBlank { value("model-name") }
      val wifiMac = value("wifi-mac")
      val ethernetMac = value("ethernet-mac")
      // The Wi-Fi MAC is preferred. An invalid or missing value in both fields leaves macAddress
      // empty.
      val realMac = when {
        isValidMacAddress(wifiMac) -> wifiMac
        isValidMacAddress(ethernetMac) -> ethernetMac
        else -> null
      }
      return TvDeviceInfo(
        name = friendly.ifBlank { "Roku" },
        modelName = value("model-name"),
        vendorName = value("vendor-name"),
        serialNumber = value("serial-number"),
        udn = value("udn"),
        macAddress = realMac.orEmpty(),
        softwareVersion = value("software-version"),
      )
    }

    private fun parseKodiAddons(result: JsonElement): List<TvApp> {
      val resultObject = result as? JsonObject ?: return emptyList()
      val addons = resultObject["addons"] as? JsonArray ?: return emptyList()
      return addons.mapNotNull { entry ->
        val item = entry as? JsonObject ?: return@mapNotNull null
        val id = ((item["addonid"] as? JsonPrimitive)?.content).orEmpty().trim()
        val name = ((item["name"] as? JsonPrimitive)?.content).orEmpty().trim()
        // Entries without an addonid are dropped, and a blank name falls back to the id.
        id.takeIf(String::isNotEmpty)?.let { TvApp(id = it, name = name.ifBlank { it }) }
      }
    }

    private fun parseKodiDeviceInfo(result: JsonObject): TvDeviceInfo {
      val name = ((result["name"] as? JsonPrimitive)?.content).orEmpty().trim()
      // Only integer parts present are joined, so {major:20, minor:2} gives "20.2", and a missing
      // version object gives "".
      val version = (result["version"] as? JsonObject)
        ?.let { listOfNotNull((it["major"] as? JsonPrimitive)?.intOrNull, (it["minor"] as? JsonPrimitive)?.intOrNull, (it["patch"] as? JsonPrimitive)?.intOrNull) }
        ?.joinToString(".")
        .orEmpty()
      return TvDeviceInfo(
        name = name.ifBlank { "Kodi" },
        modelName = name.ifBlank { "Kodi" },
        vendorName = "XBMC Foundation",
        softwareVersion = version,
      )
    }

    /**
     * The `return null` is a non-local return from parseXmlDocument, so blank input skips parsing.
     * Any parser exception becomes null.
     */
    private fun parseXmlDocument(xml: String): Document? = runCatching {
      if (xml.isBlank()) return null
      val factory = DocumentBuilderFactory.newInstance()
      // Each feature is set separately, so a parser that lacks one still gets the others. With
      // DOCTYPE disallowed, a document containing one fails to parse and yields null.
      runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
      runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
      runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
      factory.isExpandEntityReferences = false
      factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
    }.getOrNull()
  }
}
