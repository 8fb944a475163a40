/*
 * Runs a small HTTP server on the first free port from 8111 to 8119 that serves the games page and
 * logo to phones holding the shared key, and upgrades /ws requests to WebSocket sessions. Each
 * accepted socket gets its own thread. play() gives the socket a seat under a number from phoneOf,
 * reads frames until close or failure, and posts arrivals, messages and departures to the listener
 * on the main thread. Frames from sendTo queue on the single sender executor and are written under
 * a lock on the session's output stream, the same lock play() takes for pongs. url() reports an
 * address only after start() has bound a port.
 */
package com.lanlanex.tv.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lanlanex.tv.net.MiniHttp;
import com.lanlanex.tv.net.WebSocket;
import com.lanlanex.tv.theme.Themes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serves the games page to the phones and carries their WebSocket frames.
 *
 *  One socket per phone at a time; a reconnect simply displaces the old
 *  socket.
 *
 *  Thread model: a plain accept loop per {@link #start}; one handler thread
 *  per connection; all outgoing frames leave through one {@link #sender}
 *  thread behind the per-session write lock; all listener callbacks land on
 *  the main thread. */
public final class GameServer {

    public interface Listener {
        /** Main thread. */
        void onCame(int phone);
        /** Main thread. */
        void onMessage(int phone, GameWire.In msg);
        /** Main thread. */
        void onGone(int phone);
    }

    /**
     * The key is kept under this preference name, so the key part of the phones' URL stays the
     * same between launches.
     */
    private static final String KEY_PREF = "games_key";
    private static final int FIRST_PORT = 8111;
    private static final int LAST_PORT  = 8119;

    private final Context ctx;
    private final String key;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private static final int MAX_PHONES = 8;

    /**
     * One live WebSocket connection; its out stream is also its write lock, shared by send() and
     * the pong reply in play().
     */
    private static final class Session {
        final int phone;
        final Socket socket;
        final OutputStream out;
        Session(int phone, Socket socket, OutputStream out) {
            this.phone = phone; this.socket = socket; this.out = out;
        }
    }

    /**
     * Seated phones by number, guarded by synchronizing on the map itself; play() caps its size at
     * MAX_PHONES.
     */
    private final Map<Integer, Session> sessions = new HashMap<>();

    /** clientId → phone number, for this process's lifetime. */
    private final Map<String, Integer> phones = new HashMap<>();
    /**
     * Only grows, so a number is never handed out twice within the process.
     */
    private int lastPhone;

    private volatile boolean running;
    private int port = -1;
    private ServerSocket server;

    public GameServer(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        SharedPreferences p = this.ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
        String k = p.getString(KEY_PREF, "");
        // A stored key that is not exactly 12 characters long is replaced by a fresh
        // MiniHttp.key() and saved.
        if (k.length() != 12) {
            k = MiniHttp.key();
            p.edit().putString(KEY_PREF, k).apply();
        }
        key = k;
    }

    /** @throws Exception if no port in the range is free. */
    public synchronized void start() throws Exception {
        // Tries the nine ports in order and keeps the first that binds; if none binds, server
        // stays null and start() throws.
        for (int p = FIRST_PORT; p <= LAST_PORT; p++) {
            try { server = new ServerSocket(p); port = p; break; }
            catch (Exception ignored) { }
        }
        if (server == null) throw new Exception("no free port");
        running = true;
        Thread t = new Thread(this::acceptLoop, "games-server");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        // Sessions are copied and cleared under the lock, then closed outside it; with the seats
        // already empty, each play() finally posts no onGone.
        List<Session> ss;
        synchronized (sessions) {
            ss = new ArrayList<>(sessions.values());
            sessions.clear();
        }
        for (Session s : ss) try { s.socket.close(); } catch (Exception ignored) { }
        sender.shutdownNow();
    }

    /** The URL for the phones, or null with no LAN up. */
    public String url() {
        String ip = MiniHttp.localIp();
        // port stays -1 until start() binds, so the URL is null before then too; the key rides in
        // the k parameter that handle() checks.
        return ip == null || port < 0 ? null
                : "http://" + ip + ":" + port + "/?k=" + key;
    }

    /** Queue a frame for one phone; no-op if it is not there now. */
    public void sendTo(int phone, String frame) {
        Session s;
        synchronized (sessions) { s = sessions.get(phone); }
        if (s == null || sender.isShutdown()) return;
        // Writing happens on the sender thread, so callers, including the main thread, never block
        // on the network.
        sender.execute(() -> send(s, frame));
    }

    /** Write one frame; a dead socket closes so its reader can clean up. */
    private static void send(Session s, String frame) {
        // A failed write closes the socket, which makes the blocked read in play() fail and run
        // its cleanup.
        try { synchronized (s.out) { WebSocket.text(s.out, frame); } }
        catch (Exception e) { try { s.socket.close(); } catch (Exception ignored) { } }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = server.accept();
                // play() replaces this with 45 s once the WebSocket is open; plain page requests
                // keep it.
                c.setSoTimeout(15000);                    // handshake deadline only
                c.setTcpNoDelay(true);
                Thread t = new Thread(() -> handle(c), "games-page");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // stop() closes the server so accept() throws; with running false the loop ends,
                // otherwise the error is skipped and accepting continues.
                if (!running) return;
            }
        }
    }

    private void handle(Socket socket) {
        // try-with-resources closes the socket on every exit, so each plain request gets exactly
        // one response and play() returning ends the connection.
        try (Socket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream());
            MiniHttp.Request rq = MiniHttp.read(in, 1024);
            if (rq == null) return;
            // Every path, the page included, needs the key in k and a GET; anything else gets a
            // bare 403.
            if (!key.equals(rq.param("k")) || !rq.method.equals("GET")) {
                MiniHttp.html(out, 403, "");
                return;
            }
            if (rq.path.equals("/ws") && WebSocket.wanted(rq)) {
                play(s, in, out, rq);
            } else if (rq.path.equals("/logo.png")) {
                MiniHttp.respond(out, 200, "image/png", asset("lanlanex-logo.png"));
            } else if (rq.path.equals("/")) {
                // The template is filled per request, so language and direction follow
                // Themes.isArabic at that moment.
                String page = new String(asset("games.html"), StandardCharsets.UTF_8);
                boolean ar = Themes.isArabic(ctx);
                MiniHttp.html(out, 200, page
                        .replace("__LANG__", ar ? "ar" : "en")
                        .replace("__DIR__", ar ? "rtl" : "ltr")
                        .replace("__KEY__", key));
            } else {
                MiniHttp.html(out, 404, "");
            }
        } catch (Throwable ignored) { }
    }

    private void play(Socket socket, InputStream in, OutputStream out,
            MiniHttp.Request rq) throws Exception {
        // The c parameter is the client id; the same valid id maps back to the same number, so a
        // reconnect reclaims its own seat.
        int phone = phoneOf(rq.param("c"));
        Session me = new Session(phone, socket, out);
        Session old;
        synchronized (sessions) {
            old = sessions.get(phone);
            // At most MAX_PHONES phones at once; a reconnect takes over its own seat.
            if (old == null && sessions.size() >= MAX_PHONES) {
                MiniHttp.html(out, 503, "");
                return;
            }
            sessions.put(phone, me);
        }
        // The displaced socket is closed after the lock is released; its play() loop then fails
        // and its finally finds the seat no longer holds it.
        if (old != null) try { old.socket.close(); } catch (Exception ignored) { }
        try {
            WebSocket.handshake(out, rq);
            // A phone that sends nothing for 45 s makes the socket read time out, ending the loop
            // through the exception.
            socket.setSoTimeout(45000);
            main.post(() -> listener.onCame(phone));

            while (running) {
                WebSocket.Frame f = WebSocket.read(in, 340);
                // A null frame means the stream ended; both it and a close frame leave the loop
                // normally.
                if (f == null || f.opcode == 8) break;              // close
                if (f.opcode == 9) {                                // ping → pong
                    synchronized (out) { WebSocket.write(out, 10, f.payload); }
                } else if (f.opcode == 1) {                         // text
                    GameWire.In msg = GameWire.parse(f.text());
                    // Unparsable text and messages of kind 'p' are dropped here and never reach
                    // the listener.
                    if (msg == null || msg.kind == 'p') continue;
                    main.post(() -> listener.onMessage(phone, msg));
                }
            }
        } finally {
            // Only my own socket may empty my seat — a raced reconnect must
            // not orphan the seat it just took.
            boolean mine;
            synchronized (sessions) {
                mine = sessions.get(phone) == me;
                if (mine) sessions.remove(phone);
            }
            if (mine) main.post(() -> listener.onGone(phone));
        }
    }

    private int phoneOf(String clientId) {
        synchronized (phones) {
            // Example: "abc123" first gets 1, "zz9999" gets 2, then "abc123" again gets 1; an id
            // failing the pattern gets a new number each time and is never remembered.
            boolean valid = clientId.matches("[a-z0-9]{6,16}");
            Integer n = valid ? phones.get(clientId) : null;
            if (n == null) {
                n = ++lastPhone;
                // Keep the map bounded so forged ids cannot grow it without limit.
                if (phones.size() >= 64) phones.clear();
                if (valid) phones.put(clientId, n);
            }
            return n;
        }
    }

    private byte[] asset(String name) throws Exception {
        try (java.io.InputStream in = ctx.getAssets().open(name);
             java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toByteArray();
        }
    }
}
