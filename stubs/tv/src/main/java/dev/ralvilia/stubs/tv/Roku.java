// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// Roku External Control Protocol over HTTP (default port 8060).
package dev.ralvilia.stubs.tv;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.util.*;

/**
 * Serves ECP keypress, keydown, keyup, launch, search/browse and a few queries against the shared
 * TV state. Other ECP queries such as query/icon or query/media-player get 404 here.
 */
final class Roku implements HttpHandler {
  private static final String XML = "text/xml; charset=\"utf-8\"", HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
  /** ECP key names, matched case-insensitively, logged in their canonical spelling. Lit_<c> is handled apart. */
  private static final Map<String, String> KEYS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  static {
    for (String k : ("Home Rev Fwd Play Select Left Right Down Up Back InstantReplay Info Backspace Search Enter FindRemote "
        + "VolumeDown VolumeMute VolumeUp PowerOff PowerOn Power ChannelUp ChannelDown InputTuner InputHDMI1 InputHDMI2 "
        + "InputHDMI3 InputHDMI4 InputAV1").split(" ")) KEYS.put(k, k);
  }

  private final TvStub tv;

  Roku(TvStub tv) { this.tv = tv; }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      TvStub.body(ex);
      ex.getResponseHeaders().set("Server", "Roku/12.0.0 UPnP/1.0 Roku/12.0.0");
      route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath());
    } catch (IllegalArgumentException e) {
      tv.log("roku 400 " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e.getMessage());
      TvStub.send(ex, 400, null, "");
    } catch (RuntimeException e) {
      tv.log("roku 500 " + ex.getRequestURI() + ": " + e);
      TvStub.send(ex, 500, null, "");
    } finally {
      ex.close();
    }
  }

  private void route(HttpExchange ex, String method, String path) throws IOException {
    String[] seg = path.split("/", -1);
    String first = seg.length > 1 ? seg[1] : "", arg = seg.length == 3 ? seg[2] : "";
    boolean query = first.equals("query") || path.equals("/");
    if (!path.equals("/") && !path.equals("/search/browse") && (arg.isEmpty() || !first.matches("keypress|keydown|keyup|launch|query"))) {
      tv.log("roku 404 " + method + " " + ex.getRequestURI());
      TvStub.send(ex, 404, null, "");
    } else if (!method.equals(query ? "GET" : "POST")) {
      tv.log("roku 405 " + method + " " + path);
      ex.getResponseHeaders().set("Allow", query ? "GET" : "POST");
      TvStub.send(ex, 405, null, "");
    } else if (query) {
      String body = path.equals("/") ? description() : arg.equals("apps") ? appsXml() : arg.equals("device-info") ? deviceInfoXml()
          : arg.equals("active-app") ? HEAD + "<active-app>\n\t" + appXml(tv.activeApp) + "\n</active-app>\n" : null;
      tv.log("roku " + (body == null ? "404 " : "query ") + method + " " + path);
      TvStub.send(ex, body == null ? 404 : 200, body == null ? null : XML, body == null ? "" : body);
    } else {
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      int code = 200;
      if (first.equals("launch")) code = launch(pct(arg), q) ? 200 : 404;
      else if (first.equals("search")) {
        String keyword = q.getOrDefault("keyword", q.get("title"));
        if (keyword == null || keyword.isBlank()) throw new IllegalArgumentException("search/browse needs keyword or title");
        // The search is only logged, and nothing on screen changes.
        tv.log("search " + TvStub.q(keyword) + " (roku search/browse " + q + ")");
      } else key(first, arg);
      TvStub.send(ex, code, null, "");
    }
  }

  private void key(String action, String raw) {
    String name = pct(raw), via = "roku " + action;
    if (name.regionMatches(true, 0, "Lit_", 0, 4)) {
      if (name.length() == 4) throw new IllegalArgumentException("empty Lit_ key");
      synchronized (tv) {
        if (!action.equals("keyup")) tv.typed.append(name.substring(4));
        tv.log("text " + TvStub.q(name.substring(4)) + " (" + via + " " + raw + ") typed=" + TvStub.q(tv.typed.toString()));
      }
      return;
    }
    String key = KEYS.get(name);
    if (key == null) throw new IllegalArgumentException("unknown key " + TvStub.q(name));
    tv.log("key " + key + " (" + via + ")");
    if (action.equals("keyup")) return;
    synchronized (tv) {
      switch (key) {
        case "VolumeUp", "VolumeDown" -> tv.setVolume(tv.volume + (key.equals("VolumeUp") ? 1 : -1), via);
        case "VolumeMute" -> tv.setMuted(!tv.muted, via);
        case "Power", "PowerOn", "PowerOff" -> tv.setPower(key.equals("Power") ? !tv.powerOn : key.equals("PowerOn"), via);
        case "Home" -> tv.activeApp = null;
        case "Backspace" -> tv.backspace(via);
        case "Enter" -> tv.submit(via);
        default -> { }
      }
    }
  }

  private boolean launch(String id, Map<String, String> q) {
    TvStub.App app = tv.apps.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    if (app == null) tv.log("launch " + TvStub.q(id) + " refused: no such app (roku 404)");
    else synchronized (tv) { tv.activeApp = app; }
    // Launch query params are only logged and reach no app.
    if (app != null) tv.log("launch " + app.id() + " " + TvStub.q(app.name()) + " (roku" + (q.isEmpty() ? "" : " " + q) + ")");
    return app != null;
  }

  private static String appXml(TvStub.App a) {
    return a == null ? "<app>Roku</app>" : "<app id=\"" + TvStub.xml(a.id()) + "\" type=\"" + TvStub.xml(a.type())
        + "\" version=\"" + TvStub.xml(a.version()) + "\">" + TvStub.xml(a.name()) + "</app>";
  }

  private String appsXml() {
    StringBuilder b = new StringBuilder(HEAD + "<apps>\n");
    for (TvStub.App a : tv.apps) b.append('\t').append(appXml(a)).append('\n');
    return b.append("</apps>\n").toString();
  }

  private String deviceInfoXml() {
    StringBuilder b = new StringBuilder(HEAD + "<device-info>\n");
    String[] f;
    synchronized (tv) {
      // Software version, build, model number, region and language are fixed strings, and uptime
      // counts from this process's start.
      f = new String[] {"udn", tv.rokuUuid, "serial-number", tv.serial, "device-id", tv.serial, "vendor-name", "Stand-in",
          "model-name", tv.model, "model-number", "ST4K", "model-region", "US", "is-tv", "true", "is-stick", "false",
          "wifi-mac", tv.mac, "ethernet-mac", tv.mac, "network-type", "wifi", "user-device-name", tv.name,
          "friendly-device-name", tv.name, "friendly-model-name", tv.model, "default-device-name", tv.model + " - " + tv.serial,
          "software-version", "12.0.0", "software-build", "4184", "power-mode", tv.powerOn ? "PowerOn" : "DisplayOff",
          "supports-wake-on-wlan", "true", "search-enabled", "true", "language", "en", "country", "US",
          "uptime", Long.toString((System.currentTimeMillis() - tv.startedMs) / 1000)};
    }
    for (int k = 0; k < f.length; k += 2) b.append("\t<").append(f[k]).append('>').append(TvStub.xml(f[k + 1])).append("</").append(f[k]).append(">\n");
    return b.append("</device-info>\n").toString();
  }

  private String description() {
    return HEAD + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<specVersion><major>1</major><minor>0</minor></specVersion>\n"
        + "<device>\n<deviceType>urn:roku-com:device:player:1-0</deviceType>\n<friendlyName>" + TvStub.xml(tv.name)
        + "</friendlyName>\n<manufacturer>Stand-in</manufacturer>\n<modelName>" + TvStub.xml(tv.model) + "</modelName>\n<serialNumber>"
        + TvStub.xml(tv.serial) + "</serialNumber>\n<UDN>uuid:" + tv.rokuUuid + "</UDN>\n</device>\n</root>\n";
  }

  /** Strict percent-decoding of a path segment as UTF-8 ('+' stays '+'). */
  private static String pct(String raw) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int k = 0; k < raw.length(); k++) {
      if (raw.charAt(k) != '%') { b.writeBytes(raw.substring(k, k + 1).getBytes(StandardCharsets.UTF_8)); continue; }
      if (k + 2 >= raw.length() || !raw.substring(k + 1, k + 3).matches("[0-9A-Fa-f]{2}")) throw new IllegalArgumentException("bad escape in " + raw);
      b.write(Integer.parseInt(raw.substring(k + 1, k + 3), 16));
      k += 2;
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
    } catch (CharacterCodingException e) {
      throw new IllegalArgumentException("not UTF-8: " + raw);
    }
  }

  /** Query string, form-decoded ('+' and %20 are spaces, as OkHttp's addQueryParameter encodes them). */
  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    for (String part : raw == null ? new String[0] : raw.split("&")) {
      int eq = part.indexOf('=');
      if (!part.isEmpty()) q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }
}
