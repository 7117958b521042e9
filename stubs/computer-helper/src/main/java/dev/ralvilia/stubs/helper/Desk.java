// Stand-in for the computer helper program of the dev.ralvilia app: the "desktop" state the control
// channel reads and changes: clipboard and its history, typed text, apps, custom commands, shared
// folder listing and screenshots.
package dev.ralvilia.stubs.helper;

import static dev.ralvilia.stubs.helper.Helper.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.*;
import java.awt.*;
import java.util.List;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Holds the desktop state that Control's dispatch reads and changes. This covers a typed-text
 * buffer cut to its last 2000 chars, a clipboard, and a newest-first history trimmed past 200
 * entries by dropping the oldest unpinned clips. Apps and commands are reread from apps.json and
 * commands.json on every call; the class also serves paged listing and name search under the files
 * folder, and a drawn screenshot. Typing and clipboard methods lock the instance, and screenshot
 * copies the typed text under the same lock. Unservable requests throw Problem, whose message
 * Control returns as the error code.
 */
final class Desk {
    static final Set<String> MOVIE = Set.of("play_pause", "fullscreen", "back_30", "back_5", "forward_5",
        "forward_30", "speed_075", "speed_100", "speed_125", "speed_150", "speed_175", "speed_200");
    static final int PAGE = 200;
    static final int SEARCH_LIMIT = 10_000;
    static final String ROOT = "files";

    /** A request that cannot be served; the message is the error code sent back. */
    static final class Problem extends Exception {
        Problem(String code) {
            super(code);
        }
    }

    record Clip(String id, String kind, String data, boolean pinned) { }

    record Command(String id, String label, List<String> run) { }

    private final Helper helper;
    private final Path files;
    private final LinkedList<Clip> history = new LinkedList<>(); // newest first
    private Clip clipboard;
    private final StringBuilder typed = new StringBuilder();
    volatile boolean armed;
    private final Map<Path, String[]> hashes = new ConcurrentHashMap<>(); // path -> {size:mtime, sha256}

    Desk(Helper helper) {
        this.helper = helper;
        this.files = helper.data.resolve("files");
    }

    // ---- typing ----

    synchronized void typed(String t, JsonNode d) {
        switch (t) {
            case "key.text" -> typed.append(d.path("text").asText(""));
            case "key.edit" -> {
                for (int i = d.path("remove").asInt(0); i > 0 && typed.length() > 0; i--) {
                    typed.setLength(typed.offsetByCodePoints(typed.length(), -1));
                }
                typed.append(d.path("text").asText(""));
            }
            default -> {
                String key = d.path("key").asText("");
                if (key.equals("backspace") && typed.length() > 0) typed.setLength(typed.offsetByCodePoints(typed.length(), -1));
                if (key.equals("enter")) typed.append('\n');
                if (key.equals("tab")) typed.append('\t');
            }
        }
        if (typed.length() > 2000) typed.delete(0, typed.length() - 2000);
    }

    // ---- clipboard ----

    synchronized void clipSet(JsonNode d) throws Problem {
        String kind = d.path("kind").asText("");
        String data = d.path("data").asText(null);
        if (data == null) throw new Problem("bad_request");
        if (kind.equals("image")) data = asPng(data);
        else if (!kind.equals("text")) throw new Problem("bad_request");
        clipboard = new Clip(Long.toHexString(Helper.RANDOM.nextLong() & Long.MAX_VALUE), kind, data, false);
        Clip top = history.peekFirst();
        if (top == null || !top.kind.equals(kind) || !top.data.equals(data)) history.addFirst(clipboard);
        while (history.size() > 200) {
            Clip old = history.stream().filter(c -> !c.pinned).reduce((a, b) -> b).orElse(null);
            if (old == null) break;
            history.remove(old);
        }
    }

