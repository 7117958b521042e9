// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// Roku External Control Protocol over HTTP (default port 8060).
package dev.ralvilia.stubs.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class Roku implements HttpHandler {
  private static final String XML = "text/xml; charset=\"utf-8\"";
  /** ECP key names, looked up case-insensitively and logged in their canonical spelling. */
  private static final Map<String, String> KEYS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  static {
    for (String k : ("Home Rev Fwd Play Select Left Right Down Up Back InstantReplay Info Backspace Search Enter "
        + "FindRemote VolumeDown VolumeMute VolumeUp PowerOff PowerOn Power ChannelUp ChannelDown InputTuner "
        + "InputHDMI1 InputHDMI2 InputHDMI3 InputHDMI4 InputAV1").split(" ")) KEYS.put(k, k);
  }

  private final TvStub tv;

  Roku(TvStub tv) { this.tv = tv; }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      TvStub.body(ex);
      ex.getResponseHeaders().set("Server", "Roku/12.0.0 UPnP/1.0 Roku/12.0.0");
      route(ex);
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

  private void route(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    String[] seg = path.split("/", -1);
    String first = seg.length > 1 ? seg[1] : "";
    boolean post = method.equals("POST"), get = method.equals("GET");
    boolean known = path.equals("/") || (seg.length == 3 && first.matches("keypress|keydown|keyup|launch|query") && !seg[2].isEmpty())
        || path.equals("/search/browse");
    if (!known) {
      tv.log("roku 404 " + method + " " + ex.getRequestURI());
      TvStub.send(ex, 404, null, "");
      return;
    }
    if (first.equals("query") || path.equals("/") ? !get : !post) {
      tv.log("roku 405 " + method + " " + path);
      ex.getResponseHeaders().set("Allow", first.equals("query") || path.equals("/") ? "GET" : "POST");
      TvStub.send(ex, 405, null, "");
      return;
    }
    switch (first) {
      case "keypress", "keydown", "keyup" -> key(ex, first, seg[2]);
      case "search" -> search(ex);
      case "launch" -> launch(ex, pct(seg[2]));
      case "" -> TvStub.send(ex, 200, XML, description());
      default -> {
        String body = switch (seg[2]) {
          case "apps" -> appsXml();
          case "device-info" -> deviceInfoXml();
          case "active-app" -> activeAppXml();
          default -> null;
        };
        if (body == null) tv.log("roku 404 GET " + path);
        TvStub.send(ex, body == null ? 404 : 200, body == null ? null : XML, body == null ? "" : body);
      }
    }
  }

  private void key(HttpExchange ex, String action, String raw) throws IOException {
    String name = pct(raw);
    if (name.regionMatches(true, 0, "Lit_", 0, 4)) {
      String ch = name.substring(4);
      if (ch.isEmpty()) throw new IllegalArgumentException("empty Lit_ key");
      synchronized (tv) {
        if (!action.equals("keyup")) tv.typed.append(ch);
        tv.log("text " + quoted(ch) + " (" + action + " " + raw + ") typed=" + quoted(tv.typed.toString()));
      }
      TvStub.send(ex, 200, null, "");
      return;
    }
    String key = KEYS.get(name);
    if (key == null) throw new IllegalArgumentException("unknown key " + quoted(name));
    tv.log("key " + key + " (roku " + action + ")");
    if (!action.equals("keyup")) {
      synchronized (tv) {
        switch (key) {
          case "VolumeUp" -> tv.setVolume(tv.volume + 1, "roku " + key);
          case "VolumeDown" -> tv.setVolume(tv.volume - 1, "roku " + key);
          case "VolumeMute" -> tv.setMuted(!tv.muted, "roku " + key);
          case "Power" -> tv.setPower(!tv.powerOn, "roku " + key);
          case "PowerOn", "PowerOff" -> tv.setPower(key.equals("PowerOn"), "roku " + key);
          case "Home" -> tv.activeApp = null;
          case "Backspace" -> {
            int n = tv.typed.length();
            if (n > 0) tv.typed.setLength(n - Character.charCount(tv.typed.codePointBefore(n)));
            tv.log("text backspace typed=" + quoted(tv.typed.toString()));
          }
          case "Enter" -> {
            tv.log("text submitted " + quoted(tv.typed.toString()) + " (roku Enter)");
            tv.typed.setLength(0);
          }
          default -> { }
        }
      }
    }
    TvStub.send(ex, 200, null, "");
  }

  private void search(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String keyword = q.getOrDefault("keyword", q.get("title"));
    if (keyword == null || keyword.isBlank()) throw new IllegalArgumentException("search/browse needs keyword or title");
    tv.log("search " + quoted(keyword) + " (roku search/browse " + q + ")");
    TvStub.send(ex, 200, null, "");
  }

  private void launch(HttpExchange ex, String id) throws IOException {
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    TvStub.App app = tv.rokuApp(id);
    if (app == null) {
      tv.log("launch " + quoted(id) + " refused: no such app (roku)");
      TvStub.send(ex, 404, null, "");
      return;
    }
    synchronized (tv) { tv.activeApp = app; }
    tv.log("launch " + app.id() + " " + quoted(app.name()) + " (roku" + (q.isEmpty() ? "" : " " + q) + ")");
    TvStub.send(ex, 200, null, "");
  }

  private static String appXml(TvStub.App a) {
    return "<app id=\"" + TvStub.xml(a.id()) + "\" type=\"" + TvStub.xml(a.type()) + "\" version=\"" + TvStub.xml(a.version())
        + "\">" + TvStub.xml(a.name()) + "</app>";
  }

  private String appsXml() {
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
    for (TvStub.App a : tv.apps) b.append('\t').append(appXml(a)).append('\n');
    return b.append("</apps>\n").toString();
  }

  private String activeAppXml() {
    TvStub.App a;
    synchronized (tv) { a = tv.activeApp; }
    return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<active-app>\n\t"
        + (a == null ? "<app>Roku</app>" : appXml(a)) + "\n</active-app>\n";
  }

  private String deviceInfoXml() {
    String[][] f;
    synchronized (tv) {
      f = new String[][] {
          {"udn", tv.rokuUuid}, {"serial-number", tv.serial}, {"device-id", tv.serial}, {"vendor-name", "Stand-in"},
          {"model-name", tv.model}, {"model-number", "ST4K"}, {"model-region", "US"}, {"is-tv", "true"},
          {"is-stick", "false"}, {"supports-ethernet", "true"}, {"wifi-mac", tv.mac}, {"ethernet-mac", tv.mac},
          {"network-type", "wifi"}, {"user-device-name", tv.name}, {"friendly-device-name", tv.name},
          {"friendly-model-name", tv.model}, {"default-device-name", tv.model + " - " + tv.serial},
          {"software-version", "12.0.0"}, {"software-build", "4184"}, {"power-mode", tv.powerOn ? "PowerOn" : "DisplayOff"},
          {"supports-wake-on-wlan", "true"}, {"search-enabled", "true"}, {"language", "en"}, {"country", "US"},
          {"uptime", Long.toString((System.currentTimeMillis() - tv.startedMs) / 1000)}};
    }
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n");
    for (String[] kv : f) b.append('\t').append('<').append(kv[0]).append('>').append(TvStub.xml(kv[1])).append("</").append(kv[0]).append(">\n");
    return b.append("</device-info>\n").toString();
  }

  private String description() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
        + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
        + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n<friendlyName>" + TvStub.xml(tv.name) + "</friendlyName>\n"
        + "<manufacturer>Stand-in</manufacturer>\n<modelName>" + TvStub.xml(tv.model) + "</modelName>\n"
        + "<serialNumber>" + TvStub.xml(tv.serial) + "</serialNumber>\n<UDN>uuid:" + tv.rokuUuid + "</UDN>\n</device>\n</root>\n";
  }

  /** Strict percent-decoding of a path segment as UTF-8 ('+' stays '+'). */
  static String pct(String raw) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int k = 0; k < raw.length(); k++) {
      char c = raw.charAt(k);
      if (c == '%') {
        if (k + 2 >= raw.length() || Character.digit(raw.charAt(k + 1), 16) < 0 || Character.digit(raw.charAt(k + 2), 16) < 0)
          throw new IllegalArgumentException("bad percent escape in " + raw);
        b.write(Integer.parseInt(raw.substring(k + 1, k + 3), 16));
        k += 2;
      } else {
        b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
      }
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
    } catch (CharacterCodingException e) {
      throw new IllegalArgumentException("not UTF-8: " + raw);
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return q;
    for (String part : raw.split("&")) {
      if (part.isEmpty()) continue;
      int eq = part.indexOf('=');
      q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  static String quoted(String s) { return Json.write(s); }
}
