// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// One process: Roku ECP on HTTP 8060, Kodi JSON-RPC on HTTP 8080, SSDP on UDP 1900, Wake-on-LAN on UDP 9 and 7.
package dev.ralvilia.stubs.tv;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;

public final class TvStub {
  /** One launchable entry of DATA/apps.json. Roku lists all; Kodi lists type "appl" as addon kodiId (or id). */
  record App(String id, String name, String type, String version, String kodiId) {}

  final String name, model, serial, mac, bindIp;
  final String rokuUuid, kodiUuid;
  final int rokuPort, kodiPort, ssdpPort;
  final int[] wolPorts;
  final Path dataDir, logFile;
  final List<App> apps;
  final long startedMs = System.currentTimeMillis();

  // Shared TV state; both protocols drive the same screen.
  int volume = 30;
  boolean muted = false;
  boolean powerOn = true;
  App activeApp = null;
  final StringBuilder typed = new StringBuilder();

  TvStub(Map<String, String> o) throws IOException {
    bindIp = o.getOrDefault("bind", "127.0.0.1");
    dataDir = Path.of(Optional.ofNullable(o.get("data")).orElseThrow(() -> new IllegalArgumentException("--data DIR is required")));
    name = o.getOrDefault("name", "Living Room TV");
    model = o.getOrDefault("model", "Stand-in 4K TV");
    mac = o.getOrDefault("mac", "02:00:0a:4d:00:03").toLowerCase();
    if (!mac.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) throw new IllegalArgumentException("--mac must look like 02:00:0a:4d:00:03");
    serial = o.getOrDefault("serial", "ST" + mac.replace(":", "").toUpperCase());
    rokuPort = Integer.parseInt(o.getOrDefault("roku-port", "8060"));
    kodiPort = Integer.parseInt(o.getOrDefault("kodi-port", "8080"));
    ssdpPort = Integer.parseInt(o.getOrDefault("ssdp-port", "1900"));
    wolPorts = Arrays.stream(o.getOrDefault("wol-ports", "9,7").split(",")).mapToInt(Integer::parseInt).toArray();
    rokuUuid = UUID.nameUUIDFromBytes(("roku:" + serial).getBytes(StandardCharsets.UTF_8)).toString();
    kodiUuid = UUID.nameUUIDFromBytes(("kodi:" + serial).getBytes(StandardCharsets.UTF_8)).toString();
    Files.createDirectories(dataDir);
    logFile = dataDir.resolve("tv.log");
    Path appsFile = dataDir.resolve("apps.json");
    if (!Files.exists(appsFile)) {
      try (InputStream in = TvStub.class.getResourceAsStream("/apps.json")) { Files.copy(in, appsFile); }
    }
    apps = loadApps(appsFile);
  }

  private static List<App> loadApps(Path file) throws IOException {
    Object root = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
    if (!(root instanceof List<?> list)) throw new IllegalArgumentException(file + ": expected a JSON array of apps");
    List<App> out = new ArrayList<>();
    for (Object e : list) {
      if (!(e instanceof Map<?, ?> m) || !(m.get("id") instanceof String id) || !(m.get("name") instanceof String nm)
          || id.isBlank() || nm.isBlank()) throw new IllegalArgumentException(file + ": every app needs string id and name: " + e);
      out.add(new App(id.trim(), nm.trim(), str(m.get("type"), "appl"), str(m.get("version"), "1.0.0"), str(m.get("kodiId"), id.trim())));
    }
    return List.copyOf(out);
  }

  private static String str(Object v, String dflt) { return v instanceof String s && !s.isBlank() ? s.trim() : dflt; }

  List<App> kodiAddons() { return apps.stream().filter(a -> a.type().equals("appl")).toList(); }

  private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  synchronized void log(String msg) {
    String line = LocalDateTime.now().format(TS) + " " + msg;
    System.out.println(line);
    try { Files.writeString(logFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
    catch (IOException e) { System.err.println("cannot write " + logFile + ": " + e); }
  }

  synchronized int setVolume(int level, String via) {
    int v = Math.max(0, Math.min(100, level));
    if (v != volume) log("volume " + volume + " -> " + v + " (" + via + ")");
    volume = v;
    return v;
  }

  synchronized boolean setMuted(boolean m, String via) {
    if (m != muted) log("mute " + (m ? "on" : "off") + " (" + via + ")");
    muted = m;
    return m;
  }

  synchronized void setPower(boolean on, String via) {
    if (on != powerOn) log("power " + (on ? "on" : "standby") + " (" + via + ")");
    powerOn = on;
  }

  synchronized void backspace(String via) {
    int n = typed.length();
    if (n > 0) typed.setLength(n - Character.charCount(typed.codePointBefore(n)));
    log("text backspace (" + via + ") typed=" + q(typed.toString()));
  }

  synchronized void submit(String via) {
    log("text submitted " + q(typed.toString()) + " (" + via + ")");
    typed.setLength(0);
  }

  static String q(String s) { return Json.write(s); }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static byte[] body(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) { return in.readNBytes(1 << 20); }
  }

  /** Sends a reply; an empty body is sent as Content-Length 0. */
  static void send(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(b); }
  }

  void start() throws IOException {
    InetAddress bind = InetAddress.getByName(bindIp);
    List<HttpServer> servers = List.of(HttpServer.create(new InetSocketAddress(bind, rokuPort), 0), HttpServer.create(new InetSocketAddress(bind, kodiPort), 0));
    servers.get(0).createContext("/", new Roku(this));
    servers.get(1).createContext("/", new Kodi(this));
    new Udp(this, bind).start();
    for (HttpServer h : servers) { h.setExecutor(Executors.newFixedThreadPool(4)); h.start(); }
    log("tv stand-in \"" + name + "\" model=" + model + " serial=" + serial + " mac=" + mac + " on " + bindIp
        + " (roku ecp :" + rokuPort + ", kodi json-rpc :" + kodiPort + ", ssdp :" + ssdpPort + ", wol "
        + Arrays.toString(wolPorts) + "); " + apps.size() + " apps from " + dataDir.resolve("apps.json"));
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (int k = 0; k < args.length; k++) {
      String a = args[k];
      if (!a.matches("--(bind|data|name|model|serial|mac|roku-port|kodi-port|ssdp-port|wol-ports)") || k + 1 >= args.length) {
        System.err.println("usage: java -jar tv.jar --bind IP --data DIR [--name NAME] [--model MODEL] [--serial SERIAL]"
            + " [--mac 02:00:0a:4d:00:03] [--roku-port 8060] [--kodi-port 8080] [--ssdp-port 1900] [--wol-ports 9,7]");
        System.exit(a.equals("-h") || a.equals("--help") ? 0 : 2);
      }
      o.put(a.substring(2), args[++k]);
    }
    try {
      new TvStub(o).start();
    } catch (Exception e) { // bad flag values, unreadable apps.json, a port already taken: exit instead of half-running
      System.err.println("tv: " + e.getMessage());
      System.exit(e instanceof IllegalArgumentException ? 2 : 1);
    }
  }
}
