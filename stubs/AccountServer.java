/*
 * A STAND-IN for the owner's account service (sign-in and billing), which is not rebuilt here.
 * It lets the TV's remote-control code run on this machine: pairing with a user code, polling,
 * forgetting, and the hello, inbox, state and apps calls of remote.RemoteService; plus an owner
 * side that stands in for the owner's phone (approve a code, queue a command for a linked TV).
 * The Pro pass is never open: every hello answers "open": false.
 *
 *     java stubs/AccountServer.java [PORT]        (default 8700, on 127.0.0.1)
 *
 * Point the TV at it with the api_base setting, e.g. -Dapi_base=http://127.0.0.1:8700 for Start.
 * Owner side:
 *     POST /owner/approve  {"userCode":"ABC123","ownerName":"Sara","name":"Living room"}
 *     POST /owner/command  {"deviceId":"…","type":"lock","pin":"1234","message":"…"}
 *                          type lock | unlock | message (text, from, seconds) | home
 *     GET  /owner/device?deviceId=…   the TV's last state and apps
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    static final class Device {
        String deviceCode, userCode, deviceId, token, ownerName = "", name = "";
        boolean approved;
        long expires;
        int version;
        long wake;
        String state = "{}", apps = "[]";
        final List<String> commands = new ArrayList<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Device> byCode = new HashMap<>(), byUser = new HashMap<>(),
            byToken = new HashMap<>(), byId = new HashMap<>();
    private static long seq;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AccountServer::handle);
        server.start();
        System.out.println("account stand-in on http://127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String body = read(x.getRequestBody());
            Map<String, String> in = fields(body);
            long now = System.currentTimeMillis();
            switch (path) {
                case "/api/tv/pair": {
                    Device d = new Device();
                    d.deviceCode = hex(16);
                    d.userCode = code();
                    d.expires = now + 600_000;
                    byCode.put(d.deviceCode, d);
                    byUser.put(d.userCode, d);
                    send(x, 200, "{\"deviceCode\":\"" + d.deviceCode + "\",\"userCode\":\"" + d.userCode
                            + "\",\"expiresIn\":600,\"interval\":2,\"linkPath\":\"/tv/remote\"}");
                    return;
                }
                case "/api/tv/pair/poll": {
                    Device d = byCode.get(in.getOrDefault("deviceCode", ""));
                    if (d == null || d.expires < now) { send(x, 404, "{\"error\":\"expired\"}"); return; }
                    if (!d.approved) { send(x, 200, "{\"state\":\"pending\"}"); return; }
                    byCode.remove(d.deviceCode);
                    send(x, 200, "{\"state\":\"linked\",\"deviceId\":\"" + d.deviceId + "\",\"token\":\"" + d.token
                            + "\",\"ownerName\":" + quote(d.ownerName) + ",\"name\":" + quote(d.name) + "}");
                    return;
                }
                case "/tv/remote":
                    send(x, 200, "<!doctype html><p>Stand-in: approve the code with POST /owner/approve.</p>");
                    return;
                case "/owner/approve": {
                    Device d = byUser.remove(in.getOrDefault("userCode", "").toUpperCase());
                    if (d == null) { send(x, 404, "{\"error\":\"no-such-code\"}"); return; }
                    d.approved = true;
                    d.deviceId = hex(8);
                    d.token = hex(24);
                    d.ownerName = in.getOrDefault("ownerName", "Owner");
                    d.name = in.getOrDefault("name", "TV");
                    byToken.put(d.token, d);
                    byId.put(d.deviceId, d);
                    send(x, 200, "{\"deviceId\":\"" + d.deviceId + "\"}");
                    return;
                }
                case "/owner/command": {
                    Device d = byId.get(in.getOrDefault("deviceId", ""));
                    if (d == null) { send(x, 404, "{\"error\":\"no-such-device\"}"); return; }
                    String type = in.getOrDefault("type", "");
                    StringBuilder c = new StringBuilder("{\"seq\":" + (++seq) + ",\"type\":" + quote(type)
                            + ",\"until\":" + (now + 600_000));
                    if (type.equals("lock")) {
                        String pin = in.getOrDefault("pin", "");
                        String salt = hex(8);
                        c.append(",\"salt\":\"").append(salt).append("\",\"hash\":\"").append(sha256(salt + pin))
                                .append("\",\"length\":").append(pin.length())
                                .append(",\"message\":").append(quote(in.getOrDefault("message", "")));
                    } else if (type.equals("message")) {
                        c.append(",\"text\":").append(quote(in.getOrDefault("text", "")))
                                .append(",\"from\":").append(quote(in.getOrDefault("from", d.ownerName)))
                                .append(",\"seconds\":").append(in.getOrDefault("seconds", "30"));
                    }
                    d.commands.add(c.append('}').toString());
                    d.version++;
                    send(x, 200, "{\"seq\":" + seq + "}");
                    return;
                }
                case "/owner/device": {
                    String q = x.getRequestURI().getQuery();
                    Device d = byId.get(q == null ? "" : q.replace("deviceId=", ""));
                    if (d == null) { send(x, 404, "{\"error\":\"no-such-device\"}"); return; }
                    send(x, 200, "{\"state\":" + d.state + ",\"apps\":" + d.apps + "}");
                    return;
                }
                default:
                    break;
            }
            // Everything else is the TV's, behind its token.
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Device d = auth == null ? null : byToken.get(auth.replace("Bearer ", ""));
            if (d == null) { send(x, 401, "{\"error\":\"unauthorized\"}"); return; }
            switch (path) {
                case "/api/tv/hello":
                    send(x, 200, "{\"name\":" + quote(d.name) + ",\"owner\":" + quote(d.ownerName)
                            + ",\"open\":false,\"inbox\":\"/api/tv/inbox\",\"inboxUntil\":" + (now + 3_600_000) + "}");
                    return;
                case "/api/tv/inbox": {
                    String etag = "\"v" + d.version + "\"";
                    x.getResponseHeaders().set("ETag", etag);
                    if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
                        x.sendResponseHeaders(304, -1);
                        x.close();
                        return;
                    }
                    send(x, 200, "{\"wake\":" + d.wake + ",\"commands\":[" + String.join(",", d.commands) + "]}");
                    return;
                }
                case "/api/tv/state":
                    d.state = body.isEmpty() ? "{}" : body;
                    send(x, 200, "{}");
                    return;
                case "/api/tv/apps": {
                    Matcher m = Pattern.compile("\"apps\"\\s*:\\s*(\\[.*\\])").matcher(body);
                    d.apps = m.find() ? m.group(1) : "[]";
                    send(x, 200, "{}");
                    return;
                }
                case "/api/tv/device/forget":
                    byToken.remove(d.token);
                    byId.remove(d.deviceId);
                    send(x, 200, "{}");
                    return;
                default:
                    send(x, 404, "{\"error\":\"not-found\"}");
            }
        } catch (Exception e) {
            try { send(x, 500, "{\"error\":\"server\"}"); } catch (Exception ignored) { }
        }
    }

    /** The top-level string, number and boolean fields of a flat JSON object. */
    static Map<String, String> fields(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))").matcher(json);
        while (m.find()) out.put(m.group(1), m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3));
        return out;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    static String code() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) s.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return s.toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            s.append(String.format("%02x", v));
        return s.toString();
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange x, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        x.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
