// Plain stand-in for a Smart TV (Roku ECP + Kodi JSON-RPC) for the dev.ralvilia app.
// SSDP (answers M-SEARCH as a Roku and/or a Kodi) and Wake-on-LAN magic-packet logging.
package dev.ralvilia.stubs.tv;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;

final class Udp {
  private final TvStub tv;
  private final InetAddress bind, group;
  private final NetworkInterface nif;
  private InetAddress broadcast;
  private int prefix = -1;
  private DatagramSocket ssdpOut;

  Udp(TvStub tv, InetAddress bind) throws IOException {
    this.tv = tv;
    this.bind = bind;
    group = InetAddress.getByName("239.255.255.250");
    nif = bind.isAnyLocalAddress() ? null : NetworkInterface.getByInetAddress(bind);
    for (InterfaceAddress ia : nif == null ? List.<InterfaceAddress>of() : nif.getInterfaceAddresses()) {
      if (ia.getAddress().equals(bind)) prefix = ia.getNetworkPrefixLength();
    }
    // The subnet broadcast (e.g. 10.77.9.255), computed: an address added without "brd +" reports none (0.0.0.0).
    if (bind instanceof Inet4Address && !bind.isLoopbackAddress() && prefix > 0 && prefix < 31) {
      int bc = ip4(bind) | (-1 >>> prefix);
      broadcast = InetAddress.getByAddress(new byte[] {(byte) (bc >>> 24), (byte) (bc >>> 16), (byte) (bc >>> 8), (byte) bc});
    }
  }

  /** SSDP: unicast <bind>:1900 (replies leave from it), the group joined on the bind interface, the subnet broadcast.
   *  WoL: <bind>, the subnet broadcast and 255.255.255.255 on each port. Only the unicast sockets must bind. */
  void start() throws IOException {
    int port = tv.ssdpPort;
    listen("ssdp", ssdpOut = open(new InetSocketAddress(bind, port), true), this::ssdp);
    if (nif != null) {
      try {
        MulticastSocket ms = new MulticastSocket(null);
        ms.setReuseAddress(true);
        ms.bind(new InetSocketAddress(group, port));
        ms.joinGroup(new InetSocketAddress(group, 0), nif);
        listen("ssdp multicast", ms, this::ssdp);
      } catch (IOException e) {
        tv.log("ssdp: group " + group.getHostAddress() + " not joined on " + nif.getName() + " (" + e.getMessage() + "); unicast still works");
      }
    }
    if (broadcast != null) listen("ssdp broadcast", open(new InetSocketAddress(broadcast, port), false), this::ssdp);
    for (int wp : tv.wolPorts) {
      listen("wol", open(new InetSocketAddress(bind, wp), true), p -> wol(wp, p));
      if (broadcast != null) listen("wol", open(new InetSocketAddress(broadcast, wp), false), p -> wol(wp, p));
      if (broadcast != null) listen("wol", open(new InetSocketAddress(InetAddress.getByName("255.255.255.255"), wp), false), p -> wol(wp, p));
    }
  }

  /** Unicast sockets are exclusive (a second stand-in on the same address fails loudly); broadcast ones share. */
  private DatagramSocket open(InetSocketAddress a, boolean unicast) throws IOException {
    DatagramSocket s = new DatagramSocket(null);
    try {
      s.setReuseAddress(!unicast);
      s.bind(a);
      return s;
    } catch (IOException e) {
      s.close();
      if (unicast) throw new IOException("cannot bind udp " + a + ": " + e.getMessage(), e);
      tv.log("udp: cannot bind " + a + " (" + e.getMessage() + "), skipped");
      return null;
    }
  }

  private void listen(String what, DatagramSocket s, Consumer<DatagramPacket> handler) {
    if (s != null) new Thread(() -> {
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
    }, what).start();
  }

  /** Replies only go to loopback or to the bind address's own subnet. */
  private boolean mayAnswer(InetAddress to) {
    if (to.isLoopbackAddress()) return true;
    if (prefix < 0 || !(to instanceof Inet4Address)) return false;
    int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
    return (ip4(to) & mask) == (ip4(bind) & mask);
  }

  private static int ip4(InetAddress a) {
    byte[] x = a.getAddress();
    return (x[0] & 255) << 24 | (x[1] & 255) << 16 | (x[2] & 255) << 8 | (x[3] & 255);
  }

