// Stand-in for the computer helper program of the dev.ralvilia app: the control channel, one
// WebSocket per phone at wss://HOST:PORT/ws, one JSON frame {"v":1,"t":..,"id":..,"d":{..}} per text message.
package dev.ralvilia.stubs.helper;

import static dev.ralvilia.stubs.helper.Helper.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Set;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Handles one WebSocket session. Each text message is parsed as a JSON frame and checked for
 * version 1, a known type, an object d, and an id of 1 to 80 characters when one is present and
 * not null; any failure gets a bad_frame error. A hello frame pairs the session with a known token
 * or with a pairing code that earns a new token. Until then, any other frame gets hello_required
 * and the socket closes. Once paired, frames outside READS are logged before dispatch hands them
 * to Desk, and a Desk.Problem becomes an error frame carrying its code.
 */
public final class Control implements Session.Listener.AutoDemanding {
    static final int MAX_FRAME = 8 * 1024 * 1024;
    static final Set<String> TYPES = Set.of("movie.cmd", "movie.result", "hello", "welcome", "error", "mouse.move",
        "mouse.button", "mouse.scroll", "key.text", "key.press", "key.combo", "media.cmd", "present.cmd",
        "power.cmd", "clip.get", "clip.data", "clip.set", "app.list", "app.launch", "ping", "pong",
        "clip.history", "clip.history.data", "clip.use", "clip.pin", "clip.delete", "link.open", "meeting.cmd",
        "cmd.list", "cmd.run", "cmd.result", "fs.list", "screen.pointer", "key.edit", "screen.capture",
        "screen.image", "notif.post", "proximity.arm", "proximity.state");
    static final String CAPABILITIES = "media file readiness movies_vlc meeting presentation clipboard clip_history"
        + " power proximity apps commands fs fs_search file_offers live_typing screenshots camera camera_audio"
        + " notifications";
    /** Inbound frames that only read state; every other frame is written to actions.log. */
    static final Set<String> READS = Set.of("ping", "pong", "hello", "clip.get", "clip.history", "app.list",
        "cmd.list", "fs.list", "proximity.state", "screen.capture");

    private final Helper helper;
    private Session session;
    private boolean paired;

    Control(Helper helper) {
        this.helper = helper;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        this.session = session;
    }

