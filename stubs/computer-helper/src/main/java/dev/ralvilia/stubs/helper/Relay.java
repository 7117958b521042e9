// Stand-in for the relay of the dev.ralvilia app: a plain TCP tunnel to the computer helper's TLS port.
// The phone sends "CONNECT <relay_key> HTTP/1.1", then "X-Device-Proof: <hex>" or "X-Pairing-Code: <code>",
// then a blank line; on "200 Connection established" the bytes are piped both ways (TLS runs end to end).
package dev.ralvilia.stubs.helper;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Relay {
    static final String PROOF_LABEL = "airpad-relay-device-v1";
    static final int MAX_HEAD = 8192;

    private final String key;
    private final Path data;
    private final String helperHost;
    private final int helperPort;

    Relay(String key, Path data, String helperHost, int helperPort) {
        this.key = key;
        this.data = data;
        this.helperHost = helperHost;
        this.helperPort = helperPort;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = Helper.options(args, List.of("bind", "port", "helper", "key", "data"),
            "java -cp computer-helper.jar dev.ralvilia.stubs.helper.Relay --bind IP --port 443 --helper IP:PORT "
                + "--data HELPER-DATA-DIR [--key KEY (default: relay_key of DATA/pairing.json)]");
        Path data = Path.of(o.getOrDefault("data", "helper-data")).toAbsolutePath();
        String key = o.get("key");
        if (key == null) key = Helper.JSON.readTree(data.resolve("pairing.json").toFile()).path("relay_key").asText("");
        if (!key.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("the relay key must be 43 base64url chars");
        String[] target = o.getOrDefault("helper", "127.0.0.1:8443").split(":");
        Relay relay = new Relay(key, data, target[0], Integer.parseInt(target[1]));
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(o.getOrDefault("bind", "0.0.0.0"), Integer.parseInt(o.getOrDefault("port", "443"))));
        System.out.println("relay stand-in on " + server.getLocalSocketAddress() + " -> " + o.getOrDefault("helper", "127.0.0.1:8443"));
        System.out.flush();
        while (true) {
            Socket phone = server.accept();
            new Thread(() -> relay.serve(phone), "relay-" + phone.getRemoteSocketAddress()).start();
        }
    }

    void serve(Socket phone) {
        String who = String.valueOf(phone.getRemoteSocketAddress());
        try {
            phone.setSoTimeout(10_000);
            byte[] head = readHead(phone.getInputStream());
            String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length != 3 || !request[0].equals("CONNECT") || !request[2].startsWith("HTTP/1.")) {
                refuse(phone, who, "400 Bad Request", "malformed request");
                return;
            }
            String proof = null, code = null;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 0) continue;
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = lines[i].substring(colon + 1).trim();
                if (name.equals("x-device-proof")) proof = value;
                if (name.equals("x-pairing-code")) code = value;
            }
            String how = check(request[1], proof, code);
            if (how.startsWith("refused")) {
                refuse(phone, who, "403 Forbidden", how);
                return;
            }
            Socket helper = new Socket();
            try {
                helper.connect(new InetSocketAddress(helperHost, helperPort), 5000);
            } catch (IOException e) {
                refuse(phone, who, "502 Bad Gateway", "helper unreachable: " + e.getMessage());
                return;
            }
            phone.setSoTimeout(0);
            log("accept " + who + " " + how);
            phone.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            phone.getOutputStream().flush();
            Thread up = new Thread(() -> pipe(phone, helper), "relay-up");
            up.start();
            pipe(helper, phone);
            up.join();
        } catch (Exception e) {
            log("error " + who + " " + e);
            close(phone);
        }
    }

    /** "via proof device=<id>" / "via pairing code", or "refused: <reason>". */
    String check(String givenKey, String proof, String code) throws IOException {
        if (!MessageDigest.isEqual(givenKey.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8))) {
            return "refused: wrong relay key";
        }
        if (proof != null) {
            Path tokens = data.resolve("tokens.txt");
            for (String line : Files.exists(tokens) ? Files.readAllLines(tokens) : List.<String>of()) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) continue;
                if (MessageDigest.isEqual(proof.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                    deviceProof(parts[0]).getBytes(StandardCharsets.UTF_8))) {
                    return "via proof device=" + (parts.length > 1 ? parts[1] : "?");
                }
            }
            return "refused: unknown device proof";
        }
        if (code != null) {
            String current = Helper.JSON.readTree(data.resolve("pairing.json").toFile()).path("code").asText("");
            if (!current.isEmpty() && MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), current.getBytes(StandardCharsets.UTF_8))) {
                return "via pairing code";
            }
            return "refused: wrong pairing code";
        }
        return "refused: no proof or pairing code";
    }

    /** Lowercase hex HMAC-SHA256(key = SHA-256(UTF-8 token), message = UTF-8 "airpad-relay-device-v1"). */
    static String deviceProof(String token) {
        try {
            byte[] subkey = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(subkey, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(PROOF_LABEL.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request head up to and without the blank line; reads byte by byte so nothing after it is consumed. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new IOException("closed before the request head ended");
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (head.size() > MAX_HEAD) throw new IOException("request head too large");
        }
        byte[] bytes = head.toByteArray();
        return java.util.Arrays.copyOf(bytes, bytes.length - 4);
    }

    private void refuse(Socket phone, String who, String status, String reason) {
        log("refuse " + who + " " + reason);
        try {
            phone.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            phone.getOutputStream().flush();
        } catch (IOException ignored) {
            // The phone went away first.
        }
        close(phone);
    }

    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[1 << 15];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // Either side closed.
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private synchronized void log(String line) {
        try {
            Files.writeString(data.resolve("relay.log"), Instant.now() + " " + line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("cannot write relay.log: " + e.getMessage());
        }
    }
}