  private void ssdp(DatagramPacket p) {
    String[] lines = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).split("\r?\n");
    if (!lines[0].trim().equalsIgnoreCase("M-SEARCH * HTTP/1.1")) return; // NOTIFYs and other devices' replies
    Map<String, String> h = new HashMap<>();
    for (int k = 1; k < lines.length && !lines[k].isBlank(); k++) {
      int c = lines[k].indexOf(':');
      if (c > 0) h.put(lines[k].substring(0, c).trim().toLowerCase(), lines[k].substring(c + 1).trim());
    }
    String from = p.getAddress().getHostAddress() + ":" + p.getPort(), st = h.getOrDefault("st", "");
    if (!"\"ssdp:discover\"".equals(h.get("man")) || st.isBlank()) {
      tv.log("ssdp: ignored M-SEARCH from " + from + " (needs MAN: \"ssdp:discover\" and ST) " + h);
      return;
    }
    if (!mayAnswer(p.getAddress())) {
      tv.log("ssdp: M-SEARCH ST=" + st + " from " + from + " not answered (outside " + bind.getHostAddress() + "/" + prefix + ")");
      return;
    }
    boolean all = st.equalsIgnoreCase("ssdp:all");
    boolean roku = all || st.equalsIgnoreCase("roku:ecp") || st.equalsIgnoreCase("uuid:" + tv.rokuUuid);
    boolean kodi = all || st.equalsIgnoreCase("upnp:rootdevice") || st.toLowerCase().contains("dial-multiscreen-org")
        || st.matches("(?i)urn:schemas-upnp-org:device:Media(Renderer|Server):\\d+") || st.equalsIgnoreCase("uuid:" + tv.kodiUuid);
    // Replies go out at once and MX is only logged, whereas UPnP devices wait a random delay of up
    // to MX seconds. ssdp:all gets one reply per device here, not one per device type and service
    // as UPnP asks.
    String sent = (roku ? answer(p, all ? "roku:ecp" : st, true) : "") + (kodi ? answer(p, all ? "upnp:rootdevice" : st, false) : "");
    tv.log("ssdp M-SEARCH ST=" + st + " MX=" + h.get("mx") + " from " + from + " -> " + (sent.isEmpty() ? "no match, not answered" : "answered" + sent));
  }

  private String answer(DatagramPacket to, String st, boolean roku) {
    String usn = roku ? "uuid:roku:ecp:" + tv.serial : "uuid:" + tv.kodiUuid + (st.startsWith("uuid:") ? "" : "::" + st);
    String location = "http://" + bind.getHostAddress() + ":" + (roku ? tv.rokuPort : tv.kodiPort) + "/";
    // The SERVER headers are fixed strings whatever the TV's settings.
    byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=3600\r\nDATE: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
        + "\r\nEXT:\r\nST: " + st + "\r\nUSN: " + usn + "\r\nLOCATION: " + location + "\r\nSERVER: "
        + (roku ? "Roku/12.0.0 UPnP/1.0 Roku/12.0.0" : "Linux/6.1 UPnP/1.0 Kodi/21.1") + "\r\nWAKEUP: MAC=" + tv.mac + ";Timeout=10\r\n\r\n")
        .getBytes(StandardCharsets.UTF_8);
    try {
      ssdpOut.send(new DatagramPacket(b, b.length, to.getAddress(), to.getPort()));
      return " " + (roku ? "roku " : "kodi ") + location;
    } catch (IOException e) {
      return " " + (roku ? "roku" : "kodi") + " send failed: " + e.getMessage();
    }
  }

  private void wol(int port, DatagramPacket p) {
    byte[] d = p.getData();
    int off = p.getOffset(), len = p.getLength();
    String from = p.getAddress().getHostAddress() + ":" + p.getPort();
    for (int s = off; s + 102 <= off + len; s++) { // 6 x FF, then one MAC 16 times, anywhere in the payload
      boolean ok = true;
      for (int k = 0; k < 102 && ok; k++) ok = k < 6 ? d[s + k] == (byte) 0xFF : d[s + k] == d[s + 6 + (k - 6) % 6];
      if (!ok) continue;
      StringBuilder mac = new StringBuilder();
      for (int k = 0; k < 6; k++) mac.append(k == 0 ? "" : ":").append(String.format("%02x", d[s + 6 + k] & 255));
      boolean mine = mac.toString().equals(tv.mac);
      tv.log("wake " + mac + " (udp/" + port + " from " + from + ", " + len + " bytes, " + (mine ? "this TV)" : "not this TV's " + tv.mac + ")"));
      if (mine) tv.setPower(true, "wake-on-lan");
      return;
    }
    tv.log("wol: udp/" + port + " " + len + "-byte datagram from " + from + " is not a magic packet");
  }
}
