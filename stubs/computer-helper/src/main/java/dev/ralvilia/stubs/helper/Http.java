// Stand-in for the computer helper program of the dev.ralvilia app: the HTTP side of the TLS port,
// the file API under /files/ and the phone-camera feed under /camera/. Every request needs
// "Authorization: Bearer <token>" (a token given in a welcome frame).
package dev.ralvilia.stubs.helper;

import static dev.ralvilia.stubs.helper.Helper.JSON;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.Callback;

final class Http extends Handler.Abstract {
    static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,15})-(\\d{0,15})");
    static final int MAX_JPEG = 8 << 20;

    private final Helper helper;
    private final Path files, offers, uploads, partials, camera;
    private final Map<String, Upload> transfers = new HashMap<>();
    private String streamer; // token of the device whose camera is live
    private long lastFrame, frameCount;

    private static final class Upload {
        final String name;
        final long size;
        String storedName, sha256;

        Upload(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /** Ends a request with a status and an optional small body. */
    private static final class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    Http(Helper helper) {
        this.helper = helper;
        files = helper.data.resolve("files");
        offers = helper.data.resolve("offers");
        uploads = helper.data.resolve("uploads");
        partials = uploads.resolve(".partial");
        camera = helper.data.resolve("camera");
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        try {
            String path = Request.getPathInContext(request);
            String method = request.getMethod();
            String auth = request.getHeaders().get("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (!helper.knownToken(token)) throw new Reply(401, "unauthorized");
            if (path.equals("/files/list") && method.equals("HEAD")) throw new Reply(200, null);
            if (path.equals("/files/list") && method.equals("GET")) throw new Reply(200, listing(files, uploads));
            if (path.equals("/files/offers") && method.equals("GET")) throw new Reply(200, listing(offers));
            if (path.startsWith("/files/offers/")) offer(path.substring(14), method);
            if (path.equals("/files/limits") && method.equals("GET")) {
                throw new Reply(200, JSON.createObjectNode().put("max_upload_bytes", helper.maxUpload));
            }
            if (path.equals("/files/upload") && method.equals("POST")) upload(request);
            if (path.equals("/files/download") && method.equals("GET")) {
                download(request, response, callback);
                return true;
            }
            if (path.equals("/camera/frame") && method.equals("POST")) frame(request, token);
            if (path.equals("/camera/audio") && method.equals("POST")) audio(request, token);
            if (path.equals("/camera/stop") && method.equals("POST")) stop(token);
            throw new Reply(404, "not found");
        } catch (Reply r) {
            reply(response, callback, r.status, r.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(response, callback, e.getMessage() != null && e.getMessage().contains("No space") ? 507 : 500, "failed");
        }
        return true;
    }

    private static void reply(Response response, Callback callback, int status, Object body) {
        response.setStatus(status);
        if (body == null) {
            callback.succeeded();
            return;
        }
        String text;
        if (body instanceof String s) {
            response.getHeaders().put("Content-Type", "text/plain; charset=utf-8");
            text = s + "\n";
        } else {
            response.getHeaders().put("Content-Type", "application/json");
            text = body.toString();
        }
        Content.Sink.write(response, true, text, callback);
    }

    // ---- file list, offers, limits ----

    /** The files under the folders (the shared folder and what phones uploaded), as [{id, name, size}]. */
    private ArrayNode listing(Path... dirs) throws IOException {
        ArrayNode list = JSON.createArrayNode();
        for (Path dir : dirs) for (Path p : Desk.walk(dir)) {
            list.addObject().put("id", helper.desk.sha256(p)).put("name", p.getFileName().toString()).put("size", Files.size(p));
        }
        return list;
    }

    private Path find(String id, Path... dirs) throws IOException {
        for (Path dir : dirs) for (Path p : Desk.walk(dir)) if (helper.desk.sha256(p).equals(id)) return p;
        return null;
    }

    private void offer(String id, String method) throws Exception {
        if (!SHA256.matcher(id).matches()) throw new Reply(400, "bad id");
        Path offered = find(id, offers);
        if (offered == null) throw new Reply(404, "no such offer");
        if (method.equals("POST")) {
            Path target = unique(files, offered.getFileName().toString());
            Files.move(offered, target);
            helper.log("offer.accept", target.getFileName().toString());
        } else if (method.equals("DELETE")) {
            Files.delete(offered);
            helper.log("offer.discard", offered.getFileName().toString());
        } else {
            throw new Reply(405, "method not allowed");
        }
        throw new Reply(204, null);
    }

    // ---- upload: POST /files/upload?name=&size= with X-Transfer-ID and Range: bytes=<offset>- ----

    private void upload(Request request) throws Exception {
        var query = Request.extractQueryParameters(request);
        String name = query.getValue("name");
        String transfer = request.getHeaders().get("X-Transfer-ID");
        Matcher range = RANGE.matcher(String.valueOf(request.getHeaders().get("Range")));
        long size;
        try {
            size = Long.parseLong(String.valueOf(query.getValue("size")));
        } catch (NumberFormatException e) {
            throw new Reply(400, "bad size");
        }
        if (name == null || name.isBlank() || name.length() > 1024 || size < 0 || transfer == null
            || !transfer.matches("[A-Za-z0-9_-]{1,80}") || !range.matches() || !range.group(2).isEmpty()) {
            throw new Reply(400, "bad upload request");
        }
        if (size > helper.maxUpload) throw new Reply(413, "too large");
        long offset = Long.parseLong(range.group(1));
        Upload upload;
        synchronized (transfers) {
            upload = transfers.computeIfAbsent(transfer, k -> new Upload(name, size));
        }
        if (upload.size != size || !upload.name.equals(name)) throw new Reply(400, "transfer id reused");
        synchronized (upload) {
            Path part = partials.resolve(transfer + ".part");
            if (upload.sha256 != null) throw new Reply(200, receipt(upload, size));
            long held = Files.exists(part) ? Files.size(part) : 0;
            if (offset != held) {
                // An empty request asks where to go on; a body at the wrong offset is refused.
                throw new Reply(request.getLength() == 0 ? 200 : 409, receipt(upload, held));
            }
            if (request.getLength() > size - held) throw new Reply(400, "body past the declared size");
            try (InputStream in = Request.asInputStream(request);
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                byte[] buffer = new byte[1 << 16];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (held + n > size) {
                        out.close();
                        try (FileChannel c = FileChannel.open(part, StandardOpenOption.WRITE)) {
                            c.truncate(offset);
                        }
                        throw new Reply(400, "body past the declared size");
                    }
                    out.write(buffer, 0, n);
                    held += n;
                }
            }
            if (held == size) {
                if (!Files.exists(part)) Files.createFile(part);
                upload.sha256 = helper.desk.sha256(part);
                Path target = unique(uploads, upload.name);
                Files.move(part, target);
                upload.storedName = target.getFileName().toString();
                helper.log("upload", JSON.createObjectNode().put("name", upload.storedName).put("size", size)
                    .put("sha256", upload.sha256).toString());
            }
            throw new Reply(200, receipt(upload, held));
        }
    }

    private static ObjectNode receipt(Upload upload, long offset) {
        ObjectNode r = JSON.createObjectNode().put("offset", upload.sha256 != null ? upload.size : offset)
            .put("complete", upload.sha256 != null);
        if (upload.sha256 != null) r.put("name", upload.storedName).put("sha256", upload.sha256);
        return r;
    }

    /** dir/name with the name reduced to a plain file name, and " (n)" added when it is taken. */
    private static Path unique(Path dir, String name) {
        String plain = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
            .replaceAll("[\\p{Cntrl}]", "").strip();
        if (plain.isEmpty() || plain.equals(".") || plain.equals("..") || plain.startsWith(".")) plain = "upload" + plain;
        if (plain.length() > 200) plain = plain.substring(0, 200);
        int dot = plain.lastIndexOf('.');
        String stem = dot > 0 ? plain.substring(0, dot) : plain, ext = dot > 0 ? plain.substring(dot) : "";
        Path target = dir.resolve(plain);
        for (int i = 1; Files.exists(target); i++) target = dir.resolve(stem + " (" + i + ")" + ext);
        return target;
    }

    // ---- download: GET /files/download?id=<sha256>, optional Range: bytes=<start>- ----

    private void download(Request request, Response response, Callback callback) throws Exception {
        String id = Request.extractQueryParameters(request).getValue("id");
        if (id == null || !SHA256.matcher(id).matches()) throw new Reply(400, "bad id");
        Path file = find(id, files, uploads);
        if (file == null) throw new Reply(404, "no such file");
        long size = Files.size(file), start = 0, end = size - 1;
        String range = request.getHeaders().get("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches()) throw new Reply(416, "bad range");
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size || start > end) {
                response.getHeaders().put("Content-Range", "bytes */" + size);
                throw new Reply(416, "range not satisfiable");
            }
        }
        response.setStatus(range != null ? 206 : 200);
        if (range != null) response.getHeaders().put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        response.getHeaders().put("Content-Type", "application/octet-stream");
        response.getHeaders().put("Accept-Ranges", "bytes");
        response.getHeaders().put("X-Content-SHA256", id);
        response.getHeaders().put("Content-Length", String.valueOf(end - start + 1));
        try (FileChannel channel = FileChannel.open(file); OutputStream out = Content.Sink.asOutputStream(response)) {
            channel.position(start);
            InputStream in = Channels.newInputStream(channel);
            byte[] buffer = new byte[1 << 16];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            callback.failed(e);
            return;
        }
        callback.succeeded();
    }

    // ---- camera feed ----

    /** Claims the camera for this token; 409 while another device sent a frame in the last 3 s. */
    private synchronized void claim(String token) throws Reply {
        long now = System.currentTimeMillis();
        if (streamer != null && !streamer.equals(token) && now - lastFrame < 3000) throw new Reply(409, "camera busy");
        if (!token.equals(streamer)) {
            streamer = token;
            frameCount = 0;
            helper.log("camera.start", "{}");
        }
        lastFrame = now;
    }

    private void frame(Request request, String token) throws Exception {
        byte[] jpeg;
        try (InputStream in = Request.asInputStream(request)) {
            jpeg = in.readNBytes(MAX_JPEG + 1);
        }
        if (jpeg.length > MAX_JPEG) throw new Reply(413, "frame too large");
        if (jpeg.length < 4 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8) throw new Reply(400, "not a JPEG");
        claim(token);
        Path temp = camera.resolve("latest.jpg.tmp");
        synchronized (this) {
            Files.write(temp, jpeg);
            Files.move(temp, camera.resolve("latest.jpg"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            frameCount++;
            Files.writeString(camera.resolve("frames.txt"), frameCount + "\n");
        }
        throw new Reply(204, null);
    }

    private void audio(Request request, String token) throws Exception {
        claim(token);
        long total = 0;
        try (InputStream in = Request.asInputStream(request);
             OutputStream out = Files.newOutputStream(camera.resolve("audio.pcm"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            byte[] buffer = new byte[1 << 14];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                synchronized (this) {
                    lastFrame = System.currentTimeMillis();
                }
            }
        }
        helper.log("camera.audio", JSON.createObjectNode().put("bytes", total).toString());
        throw new Reply(204, null);
    }

    private synchronized void stop(String token) throws Reply {
        if (token.equals(streamer)) {
            helper.log("camera.stop", JSON.createObjectNode().put("frames", frameCount).toString());
            streamer = null;
        }
        throw new Reply(204, null);
    }
}
