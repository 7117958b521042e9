// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// SSDP (answers M-SEARCH as a Roku and/or a Kodi) and Wake-on-LAN magic-packet logging.
package dev.ralvilia.stubs.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class Udp {
  private static final String GROUP = "239.255.255.250";
  private final TvStub tv;
  private final InetAddress bind;
  private final NetworkInterface nif;
  private InetAddress broadcast;
  private int prefix = -1;
  private DatagramSocket ssdpOut;

  Udp(TvStub tv, InetAddress bind) throws IOException {
    this.tv = tv;
    this.bind = bind;
    nif = bind.isAnyLocalAddress() ? null : NetworkInterface.getByInetAddress(bind);
    if (nif != null) {
      for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
        if (ia.getAddress().equals(bind)) { broadcast = ia.getBroadcast(); prefix = ia.getNetworkPrefixLength(); }
      }
    }
  }

  void start() throws IOException {
    int port = tv.ssdpPort;
    // Unicast M-SEARCH to <bind>:1900; replies always leave from this socket.
    ssdpOut = open(new InetSocketAddress(bind, port), true, false);
    listen("ssdp unicast", ssdpOut, this::ssdp);
    // Multicast M-SEARCH to 239.255.255.250:1900, joined on the bind interface only.
    if (nif != null) {
      try {
        MulticastSocket ms = new MulticastSocket(null);
        ms.setReuseAddress(true);
        ms.bind(new InetSocketAddress(InetAddress.getByName(GROUP), port));
        ms.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), 0), nif);
        listen("ssdp multicast", ms, this::ssdp);
      } catch (IOException e) {
        tv.log("ssdp: group " + GROUP + " not joined on " + nif.getName() + " (" + e.getMessage() + "); unicast M-SEARCH still works");
      }
    }
    // Subnet-broadcast M-SEARCH (e.g. 10.77.9.255:1900).
    if (broadcast != null) listen("ssdp broadcast", open(new InetSocketAddress(broadcast, port), false, true), this::ssdp);
    for (int wp : tv.wolPorts) {
      listen("wol " + wp, open(new InetSocketAddress(bind, wp), true, false), p -> wol(wp, p));
      if (broadcast != null) listen("wol bcast " + wp, open(new InetSocketAddress(broadcast, wp), false, true), p -> wol(wp, p));
      if (nif != null && !bind.isLoopbackAddress())
        listen("wol lbcast " + wp, open(new InetSocketAddress(InetAddress.getByName("255.255.255.255"), wp), false, true), p -> wol(wp, p));
    }
  }

  private DatagramSocket open(InetSocketAddress a, boolean required, boolean reuse) throws IOException {
    DatagramSocket s = new DatagramSocket(null);
    try {
      s.setReuseAddress(reuse);
      s.bind(a);
      return s;
    } catch (IOException e) {
      s.close();
      if (required) throw new IOException("cannot bind udp " + a + ": " + e.getMessage(), e);
      tv.log("udp: cannot bind " + a + " (" + e.getMessage() + "), skipped");
      return null;
    }
  }

  private void listen(String what, DatagramSocket s, Consumer<DatagramPacket> handler) {
    if (s == null) return;
    Thread t = new Thread(() -> {
      byte[] buf = new byte[4096];
      while (true) {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
          s.receive(p);
          handler.accept(p);
        } catch (IOException e) {
          tv.log(what + ": socket closed: " + e.getMessage());
          return;
        } catch (RuntimeException e) {
          tv.log(what + ": " + e);
        }
      }
    }, what);
    t.start();
  }

  /** Replies only go to loopback or to the bind address's own subnet. */
  private boolean mayAnswer(InetAddress to) {
    if (to.isLoopbackAddress()) return true;
    if (prefix < 0 || !(to instanceof Inet4Address)) return false;
    int a = ip4(to), b = ip4(bind), mask = prefix == 0 ? 0 : -1 << (32 - prefix);
    return (a & mask) == (b & mask);
  }

  private static int ip4(InetAddress a) {
    byte[] x = a.getAddress();
    return (x[0] & 255) << 24 | (x[1] & 255) << 16 | (x[2] & 255) << 8 | (x[3] & 255);
  }

  private void ssdp(DatagramPacket p) {
    String[] lines = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).split("\r?\n");
    if (!lines[0].trim().equalsIgnoreCase("M-SEARCH * HTTP/1.1")) return; // NOTIFYs and replies of others
    Map<String, String> h = new HashMap<>();
    for (int k = 1; k < lines.length && !lines[k].isBlank(); k++) {
      int c = lines[k].indexOf(':');
      if (c > 0) h.put(lines[k].substring(0, c).trim().toLowerCase(), lines[k].substring(c + 1).trim());
    }
    String from = p.getAddress().getHostAddress() + ":" + p.getPort(), st = h.get("st");
    if (!"\"ssdp:discover\"".equals(h.get("man")) || st == null || st.isBlank()) {
      tv.log("ssdp: ignored M-SEARCH from " + from + " (needs MAN: \"ssdp:discover\" and ST), headers " + h);
      return;
    }
    boolean all = st.equalsIgnoreCase("ssdp:all");
    boolean roku = all || st.equalsIgnoreCase("roku:ecp") || st.equalsIgnoreCase("uuid:" + tv.rokuUuid);
    boolean kodi = all || st.equalsIgnoreCase("upnp:rootdevice") || st.toLowerCase().contains("dial-multiscreen-org")
        || st.matches("(?i)urn:schemas-upnp-org:device:Media(Renderer|Server):\\d+") || st.equalsIgnoreCase("uuid:" + tv.kodiUuid);
    if (!mayAnswer(p.getAddress())) {
      tv.log("ssdp: M-SEARCH ST=" + st + " from " + from + " not answered (outside " + bind.getHostAddress() + "/" + prefix + ")");
      return;
    }
    StringBuilder sent = new StringBuilder();
    if (roku) sent.append(answer(p, all ? "roku:ecp" : st, true));
    if (kodi) sent.append(answer(p, all ? "upnp:rootdevice" : st, false));
    tv.log("ssdp M-SEARCH ST=" + st + " MX=" + h.get("mx") + " from " + from + " -> " + (sent.length() == 0 ? "no match, not answered" : "answered" + sent));
  }

  private String answer(DatagramPacket to, String st, boolean roku) {
    String uuid = roku ? tv.rokuUuid : tv.kodiUuid;
    String usn = roku ? "uuid:roku:ecp:" + tv.serial : st.startsWith("uuid:") ? "uuid:" + uuid : "uuid:" + uuid + "::" + st;
    String location = "http://" + bind.getHostAddress() + ":" + (roku ? tv.rokuPort : tv.kodiPort) + "/";
    String msg = "HTTP/1.1 200 OK\r\n"
        + "CACHE-CONTROL: max-age=3600\r\n"
        + "DATE: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n"
        + "EXT:\r\n"
        + "ST: " + st + "\r\n"
        + "USN: " + usn + "\r\n"
        + "LOCATION: " + location + "\r\n"
        + "SERVER: " + (roku ? "Roku/12.0.0 UPnP/1.0 Roku/12.0.0" : "Linux/6.1 UPnP/1.0 Kodi/21.1") + "\r\n"
        + "WAKEUP: MAC=" + tv.mac + ";Timeout=10\r\n"
        + "\r\n";
    byte[] b = msg.getBytes(StandardCharsets.UTF_8);
    try {
      ssdpOut.send(new DatagramPacket(b, b.length, to.getAddress(), to.getPort()));
      return " " + (roku ? "roku" : "kodi") + " " + location;
    } catch (IOException e) {
      return " " + (roku ? "roku" : "kodi") + " send failed: " + e.getMessage();
    }
  }

  private void wol(int port, DatagramPacket p) {
    byte[] d = p.getData();
    int off = p.getOffset(), len = p.getLength();
    String from = p.getAddress().getHostAddress() + ":" + p.getPort();
    // A magic packet may sit anywhere in the payload: 6 x FF, then one MAC 16 times.
    for (int s = off; s + 102 <= off + len; s++) {
      boolean ok = true;
      for (int k = 0; k < 6 && ok; k++) ok = d[s + k] == (byte) 0xFF;
      for (int k = 6; k < 102 && ok; k++) ok = d[s + k] == d[s + 6 + (k - 6) % 6];
      if (!ok) continue;
      StringBuilder mac = new StringBuilder();
      for (int k = 0; k < 6; k++) mac.append(k == 0 ? "" : ":").append(String.format("%02x", d[s + 6 + k] & 255));
      boolean mine = mac.toString().equals(tv.mac);
      tv.log("wake " + mac + " (udp/" + port + " from " + from + ", " + len + " bytes" + (mine ? ", this TV" : ", not this TV's " + tv.mac) + ")");
      if (mine) tv.setPower(true, "wake-on-lan");
      return;
    }
    tv.log("wol: udp/" + port + " " + len + "-byte datagram from " + from + " is not a magic packet");
  }
}
