// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// Kodi JSON-RPC 2.0 over HTTP (default port 8080): POST /jsonrpc, or GET /jsonrpc?request=<json>.
package dev.ralvilia.stubs.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Kodi implements HttpHandler {
  private static final Set<String> NAV = Set.of("Home", "Back", "Up", "Down", "Left", "Right", "Select", "Info", "ContextMenu", "ShowOSD", "ShowCodec");
  private static final Set<String> ACTIONS = Set.of("playpause", "play", "pause", "stop", "rewind", "fastforward", "backspace",
      "enter", "select", "back", "up", "down", "left", "right", "info", "menu", "contextmenu", "osd", "fullscreen", "skipnext",
      "skipprevious", "stepforward", "stepback", "bigstepforward", "bigstepback", "volumeup", "volumedown", "mute", "close", "noop");
  private static final Set<String> ADDON_PROPS = Set.of("name", "version", "summary", "description", "path", "author",
      "thumbnail", "disclaimer", "fanart", "dependencies", "broken", "extrainfo", "rating", "enabled", "installed", "deprecated");

  /** A JSON-RPC error, shaped as Kodi shapes it: {"code":..,"message":..[,"data":..]}. */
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
      String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
      byte[] in = TvStub.body(ex);
      if (path.equals("/") && method.equals("GET")) {
        TvStub.send(ex, 200, "text/html; charset=utf-8", "<html><body>" + TvStub.xml(tv.name) + " (Kodi JSON-RPC at /jsonrpc)</body></html>\n");
        return;
      }
      if (!path.equals("/jsonrpc")) {
        tv.log("kodi 404 " + method + " " + ex.getRequestURI());
        TvStub.send(ex, 404, null, "");
        return;
      }
      String text;
      if (method.equals("POST")) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && !ct.toLowerCase().startsWith("application/json")) {
          tv.log("kodi 415 POST /jsonrpc Content-Type " + ct);
          TvStub.send(ex, 415, null, "");
          return;
        }
        text = new String(in, StandardCharsets.UTF_8);
      } else if (method.equals("GET") && ex.getRequestURI().getRawQuery() != null
          && ex.getRequestURI().getRawQuery().startsWith("request=")) {
        text = URLDecoder.decode(ex.getRequestURI().getRawQuery().substring(8), StandardCharsets.UTF_8);
      } else {
        TvStub.send(ex, 405, null, "");
        return;
      }
      String reply = handleText(text);
      if (reply == null) TvStub.send(ex, 204, null, "");
      else TvStub.send(ex, 200, "application/json", reply);
    } catch (RuntimeException e) {
      tv.log("kodi 500 " + e);
      TvStub.send(ex, 500, null, "");
    } finally {
      ex.close();
    }
  }

  /** Answers one request or a batch; null when nothing is to be sent (notifications only). */
  String handleText(String text) {
    Object req;
    try {
      req = Json.parse(text);
    } catch (IllegalArgumentException e) {
      tv.log("kodi error -32700 parse error: " + e.getMessage());
      return Json.write(errorReply(null, new RpcError(-32700, "Parse error.", null)));
    }
    if (!(req instanceof List<?> batch)) {
      Map<String, Object> r = single(req);
      return r == null ? null : Json.write(r);
    }
    if (batch.isEmpty()) return Json.write(errorReply(null, new RpcError(-32600, "Invalid request.", null)));
    List<Object> out = new ArrayList<>();
    for (Object one : batch) { Map<String, Object> r = single(one); if (r != null) out.add(r); }
    return out.isEmpty() ? null : Json.write(out);
  }

  private Map<String, Object> single(Object req) {
    if (!(req instanceof Map<?, ?> m) || !"2.0".equals(m.get("jsonrpc")) || !(m.get("method") instanceof String method)) {
      tv.log("kodi error -32600 invalid request: " + Json.write(req));
      return errorReply(null, new RpcError(-32600, "Invalid request.", null));
    }
    Object id = m.get("id");
    try {
      Object result = call(method, m.get("params"));
      if (!m.containsKey("id")) return null;
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("id", id);
      r.put("jsonrpc", "2.0");
      r.put("result", result);
      return r;
    } catch (RpcError e) {
      tv.log("kodi error " + e.code + " " + e.getMessage() + " " + method + " " + Json.write(m.get("params"))
          + (e.data == null ? "" : " " + Json.write(e.data)));
      return m.containsKey("id") ? errorReply(id, e) : null;
    }
  }

  private static Map<String, Object> errorReply(Object id, RpcError e) {
    Map<String, Object> err = new LinkedHashMap<>();
    err.put("code", e.code);
    if (e.data != null) err.put("data", e.data);
    err.put("message", e.getMessage());
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("error", err);
    r.put("id", id);
    r.put("jsonrpc", "2.0");
    return r;
  }

  /** Named params of one call; any problem becomes Kodi's -32602 "Invalid params." with data.stack naming the param. */
  private static final class Params {
    final String method;
    final Map<?, ?> m;

    Params(String method, Object params, String... allowed) {
      this.method = method;
      if (params != null && !(params instanceof Map)) throw invalid("params", "this stand-in only takes named (object) params");
      m = params == null ? Map.of() : (Map<?, ?>) params;
      for (Object k : m.keySet()) if (!List.of(allowed).contains(k)) throw invalid(String.valueOf(k), "unexpected parameter");
    }

    RpcError invalid(String name, String message) {
      Map<String, Object> stack = new LinkedHashMap<>();
      stack.put("message", message);
      stack.put("name", name);
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("method", method);
      data.put("stack", stack);
      return new RpcError(-32602, "Invalid params.", data);
    }

    Object get(String k, boolean required) {
      if (required && !m.containsKey(k)) throw invalid(k, "missing required parameter");
      return m.get(k);
    }

    String str(String k, boolean required) {
      Object v = get(k, required);
      if (v != null && !(v instanceof String)) throw invalid(k, "expected a string");
      return (String) v;
    }

    List<String> props(String k, Set<String> allowed, boolean required) {
      Object v = get(k, required);
      if (v == null) return List.of();
      if (!(v instanceof List<?> l)) throw invalid(k, "expected an array of strings");
      List<String> out = new ArrayList<>();
      for (Object p : l) {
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
      case "JSONRPC.Version": {
        new Params(method, params);
        return Map.of("version", ordered("major", 13L, "minor", 5L, "patch", 0L));
      }
      case "Input.ExecuteAction": {
        Params p = new Params(method, params, "action");
        String action = p.str("action", true);
        if (!ACTIONS.contains(action)) throw p.invalid("action", "unknown action " + Json.write(action));
        tv.log("key " + action + " (" + via + ")");
        synchronized (tv) {
          switch (action) {
            case "volumeup" -> tv.setVolume(tv.volume + 1, via);
            case "volumedown" -> tv.setVolume(tv.volume - 1, via);
            case "mute" -> tv.setMuted(!tv.muted, via);
            case "backspace" -> { int n = tv.typed.length(); if (n > 0) tv.typed.setLength(n - Character.charCount(tv.typed.codePointBefore(n))); }
            case "enter" -> { tv.log("text submitted " + Roku.quoted(tv.typed.toString()) + " (" + via + " enter)"); tv.typed.setLength(0); }
            default -> { }
          }
        }
        return "OK";
      }
      case "Input.SendText": {
        Params p = new Params(method, params, "text", "done");
        String text = p.str("text", true);
        Object done = p.get("done", false);
        if (done != null && !(done instanceof Boolean)) throw p.invalid("done", "expected a boolean");
        boolean submit = done == null || (Boolean) done;
        synchronized (tv) {
          tv.typed.setLength(0);
          tv.typed.append(text);
          tv.log("text " + Roku.quoted(text) + " (" + via + " done=" + submit + ")");
          if (submit) { tv.log("text submitted " + Roku.quoted(text) + " (" + via + ")"); tv.typed.setLength(0); }
        }
        return "OK";
      }
      case "Application.SetVolume": {
        Params p = new Params(method, params, "volume");
        Object v = p.get("volume", true);
        synchronized (tv) {
          if ("increment".equals(v)) return (long) tv.setVolume(tv.volume + 1, via);
          if ("decrement".equals(v)) return (long) tv.setVolume(tv.volume - 1, via);
          if (v instanceof Long l && l >= 0 && l <= 100) return (long) tv.setVolume(l.intValue(), via);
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
          for (String prop : p.props("properties", Set.of("volume", "muted", "name", "version", "language", "sorttokens"), true)) {
            r.put(prop, switch (prop) {
              case "volume" -> (long) tv.volume;
              case "muted" -> tv.muted;
              case "name" -> "Kodi";
              case "version" -> ordered("major", 21L, "minor", 1L, "revision", "stand-in", "tag", "stable");
              case "language" -> "en_GB";
              default -> List.of();
            });
          }
        }
        tv.log("query " + via + " " + r.keySet());
        return r;
      }
      case "Application.Quit": new Params(method, params); tv.log("app quit (" + via + ")"); return "OK";
      case "System.GetProperties": {
        Params p = new Params(method, params, "properties");
        Map<String, Object> r = new LinkedHashMap<>();
        for (String prop : p.props("properties", Set.of("canshutdown", "cansuspend", "canhibernate", "canreboot"), true)) r.put(prop, true);
        return r;
      }
      case "System.Shutdown", "System.Suspend", "System.Hibernate", "System.Reboot": {
        new Params(method, params);
        tv.log("key " + method.substring(7).toLowerCase() + " (" + via + ")");
        tv.setPower(method.equals("System.Reboot"), via);
        return "OK";
      }
      case "Addons.GetAddons": {
        Params p = new Params(method, params, "type", "content", "enabled", "installed", "properties", "limits");
        String type = p.str("type", false), content = p.str("content", false);
        Object enabled = p.get("enabled", false);
        if (enabled != null && !(enabled instanceof Boolean) && !"all".equals(enabled)) throw p.invalid("enabled", "expected a boolean or \"all\"");
        List<String> props = p.props("properties", ADDON_PROPS, false);
        boolean match = (type == null || type.equals("unknown") || type.equals("xbmc.addon.video") || type.equals("xbmc.python.pluginsource"))
            && (content == null || content.equals("unknown") || content.equals("video")) && !Boolean.FALSE.equals(enabled);
        List<Object> list = new ArrayList<>();
        if (match) for (TvStub.App a : tv.kodiAddons()) list.add(addon(a, props));
        int total = list.size(), start = 0, end = total;
        if (p.get("limits", false) instanceof Map<?, ?> lim) {
          if (lim.get("start") instanceof Long s) start = (int) Math.min(Math.max(0, s), total);
          if (lim.get("end") instanceof Long e && e >= 0) end = (int) Math.min(e, total);
          end = Math.max(start, end);
        }
        tv.log("query " + via + " type=" + type + " -> " + total + " addons");
        return ordered("addons", new ArrayList<>(list.subList(start, end)), "limits", ordered("end", (long) end, "start", (long) start, "total", (long) total));
      }
      case "Addons.GetAddonDetails": {
        Params p = new Params(method, params, "addonid", "properties");
        TvStub.App a = addonById(p);
        return Map.of("addon", addon(a, p.props("properties", ADDON_PROPS, false)));
      }
      case "Addons.ExecuteAddon": {
        Params p = new Params(method, params, "addonid", "params", "wait");
        TvStub.App a = addonById(p);
        synchronized (tv) { tv.activeApp = a; }
        tv.log("launch " + a.kodiId() + " " + Roku.quoted(a.name()) + " (" + via
            + (p.get("params", false) == null ? "" : " params=" + Json.write(p.get("params", false))) + ")");
        return "OK";
      }
      case "GUI.ActivateWindow": {
        Params p = new Params(method, params, "window", "parameters");
        tv.log("gui window " + p.str("window", true) + " (" + via + ")");
        return "OK";
      }
      case "GUI.ShowNotification": {
        Params p = new Params(method, params, "title", "message", "image", "displaytime");
        tv.log("gui notification " + Roku.quoted(p.str("title", true)) + ": " + Roku.quoted(p.str("message", true)));
        return "OK";
      }
      case "Player.GetActivePlayers": new Params(method, params); return List.of();
      case "Settings.GetSettingValue": {
        Params p = new Params(method, params, "setting");
        if (!"services.devicename".equals(p.str("setting", true))) throw p.invalid("setting", "unknown setting in this stand-in");
        return Map.of("value", tv.name);
      }
      default: throw new RpcError(-32601, "Method not found.", null);
    }
  }

  private TvStub.App addonById(Params p) {
    String id = p.str("addonid", true);
    return tv.kodiAddons().stream().filter(a -> a.kodiId().equals(id)).findFirst()
        .orElseThrow(() -> p.invalid("addonid", "no such addon " + Json.write(id)));
  }

  private static Map<String, Object> addon(TvStub.App a, List<String> props) {
    Map<String, Object> r = ordered("addonid", a.kodiId(), "type", "xbmc.python.pluginsource");
    for (String prop : props) {
      r.put(prop, switch (prop) {
        case "name", "summary", "description" -> a.name();
        case "version" -> a.version();
        case "author" -> "Stand-in";
        case "path" -> "/storage/.kodi/addons/" + a.kodiId() + "/";
        case "enabled", "installed" -> true;
        case "broken", "deprecated" -> false;
        case "rating" -> -1L;
        case "dependencies", "extrainfo" -> List.of();
        default -> "";
      });
    }
    return r;
  }

  private static Map<String, Object> ordered(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
    return m;
  }
}