    @Override
    public void onWebSocketText(String text) {
        JsonNode frame;
        try {
            if (text.length() > MAX_FRAME) throw new IllegalArgumentException();
            frame = JSON.readTree(text);
        } catch (Exception e) {
            send("error", null, error("bad_frame"));
            return;
        }
        JsonNode id = frame.get("id");
        String rid = id != null && id.isTextual() && id.asText().length() <= 80 && !id.asText().isEmpty()
            ? id.asText() : null;
        String t = frame.path("t").asText("");
        if (frame.path("v").asInt(0) != 1 || !TYPES.contains(t) || !frame.path("d").isObject()
            || (id != null && !id.isNull() && rid == null)) {
            send("error", rid, error("bad_frame"));
            return;
        }
        ObjectNode d = (ObjectNode) frame.get("d");
        if (t.equals("hello")) {
            hello(rid, d);
            return;
        }
        if (!paired) {
            send("error", rid, error("hello_required"));
            session.close();
            return;
        }
        if (!READS.contains(t)) helper.log(t, loggable(t, d));
        try {
            dispatch(t, rid, d);
        } catch (Desk.Problem p) {
            send("error", rid, error(p.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send("error", rid, error("failed"));
        }
    }

    private void hello(String id, ObjectNode d) {
        String deviceId = d.path("device_id").asText("");
        if (deviceId.isEmpty() || deviceId.length() > 200) {
            refuse(id, "bad_request");
            return;
        }
        String token = d.path("token").asText(null);
        ObjectNode welcome = JSON.createObjectNode();
        welcome.put("server_name", helper.name).put("os", "Linux");
        welcome.putArray("capabilities").addAll(
            java.util.Arrays.stream(CAPABILITIES.split(" ")).map(JSON.getNodeFactory()::textNode).toList());
        helper.macs.forEach(welcome.putArray("macs")::add);
        if (token != null) {
            if (!helper.knownToken(token)) {
                refuse(id, "bad_token");
                return;
            }
        } else {
            String problem = helper.checkCode(d.path("code").asText(""));
            if (problem != null) {
                refuse(id, problem);
                return;
            }
            try {
                token = helper.issueToken(deviceId);
            } catch (java.io.IOException e) {
                refuse(id, "storage");
                return;
            }
        }
        welcome.put("token", token);
        paired = true;
        send("welcome", id, welcome);
    }

    private void dispatch(String t, String id, ObjectNode d) throws Exception {
        Desk desk = helper.desk;
        switch (t) {
            case "ping" -> {
                ObjectNode pong = JSON.createObjectNode();
                if (d.path("readiness").asBoolean(false)) pong.put("plugged_in", true).put("ac_sleep_seconds", 0);
                send("pong", id, pong);
            }
            case "key.text", "key.edit", "key.press" -> desk.typed(t, d);
            case "movie.cmd" -> send("movie.result", id, JSON.createObjectNode().put("ok", Desk.MOVIE.contains(d.path("cmd").asText())));
            case "clip.set" -> desk.clipSet(d);
            case "clip.get" -> send("clip.data", id, desk.clipGet(d.path("kind").asText()));
            case "clip.history" -> send("clip.history.data", id, desk.history(d.path("query").asText("")));
            case "clip.use", "clip.pin", "clip.delete" -> send("clip.history.data", id, desk.clipChange(t, d));
            case "app.list" -> send("app.list", id, desk.apps());
            case "app.launch" -> desk.launch(d.path("id").asText(""));
            case "cmd.list" -> send("cmd.list", id, desk.commands());
            case "cmd.run" -> {
                Desk.Command command = desk.command(d.path("id").asText(""), d.path("confirm").asBoolean(false));
                new Thread(() -> send("cmd.result", id, desk.run(command)), "cmd-run").start();
            }
            case "proximity.arm" -> {
                desk.armed = d.path("armed").asBoolean(false);
                send("proximity.state", id, JSON.createObjectNode().put("armed", desk.armed));
            }
            case "proximity.state" -> send("proximity.state", id, JSON.createObjectNode().put("armed", desk.armed));
            case "fs.list" -> send("fs.list", id, desk.fsList(d));
            case "screen.capture" -> send("screen.image", id, JSON.createObjectNode().put("data", desk.screenshot(d.path("monitor").asInt(0))));
            case "pong" -> { }
            default -> { } // input, media, presentation, power, meeting, link, notification: logged above
        }
    }

    /** The d JSON for actions.log, with clipboard image data replaced by its length. */
    private static String loggable(String t, ObjectNode d) {
        if (t.equals("clip.set") && d.path("kind").asText().equals("image")) {
            ObjectNode copy = d.deepCopy();
            copy.put("data", "<" + d.path("data").asText().length() + " base64 chars>");
            return copy.toString();
        }
        return d.toString();
    }

    /** A refused hello: the error frame, then the socket is closed. */
    private void refuse(String id, String code) {
        paired = false;
        send("error", id, error(code));
        session.close(1000, code, Callback.NOOP);
    }

    static ObjectNode error(String code) {
        return JSON.createObjectNode().put("code", code);
    }

    void send(String t, String id, ObjectNode d) {
        ObjectNode frame = JSON.createObjectNode();
        frame.put("v", 1).put("t", t);
        if (id != null) frame.put("id", id);
        frame.set("d", d);
        Session s = session;
        if (s == null || !s.isOpen()) return;
        synchronized (this) {
            s.sendText(frame.toString(), Callback.NOOP);
        }
    }
}
