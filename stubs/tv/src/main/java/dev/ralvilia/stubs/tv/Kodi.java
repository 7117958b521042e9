// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// Kodi JSON-RPC 2.0 over HTTP (default port 8080): POST /jsonrpc with one request object.
package dev.ralvilia.stubs.tv;

import com.sun.net.httpserver.*;
import java.io.*;
import java.nio.charset.*;
import java.util.*;

/**
 * Answers Kodi JSON-RPC calls from fixed data and the shared TV state. Unlike Kodi, it knows only
 * the methods listed in call, and every other method gets -32601. It also takes named (object)
 * params only, whereas Kodi also accepts params by position as an array.
 */
final class Kodi implements HttpHandler {
  private static final Set<String> NAV = Set.of("Home", "Back", "Up", "Down", "Left", "Right", "Select", "Info", "ContextMenu", "ShowOSD");
  /**
   * Only this short list of action names is accepted, while Kodi knows many more. Most are just
   * logged with no effect, and only volume, mute, backspace and enter change any state below.
   */
  private static final Set<String> ACTIONS = Set.of(("playpause play pause stop rewind fastforward backspace enter select back up down "
      + "left right info menu contextmenu osd fullscreen skipnext skipprevious stepforward stepback volumeup volumedown mute close noop").split(" "));
  private static final Set<String> ADDON_PROPS = Set.of("name", "version", "summary", "description", "author", "enabled", "installed", "broken");

  /** A JSON-RPC error as Kodi shapes it: {"code":..,"data":..(optional),"message":..}. */
  private static final class RpcError extends RuntimeException {
    final int code;
    final Object data;
    RpcError(int code, String message, Object data) { super(message); this.code = code; this.data = data; }
  }

  private final TvStub tv;