    /** Base64 PNG of a base64 PNG or JPEG image. */
    private static String asPng(String base64) throws Problem {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            if (bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P') {
                if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) throw new Problem("bad_image");
                return Base64.getEncoder().encodeToString(bytes);
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) throw new Problem("bad_image");
            return Base64.getEncoder().encodeToString(png(image));
        } catch (IllegalArgumentException | IOException e) {
            throw new Problem("bad_image");
        }
    }

    synchronized ObjectNode clipGet(String kind) throws Problem {
        if (!kind.equals("text") && !kind.equals("image")) throw new Problem("bad_request");
        if (clipboard == null || !clipboard.kind.equals(kind)) throw new Problem("clipboard_empty");
        return JSON.createObjectNode().put("kind", kind).put("data", clipboard.data);
    }

    synchronized ObjectNode history(String query) {
        String q = query.toLowerCase();
        ArrayNode items = JSON.createArrayNode();
        Stream.concat(history.stream().filter(Clip::pinned), history.stream().filter(c -> !c.pinned))
            .filter(c -> q.isBlank() || (c.kind.equals("text") && c.data.toLowerCase().contains(q)))
            .limit(40)
            .forEach(c -> items.addObject().put("id", c.id).put("kind", c.kind).put("preview", preview(c))
                .put("pinned", c.pinned));
        ObjectNode d = JSON.createObjectNode();
        d.set("items", items);
        return d;
    }

    private static String preview(Clip c) {
        if (c.kind.equals("image")) return "image";
        String flat = c.data.replaceAll("\\s+", " ").strip();
        return flat.length() > 120 ? flat.substring(0, 120) + "…" : flat;
    }

    synchronized ObjectNode clipChange(String t, JsonNode d) throws Problem {
        String id = d.path("id").asText("");
        Clip clip = history.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow(() -> new Problem("not_found"));
        switch (t) {
            case "clip.use" -> clipboard = clip;
            case "clip.pin" -> history.set(history.indexOf(clip),
                new Clip(clip.id, clip.kind, clip.data, d.path("pinned").asBoolean(false)));
            default -> history.remove(clip);
        }
        return history(d.path("query").asText(""));
    }

    // ---- apps and custom commands (DATA/apps.json, DATA/commands.json) ----

    ObjectNode apps() throws IOException {
        ObjectNode d = JSON.createObjectNode();
        ArrayNode items = d.putArray("items");
        for (JsonNode app : JSON.readTree(helper.data.resolve("apps.json").toFile())) {
            items.addObject().put("id", app.path("id").asText()).put("label", app.path("label").asText());
        }
        return d;
    }

    void launch(String id) throws Exception {
        for (JsonNode app : JSON.readTree(helper.data.resolve("apps.json").toFile())) {
            if (app.path("id").asText().equals(id)) return; // launching is the actions.log line
        }
        throw new Problem("not_found");
    }

    ObjectNode commands() throws IOException {
        ObjectNode d = JSON.createObjectNode();
        ArrayNode items = d.putArray("items");
        for (JsonNode c : JSON.readTree(helper.data.resolve("commands.json").toFile())) {
            items.addObject().put("id", c.path("id").asText()).put("label", c.path("label").asText())
                .put("confirm", c.path("confirm").asBoolean(false));
        }
        return d;
    }

    Command command(String id, boolean confirmed) throws Exception {
        for (JsonNode c : JSON.readTree(helper.data.resolve("commands.json").toFile())) {
            if (!c.path("id").asText().equals(id)) continue;
            if (c.path("confirm").asBoolean(false) && !confirmed) throw new Problem("confirm_required");
            List<String> argv = new ArrayList<>();
            c.path("run").forEach(a -> argv.add(a.asText()));
            if (argv.isEmpty()) throw new Problem("not_found");
            return new Command(id, c.path("label").asText(), argv);
        }
        throw new Problem("not_found");
    }

    ObjectNode run(Command command) {
        int exit;
        String output;
        try {
            Process p = new ProcessBuilder(command.run).directory(helper.data.toFile()).redirectErrorStream(true).start();
            p.getOutputStream().close();
            byte[] out;
            try (InputStream in = p.getInputStream()) {
                out = in.readNBytes(64 * 1024);
            }
            if (p.waitFor(20, TimeUnit.SECONDS)) {
                exit = p.exitValue();
                output = new String(out, StandardCharsets.UTF_8);
            } else {
                p.destroyForcibly();
                exit = -1;
                output = "timed out";
            }
        } catch (IOException | InterruptedException e) {
            exit = 127;
            output = e.getMessage();
        }
        if (output.length() > 2048) output = output.substring(0, 2048);
        helper.log("cmd.result", JSON.createObjectNode().put("id", command.id).put("exit_code", exit).toString());
        return JSON.createObjectNode().put("exit_code", exit).put("output", output);
    }

    // ---- shared folder (one root, DATA/files) ----

    ObjectNode fsList(JsonNode d) throws Problem, IOException {
        String root = d.path("root_id").asText("");
        String path = d.path("path").asText("");
        int page = d.path("page").asInt(0);
        String query = d.path("query").asText("").strip().toLowerCase();
        if (page < 0 || (!root.isEmpty() && !root.equals(ROOT))) throw new Problem("not_found");
        List<ObjectNode> all = new ArrayList<>();
        boolean limited = false;
        if (root.isEmpty() && query.isEmpty()) {
            all.add(JSON.createObjectNode().put("kind", "root").put("name", ROOT).put("root_id", ROOT).put("path", ""));
        } else {
            Path dir = resolve(root.isEmpty() ? "" : path);
            List<Path> found = new ArrayList<>();
            try (Stream<Path> s = query.isEmpty() ? Files.list(dir) : Files.walk(dir).skip(1)) {
                s.limit(SEARCH_LIMIT + 1L).forEach(found::add);
            }
            if (found.size() > SEARCH_LIMIT) {
                limited = true;
                found.remove(SEARCH_LIMIT);
            }
            for (Path p : found) {
                String name = p.getFileName().toString();
                if (!query.isEmpty() && !name.toLowerCase().contains(query)) continue;
                String rel = files.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    all.add(JSON.createObjectNode().put("kind", "folder").put("name", name).put("root_id", ROOT).put("path", rel));
                } else if (Files.isRegularFile(p)) {
                    all.add(JSON.createObjectNode().put("kind", "file").put("name", name).put("id", sha256(p))
                        .put("size", Files.size(p)).put("path", rel));
                }
            }
        }
        all.sort(Comparator.comparing((ObjectNode e) -> e.get("kind").asText().equals("file"))
            .thenComparing(e -> e.get("name").asText().toLowerCase()));
        ObjectNode out = JSON.createObjectNode();
        out.put("root_id", root).put("path", path).put("page", page);
        ArrayNode entries = out.putArray("entries");
        all.stream().skip((long) page * PAGE).limit(PAGE).forEach(entries::add);
        out.put("more", all.size() > (long) (page + 1) * PAGE).put("limited", limited);
        return out;
    }

    private Path resolve(String path) throws Problem {
        Path dir = files.resolve(path).normalize();
        if (path.startsWith("/") || path.contains("\\") || !dir.startsWith(files) || !Files.isDirectory(dir)) {
            throw new Problem("not_found");
        }
        return dir;
    }

    /** Lowercase hex SHA-256 of a file's contents, cached by size and modification time. */
    String sha256(Path file) throws IOException {
        BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
        String stamp = a.size() + ":" + a.lastModifiedTime().toMillis();
        String[] cached = hashes.get(file);
        if (cached != null && cached[0].equals(stamp)) return cached[1];
        MessageDigest digest = Helper.sha256Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        String hash = HexFormat.of().formatHex(digest.digest());
        hashes.put(file, new String[] {stamp, hash});
        return hash;
    }

    /** Every regular file under dir, at most 5000. */
    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(p -> !p.toString().contains("/.partial/")).limit(5000).toList();
        }
    }

    // ---- screenshot ----

    /** A 640x400 PNG (base64) showing the helper's name, the time, the monitor and the last typed text. */
    String screenshot(int monitor) throws IOException {
        BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x1f3b5c), 640, 400, new Color(0x3f7a6b)));
        g.fillRect(0, 0, 640, 400);
        g.setColor(new Color(0xf2f2f2));
        g.fillRoundRect(40, 110, 560, 230, 16, 16);
        String text;
        synchronized (this) {
            text = typed.toString();
        }
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            g.drawString(helper.name, 40, 60);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            g.drawString(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + "   monitor " + monitor + (armed ? "   proximity lock armed" : ""), 40, 90);
            g.setColor(new Color(0x202020));
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
            String[] lines = text.split("\n", -1);
            int y = 140;
            for (int i = Math.max(0, lines.length - 10); i < lines.length; i++, y += 20) {
                String line = lines[i].replace('\t', ' ');
                g.drawString(line.length() > 62 ? "…" + line.substring(line.length() - 61) : line, 56, y);
            }
        } catch (RuntimeException | Error e) {
            // No fonts on this machine: the picture keeps its shapes only.
        }
        g.dispose();
        return Base64.getEncoder().encodeToString(png(image));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
