// Stand-in for the computer helper program of the dev.ralvilia app: the server the phone pairs with
// and controls. Start-up, TLS certificate, pairing card, tokens, the action log and Wake-on-LAN.
package dev.ralvilia.stubs.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.*;
import java.util.*;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Starts the program. main parses --key value options, or hands off to Relay when the first
 * argument is relay. It then creates the data folders and default apps.json and commands.json, and
 * makes a self-signed EC keystore whose IP SAN lists the host. It serves HTTPS with Control on /ws
 * and Http behind the upgrade handler. It writes and prints a pairing card with host, port,
 * certificate fingerprint, code and optional relay fields. An instance holds tokens loaded from
 * tokens.txt, a code check that locks out for five minutes after five wrong tries, and the
 * appended actions.log shared by Control, Desk and the Wake-on-LAN listeners.
 */
public final class Helper {
    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String STORE_PASSWORD = "ralvilia-stand-in";
    static final int MAX_WRONG_CODES = 5;
    static final Duration LOCKOUT = Duration.ofMinutes(5);

    final Path data;
    final String name;
    final String code;
    final List<String> macs;
    final long maxUpload;
    final Desk desk;
    private final Map<String, String> tokens = new LinkedHashMap<>(); // token -> device id
    private int wrongCodes;
    private Instant lockedUntil = Instant.EPOCH;

    Helper(Path data, String name, String code, List<String> macs, long maxUpload) throws IOException {
        this.data = data;
        this.name = name;
        this.code = code;
        this.macs = macs;
        this.maxUpload = maxUpload;
        for (String dir : List.of("files", "offers", "uploads", "uploads/.partial", "camera")) {
            Files.createDirectories(data.resolve(dir));
        }
        for (String file : List.of("apps.json", "commands.json")) {
            Path target = data.resolve(file);
            if (Files.exists(target)) continue;
            try (InputStream in = Helper.class.getResourceAsStream("/defaults/" + file)) {
                Files.copy(in, target);
            }
        }
        Path tokenFile = data.resolve("tokens.txt");
        if (Files.exists(tokenFile)) {
            for (String line : Files.readAllLines(tokenFile)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (!parts[0].isEmpty()) tokens.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        desk = new Desk(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("relay")) {
            Relay.main(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Map<String, String> o = options(args, List.of("bind", "host", "port", "data", "code", "name", "mac",
            "relay-origin", "relay-key", "max-upload"),
            "java -jar computer-helper.jar --bind IP --port 8443 --data DIR [--host IP-FOR-THE-CARD] [--code 123456] [--name NAME] "
                + "[--mac aa:bb:cc:dd:ee:ff] [--max-upload BYTES] [--relay-origin https://RELAY-IP [--relay-key KEY]]\n"
                + "       java -jar computer-helper.jar relay --bind IP --port 443 --helper IP:PORT --data DIR [--key KEY]");
        String bind = o.getOrDefault("bind", "0.0.0.0");
        int port = Integer.parseInt(o.getOrDefault("port", "8443"));
        Path data = Path.of(o.getOrDefault("data", "helper-data")).toAbsolutePath();
        Files.createDirectories(data);
        String host = o.getOrDefault("host", bind.equals("0.0.0.0") ? firstPrivateIpv4() : bind);
        String code = o.getOrDefault("code", String.format("%06d", RANDOM.nextInt(1_000_000)));
        if (!code.matches("[0-9]{6}|[A-Za-z0-9_-]{22}")) throw new IllegalArgumentException("--code must be 6 digits");
        List<String> macs = new ArrayList<>();
        String mac = macOf(host);
        if (mac != null) macs.add(mac);
        if (o.containsKey("mac") && !macs.contains(o.get("mac").toLowerCase())) macs.add(o.get("mac").toLowerCase());
        Helper helper = new Helper(data, o.getOrDefault("name", "Stand-in computer"), code, macs,
            Long.parseLong(o.getOrDefault("max-upload", String.valueOf(2L << 30))));

        Path keystore = ensureCertificate(data, host);
        String fingerprint = HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(certificate(keystore).getEncoded()));

        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.toString());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(STORE_PASSWORD);
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        // Clients connect by IP literal, so there is no SNI host to check.
        http.addCustomizer(new SecureRequestCustomizer(false, false, -1, false));
        ServerConnector connector = new ServerConnector(server,
            new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost(bind);
        connector.setPort(port);
        connector.setIdleTimeout(120_000);
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setMaxTextMessageSize(32L << 20);
            container.setMaxFrameSize(32L << 20);
            container.setIdleTimeout(Duration.ofSeconds(120));
            container.addMapping("/ws", (request, response, callback) -> new Control(helper));
        });
        ws.setHandler(new Http(helper));
        server.setHandler(ws);
        server.start();

        for (int wolPort : List.of(9, 7)) listenForWake(helper, bind, wolPort);

        ObjectNode card = JSON.createObjectNode();
        card.put("v", 1).put("host", host).put("port", port).put("fingerprint", fingerprint).put("code", code);
        if (o.containsKey("relay-origin")) {
            String origin = o.get("relay-origin");
            if (!origin.matches("https://[a-zA-Z0-9.-]{3,150}") || !origin.contains(".")) {
                throw new IllegalArgumentException("--relay-origin must look like https://10.77.0.4");
            }
            String key = o.get("relay-key");
            Path keyFile = data.resolve("relay.key");
            if (key == null) {
                key = Files.exists(keyFile) ? Files.readString(keyFile).trim() : randomKey();
                Files.writeString(keyFile, key + "\n");
            }
            if (!key.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("--relay-key must be 43 base64url chars");
            card.put("relay_origin", origin).put("relay_key", key);
        }
        String text = JSON.writeValueAsString(card);
        Files.writeString(data.resolve("pairing.json"), text + "\n");
        System.out.println("computer helper stand-in on https://" + bind + ":" + port + " (control channel wss://"
            + host + ":" + port + "/ws), data " + data);
        System.out.println("fingerprint " + HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(HexFormat.of().parseHex(fingerprint)));
        System.out.println("pairing card:");
        System.out.println(text);
        System.out.flush();
        server.join();
    }

    static Map<String, String> options(String[] args, List<String> known, String usage) {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (!known.contains(key) || i + 1 >= args.length) {
                System.err.println("usage: " + usage);
                System.exit(2);
            }
            o.put(key, args[++i]);
        }
        return o;
    }

    static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomKey() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- tokens and pairing code ----

    /** Null when the code is accepted; otherwise the error code to send. */
    synchronized String checkCode(String given) {
        Instant now = Instant.now();
        if (now.isBefore(lockedUntil)) return "locked_out";
        if (code.equals(given)) {
            wrongCodes = 0;
            return null;
        }
        if (++wrongCodes >= MAX_WRONG_CODES) {
            wrongCodes = 0;
            lockedUntil = now.plus(LOCKOUT);
            return "locked_out";
        }
        return "bad_code";
    }

    synchronized String issueToken(String deviceId) throws IOException {
        String token = randomKey();
        tokens.put(token, deviceId);
        Files.writeString(data.resolve("tokens.txt"), token + " " + deviceId + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return token;
    }

    synchronized boolean knownToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    // ---- action log ----

    synchronized void log(String type, String detail) {
        try {
            Files.writeString(data.resolve("actions.log"), Instant.now() + " " + type + " " + detail + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("cannot write actions.log: " + e.getMessage());
        }
    }

    // ---- TLS certificate ----

    static Path ensureCertificate(Path data, String host) throws Exception {
        Path keystore = data.resolve("helper.p12");
        if (Files.exists(keystore) && hasIpAddress(certificate(keystore), host)) return keystore;
        Files.deleteIfExists(keystore);
        String san = "SAN=ip:" + host + (host.equals("127.0.0.1") ? "" : ",ip:127.0.0.1");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "helper", "-keyalg", "EC", "-groupname", "secp256r1",
            "-sigalg", "SHA256withECDSA", "-validity", "3650", "-dname", "CN=ralvilia computer helper stand-in",
            "-ext", san, "-keystore", keystore.toString(), "-storetype", "PKCS12",
            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        return keystore;
    }

    static X509Certificate certificate(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return (X509Certificate) store.getCertificate("helper");
    }

    private static boolean hasIpAddress(X509Certificate cert, String host) throws Exception {
        if (cert.getSubjectAlternativeNames() == null) return false;
        return cert.getSubjectAlternativeNames().stream().anyMatch(n -> host.equals(n.get(1)));
    }

    // ---- network facts ----

    static String firstPrivateIpv4() throws IOException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
            }
        }
        return "127.0.0.1";
    }