  Kodi(TvStub tv) { this.tv = tv; }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod(), ct = ex.getRequestHeaders().getFirst("Content-Type");
      String text = new String(TvStub.body(ex), StandardCharsets.UTF_8);
      if (path.equals("/") && method.equals("GET")) {
        TvStub.send(ex, 200, "text/html; charset=utf-8", "<html><body>" + TvStub.xml(tv.name) + ": Kodi JSON-RPC at /jsonrpc</body></html>\n");
      } else if (!path.equals("/jsonrpc")) {
        tv.log("kodi 404 " + method + " " + ex.getRequestURI());
        TvStub.send(ex, 404, null, "");
      } else if (!method.equals("POST")) {
        TvStub.send(ex, 405, null, "");
      } else if (ct != null && !ct.toLowerCase().startsWith("application/json")) {
        tv.log("kodi 415 POST /jsonrpc Content-Type " + ct);
        TvStub.send(ex, 415, null, "");
      } else {
        Object reply; // one request object; a batch array gets -32600 (the app never sends one)
        try {
          reply = single(Json.parse(text));
        } catch (IllegalArgumentException e) {
          tv.log("kodi error -32700 Parse error. " + e.getMessage());
          reply = reply(null, "error", error(new RpcError(-32700, "Parse error.", null)));
        }
        TvStub.send(ex, reply == null ? 204 : 200, reply == null ? null : "application/json", reply == null ? "" : Json.write(reply));
      }
    } catch (RuntimeException e) {
      tv.log("kodi 500 " + e);
      TvStub.send(ex, 500, null, "");
    } finally {
      ex.close();
    }
  }

  /** The reply to one request, or null for a notification (no "id"). */
  private Object single(Object req) {
    if (!(req instanceof Map<?, ?> m) || !"2.0".equals(m.get("jsonrpc")) || !(m.get("method") instanceof String method)) {
      tv.log("kodi error -32600 Invalid request. " + Json.write(req));
      return reply(null, "error", error(new RpcError(-32600, "Invalid request.", null)));
    }
    try {
      Object result = call(method, m.get("params"));
      return m.containsKey("id") ? reply(m.get("id"), "result", result) : null;
    } catch (RpcError e) {
      tv.log("kodi error " + e.code + " " + e.getMessage() + " " + method + " " + Json.write(m.get("params")) + (e.data == null ? "" : " " + Json.write(e.data)));
      return m.containsKey("id") ? reply(m.get("id"), "error", error(e)) : null;
    }
  }

  /** Kodi orders keys alphabetically: {"error"|..,"id":..,"jsonrpc":"2.0"} / {"id":..,"jsonrpc":"2.0","result":..}. */
  private static Map<String, Object> reply(Object id, String key, Object value) {
    return key.equals("error") ? map("error", value, "id", id, "jsonrpc", "2.0") : map("id", id, "jsonrpc", "2.0", "result", value);
  }

  private static Map<String, Object> error(RpcError e) {
    return e.data == null ? map("code", (long) e.code, "message", e.getMessage()) : map("code", (long) e.code, "data", e.data, "message", e.getMessage());
  }

  /** Named params of one call; any problem is Kodi's -32602 "Invalid params." with data.stack naming the param. */
  private static final class Params {
    final String method;
    final Map<?, ?> m;

    Params(String method, Object params, String... allowed) {
      this.method = method;
      if (params != null && !(params instanceof Map)) throw invalid("params", "this stand-in takes named (object) params only");
      m = params == null ? Map.of() : (Map<?, ?>) params;
      for (Object k : m.keySet()) if (!List.of(allowed).contains(k)) throw invalid(String.valueOf(k), "unexpected parameter");
    }

    RpcError invalid(String name, String message) {
      return new RpcError(-32602, "Invalid params.", map("method", method, "stack", map("message", message, "name", name)));
    }

    Object get(String k, boolean required) {
      if (required && !m.containsKey(k)) throw invalid(k, "missing required parameter");
      return m.get(k);
    }

    String str(String k, boolean required) {
      if (get(k, required) == null || m.get(k) instanceof String) return (String) m.get(k);
      throw invalid(k, "expected a string");
    }

    List<String> props(String k, Set<String> allowed, boolean required) {
      Object v = get(k, required);
      List<String> out = new ArrayList<>();
      if (v != null && !(v instanceof List)) throw invalid(k, "expected an array of strings");
      for (Object p : v == null ? List.of() : (List<?>) v) {
        if (!(p instanceof String s) || !allowed.contains(s)) throw invalid(k, "unknown property " + Json.write(p));
        out.add(s);
      }
      return out;
    }
  }

  private Object call(String method, Object params) {
    String via = "kodi " + method;
    if (method.startsWith("Input.") && NAV.contains(method.substring(6))) {
      new Params(method, params);
      tv.log("key " + method.substring(6) + " (" + via + ")");
      if (method.equals("Input.Home")) synchronized (tv) { tv.activeApp = null; }
      return "OK";
    }
    switch (method) {
      case "JSONRPC.Ping": new Params(method, params); return "pong";
      case "JSONRPC.Version": new Params(method, params); return map("version", map("major", 13L, "minor", 5L, "patch", 0L));
      case "Input.ExecuteAction": {
        Params p = new Params(method, params, "action");
        String action = p.str("action", true);
        if (!ACTIONS.contains(action)) throw p.invalid("action", "unknown action " + Json.write(action));
        tv.log("key " + action + " (" + via + ")");
        synchronized (tv) {
          switch (action) {
            case "volumeup", "volumedown" -> tv.setVolume(tv.volume + (action.equals("volumeup") ? 1 : -1), via);
            case "mute" -> tv.setMuted(!tv.muted, via);
            case "backspace" -> tv.backspace(via);
            case "enter" -> tv.submit(via);
            default -> { }
          }
        }
        return "OK";
      }
      case "Input.SendText": {
        Params p = new Params(method, params, "text", "done");
        String text = p.str("text", true);
        if (p.get("done", false) != null && !(p.get("done", false) instanceof Boolean)) throw p.invalid("done", "expected a boolean");
        boolean done = !Boolean.FALSE.equals(p.get("done", false)); // Kodi's default is true
        synchronized (tv) {
          tv.typed.setLength(0); // SendText replaces the keyboard's text
          tv.typed.append(text);
          tv.log("text " + TvStub.q(text) + " (" + via + " done=" + done + ")");
          if (done) tv.submit(via);
        }
        return "OK";
      }
      case "Application.SetVolume": {
        Params p = new Params(method, params, "volume");
        Object v = p.get("volume", true);
        synchronized (tv) {
          if (v instanceof Long l && l >= 0 && l <= 100) return (long) tv.setVolume(l.intValue(), via);
          if ("increment".equals(v) || "decrement".equals(v)) return (long) tv.setVolume(tv.volume + ("increment".equals(v) ? 1 : -1), via);
        }
        throw p.invalid("volume", "expected an integer 0..100 or \"increment\"/\"decrement\"");
      }
      case "Application.SetMute": {
        Params p = new Params(method, params, "mute");
        Object v = p.get("mute", true);
        synchronized (tv) {
          if ("toggle".equals(v)) return tv.setMuted(!tv.muted, via);
          if (v instanceof Boolean b) return tv.setMuted(b, via);
        }
        throw p.invalid("mute", "expected a boolean or \"toggle\"");
      }
      case "Application.GetProperties": {
        Params p = new Params(method, params, "properties");
        Map<String, Object> r = new LinkedHashMap<>();
        synchronized (tv) {
          for (String prop : p.props("properties", Set.of("volume", "muted", "name", "version", "language"), true)) {
            r.put(prop, switch (prop) {
              case "volume" -> (long) tv.volume;
              case "muted" -> tv.muted;
              case "name" -> "Kodi";
              // Name, version and language are fixed values here rather than read from a running
              // install as Kodi does.
              case "version" -> map("major", 21L, "minor", 1L, "revision", "stand-in", "tag", "stable");
              default -> "en_GB";
            });
          }
        }
        tv.log("query " + via + " " + r.keySet());
        return r;
      }
      case "System.GetProperties": {
        Params p = new Params(method, params, "properties");
        Map<String, Object> r = new LinkedHashMap<>();
        // Every capability asked for is reported true, whatever the host could actually do.
        for (String prop : p.props("properties", Set.of("canshutdown", "cansuspend", "canhibernate", "canreboot"), true)) r.put(prop, true);
        return r;
      }
      case "System.Shutdown", "System.Suspend", "System.Hibernate", "System.Reboot", "Application.Quit": {
        new Params(method, params);
        tv.log("key " + method + " (" + via + ")");
        // Reboot leaves power on and the rest set standby, but the process keeps running and
        // answering, unlike a Kodi that has quit or shut down.
        tv.setPower(method.equals("System.Reboot"), via);
        return "OK";
      }
      case "Addons.GetAddons": {
        Params p = new Params(method, params, "type", "content", "enabled", "installed", "properties", "limits");
        String type = p.str("type", false), content = p.str("content", false);
        Object enabled = p.get("enabled", false);
        if (enabled != null && !(enabled instanceof Boolean) && !"all".equals(enabled)) throw p.invalid("enabled", "expected a boolean or \"all\"");
        List<String> props = p.props("properties", ADDON_PROPS, false);
        boolean match = (type == null || Set.of("unknown", "xbmc.addon.video", "xbmc.python.pluginsource").contains(type))
            && (content == null || Set.of("unknown", "video").contains(content)) && !Boolean.FALSE.equals(enabled);
        List<Object> list = new ArrayList<>();
        if (match) for (TvStub.App a : tv.kodiAddons()) list.add(addon(a, props));
        tv.log("query " + via + " type=" + type + " -> " + list.size() + " addons");
        // The limits param is accepted but ignored: start is always 0 and end and total equal the
        // full count, where Kodi would page the list.
        long n = list.size();
        return map("addons", list, "limits", map("end", n, "start", 0L, "total", n));
      }
      case "Addons.ExecuteAddon": {
        Params p = new Params(method, params, "addonid", "params", "wait");
        String id = p.str("addonid", true);
        TvStub.App a = tv.kodiAddons().stream().filter(x -> x.kodiId().equals(id)).findFirst()
            .orElseThrow(() -> p.invalid("addonid", "no such addon " + Json.write(id)));
        synchronized (tv) { tv.activeApp = a; }
        Object extra = p.get("params", false);
        // Nothing is started: the addon's params are only logged and wait is ignored.
        tv.log("launch " + a.kodiId() + " " + TvStub.q(a.name()) + " (" + via + (extra == null ? "" : " params=" + Json.write(extra)) + ")");
        return "OK";
      }
      case "GUI.ActivateWindow": {
        Params p = new Params(method, params, "window", "parameters");
        // The window is only logged, and no screen state changes.
        tv.log("gui window " + p.str("window", true) + " (" + via + ")");
        return "OK";
      }
      // Always an empty list, as if nothing were playing.
      case "Player.GetActivePlayers": new Params(method, params); return List.of();
      default: throw new RpcError(-32601, "Method not found.", null);
    }
  }

  private static Map<String, Object> addon(TvStub.App a, List<String> props) {
    // Every addon reports this one type, a fixed author, and enabled, installed and not broken,
    // whatever Kodi would report for it.
    Map<String, Object> r = map("addonid", a.kodiId(), "type", "xbmc.python.pluginsource");
    for (String prop : props) {
      r.put(prop, switch (prop) {
        case "version" -> a.version();
        case "author" -> "Stand-in";
        case "enabled", "installed", "broken" -> !prop.equals("broken");
        default -> a.name();
      });
    }
    return r;
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
    return m;
  }
}