    static String macOf(String host) {
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null || mac.length != 6) return null;
            return HexFormat.ofDelimiter(":").formatHex(mac);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Wake-on-LAN ----

    /**
     * Listens for magic packets on UDP [port]: on every address when bound to 0.0.0.0; otherwise on the
     * helper's own address, its subnet broadcast and 255.255.255.255, so that other stand-ins in the
     * same namespace can listen on their own addresses too.
     */
    static void listenForWake(Helper helper, String bind, int port) throws IOException {
        InetAddress own = InetAddress.getByName(bind);
        List<InetAddress> addresses = new ArrayList<>(List.of(own));
        NetworkInterface nif = own.isAnyLocalAddress() ? null : NetworkInterface.getByInetAddress(own);
        if (nif != null) {
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (!own.equals(a.getAddress()) || a.getNetworkPrefixLength() >= 31) continue;
                int broadcast = ByteBuffer.wrap(own.getAddress()).getInt() | (-1 >>> a.getNetworkPrefixLength());
                addresses.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(broadcast).array()));
            }
            addresses.add(InetAddress.getByName("255.255.255.255"));
        }
        for (InetAddress address : addresses) {
            try {
                DatagramSocket socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(address, port));
                Thread thread = new Thread(() -> receiveWake(helper, socket), "wol-" + address.getHostAddress() + "-" + port);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                System.err.println("wake-on-lan: cannot listen on UDP " + address.getHostAddress() + ":" + port + ": " + e.getMessage());
            }
        }
    }

    private static void receiveWake(Helper helper, DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String mac = magicPacketMac(Arrays.copyOf(buffer, packet.getLength()));
                if (mac != null) helper.log("wake", mac);
            }
        } catch (IOException e) {
            // The socket closed.
        }
    }

    /** The MAC of a 102-byte magic packet (6 x 0xFF, then the MAC 16 times), or null. */
    static String magicPacketMac(byte[] p) {
        if (p.length != 102) return null;
        for (int i = 0; i < 6; i++) if (p[i] != (byte) 0xFF) return null;
        for (int i = 6; i < 102; i++) if (p[i] != p[6 + (i - 6) % 6]) return null;
        return HexFormat.ofDelimiter(":").formatHex(p, 6, 12);
    }
}
