package com.lanlanex.tv.draw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanlanex.tv.net.MiniHttp;
import com.lanlanex.tv.net.WebSocket;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.qr.QrDraw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The draw server. Serves the draw page, its logo and a QR code of its own URL over HTTP, and takes
 * draw lines from phones over a WebSocket. Every request must carry the saved key.
 *
 * Phones are told apart by the browser key they send, so a reconnect keeps its owner number. Up to
 * MAX_PHONES sessions are open at once; a further one is told the room is full.
 */
public final class DrawServer {

    /**
     * All calls are posted to the main looper and arrive in the order they were posted.
     */
    public interface Listener {
        void onOp(int owner, DrawProtocol.Op stroke);
        void onClients(int count, int lastOwner); // lastOwner is the owner that left, or -1 when no owner left
        List<String> hello(int owner);            // lines for a newly joined phone, called on the main thread
    }

    /** Most phones connected at once. */
    public static final int MAX_PHONES = 6;

    /** Ports tried in order. */
    private static final int FIRST_PORT = 8101, LAST_PORT = 8109;

    private static final String KEY_PREF = "draw_key";

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final List<Session> sessions = new ArrayList<>();
    /** Owner number by browser key, so a reconnect keeps its number. Bounded to 64 entries. */
    private final Map<String, Integer> owners = new HashMap<>();
    private int lastOwner;
    private final String key;

    private volatile boolean running;
    private ServerSocket server;
    private int port = -1;

    public DrawServer(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        SharedPreferences sp = this.ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
        String k = sp.getString(KEY_PREF, "");
        // A stored key that is not 12 characters long is replaced and saved, so the URL stays the
        // same across restarts once set.
        if (k.length() != 12) { k = MiniHttp.key(); sp.edit().putString(KEY_PREF, k).apply(); }
        key = k;
    }

    public synchronized void start() throws Exception {
        // The first free port wins, and the QR URL carries whichever one it was.
        for (int p = FIRST_PORT; p <= LAST_PORT; p++) {
            try { server = new ServerSocket(p); port = p; break; }
            catch (Exception ignored) { }
        }
        // server is still null when all nine ports are taken.
        if (server == null) throw new Exception("no free port");
        running = true;
        Thread t = new Thread(new Runnable() { @Override public void run() { acceptLoop(); } }, "draw-server");
        t.setDaemon(true); t.start();
    }

    public synchronized void stop() {
        // Cleared first so acceptLoop takes the exception from the closed ServerSocket as the
        // signal to end.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        final List<Session> open;
        synchronized (sessions) { open = new ArrayList<>(sessions); }
        // Queued behind the pending sends so the final frames go out before the sockets close.
        final Runnable closeAll = new Runnable() {
            @Override public void run() {
                for (Session s : open) try { s.socket.close(); } catch (Exception ignored) { }
            }
        };
        // If the executor already refuses work, the sockets are closed here instead.
        try { sender.execute(closeAll); } catch (Exception e) { closeAll.run(); }
        sender.shutdown();
        // A send stuck on a slow phone would hold back the queued close. After two seconds the
        // sockets are closed from here and the executor is interrupted.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
                closeAll.run();
                sender.shutdownNow();
            }
        }, "draw-stop");
        t.setDaemon(true); t.start();
    }

    public int phones() { synchronized (sessions) { return sessions.size(); } }

    /** The URL the on-screen QR points at, or null when there is no local address or port. */
    public String url() {
        String ip = MiniHttp.localIp();
        return ip == null || port < 0 ? null : "http://" + ip + ":" + port + "/?k=" + key;
    }

    // ---- outbound -------------------------------------------------------------------------------

    /** Sends to every ready player but the given owner. */
    public void broadcast(String line, final int except) {
        final List<Session> target = new ArrayList<>();
        synchronized (sessions) {
            // ready is set only after the hello is queued, so any broadcast that sees it queues
            // behind the hello on the one sender thread.
            for (Session s : sessions) if (s.ready && s.owner != except) target.add(s);
        }
        if (target.isEmpty()) return;
        final List<String> one = Collections.singletonList(line);
        // Writes run on the single sender thread, so the caller never blocks on a socket and lines
        // keep their order.
        queue(new Runnable() { @Override public void run() { for (Session s : target) send(s, one); } });
    }

    /**
     * After stop() the executor rejects work, and such sends are dropped.
     */
    private void queue(Runnable r) { try { sender.execute(r); } catch (Exception ignored) { } }

    private static void send(Session s, List<String> lines) {
        try {
            // Locked per stream because the reader thread also writes pong frames to it.
            synchronized (s.out) {
                // Opcode 1: text frame.
                for (String l : lines) WebSocket.frame(s.out, 1, l.getBytes(StandardCharsets.UTF_8));
                s.out.flush();
            }
        } catch (Exception e) {
            // Closing the socket makes that session's next read fail, which ends the session and
            // removes it.
            try { s.socket.close(); } catch (Exception ignored) { }
        }
    }

    // ---- inbound --------------------------------------------------------------------------------

    private void acceptLoop() {
        while (running) {
            try {
                final Socket sock = server.accept();
                // 15 s to send the HTTP request. draw() raises this once the socket is upgraded.
                sock.setSoTimeout(15000);
                sock.setTcpNoDelay(true);
                Thread t = new Thread(new Runnable() { @Override public void run() { handle(sock); } }, "draw-page");
                t.setDaemon(true); t.start();
            } catch (Exception e) {
                if (!running) return;
            }
        }
    }

    private void handle(Socket sock) {
        // Closing here ends every request, including a WebSocket session once draw() returns.
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            MiniHttp.Request req = MiniHttp.read(in, 1024);
            if (req == null) return;
            // Every path, assets and /ws included, needs the key. Anything but GET is refused the
            // same way.
            if (!key.equals(req.param("k")) || !req.method.equals("GET")) { MiniHttp.html(out, 403, ""); return; }

            if (req.path.equals("/ws") && WebSocket.wanted(req)) { draw(s, in, out, req); return; }
            if (req.path.equals("/logo.png")) {
                MiniHttp.respond(out, 200, "image/png", asset("lanlanex-logo.png")); return;
            }
            if (req.path.equals("/qr.png")) {
                String u = url();
                if (u == null) { MiniHttp.html(out, 404, ""); return; }
                // Drawn per request, since url() depends on the current local address.
                Bitmap bmp = QrDraw.toBitmap(u, 480, 0xFFFFFFFF, 0xFF161012);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
                bmp.recycle();
                MiniHttp.respond(out, 200, "image/png", png.toByteArray()); return;
            }
            if (!req.path.equals("/")) { MiniHttp.html(out, 404, ""); return; }

            String html = new String(asset("draw.html"), StandardCharsets.UTF_8);
            boolean ar = Themes.isArabic(ctx);
            MiniHttp.html(out, 200, html
                    .replace("__LANG__", ar ? "ar" : "en").replace("__DIR__", ar ? "rtl" : "ltr")
                    .replace("__KEY__", key).replace("__MAX__", String.valueOf(MAX_PHONES)));
        } catch (Throwable e) { /* dropped connection */ }
    }

    private void draw(Socket sock, InputStream in, OutputStream out, MiniHttp.Request req) throws Exception {
        final int owner = ownerOf(req.param("c"));
        final Session session = new Session(owner, sock, out);
        boolean full;
        synchronized (sessions) {
            // The check and the add share one lock, so concurrent joins cannot pass MAX_PHONES.
            full = sessions.size() >= MAX_PHONES;
            if (!full) sessions.add(session);
        }
        // A refused phone was never added, so it produces no onClients. Its socket closes when
        // handle() returns.
        if (full) {
            // Handshake anyway so the page can read why it was refused.
            WebSocket.handshake(out, req);
            send(session, Collections.singletonList("f," + MAX_PHONES));
            return;
        }
        try {
            WebSocket.handshake(out, req);
            // Any incoming frame, the protocol's p line included, resets this. 45 s of silence
            // ends the session.
            sock.setSoTimeout(45000);
            // main.post is FIFO, so the listener hears of the join before it builds the hello.
            clients(-1);
            // Runs on the main thread, as Listener.hello requires.
            FutureTask<Boolean> ready = new FutureTask<>(new Callable<Boolean>() {
                @Override public Boolean call() {
                    List<String> hello = listener.hello(owner);
                    queue(new Runnable() { @Override public void run() { send(session, hello); } });
                    session.ready = true;
                    return true;
                }
            });
            main.post(ready);
            // If the main thread has not run it within 3 s, or hello throws, get throws and the
            // finally removes the session.
            ready.get(3, TimeUnit.SECONDS);

            // Opcodes: 1 text, 8 close, 9 ping, 10 pong.
            while (running) {
                WebSocket.Frame f = WebSocket.read(in, 8192);
                if (f == null || f.opcode == 8) break;
                if (f.opcode == 9) {
                    synchronized (session.out) { WebSocket.write(session.out, 10, f.payload); }
                    continue;
                }
                if (f.opcode != 1) continue;
                final DrawProtocol.Op op = DrawProtocol.parse(f.text());
                // Pings only keep the socket alive and are never posted.
                if (op == null || op.kind == DrawProtocol.PING) continue;
                // Posted in arrival order, so the listener sees one phone's ops in sequence.
                main.post(new Runnable() { @Override public void run() { listener.onOp(owner, op); } });
            }
        } finally {
            // Removed before the count is taken, so onClients reports the phones that remain.
            boolean still = false;
            synchronized (sessions) {
                sessions.remove(session);
                for (Session s : sessions) if (s.owner == owner) still = true;
            }
            clients(still ? -1 : owner);
        }
    }

    /** Posts the session count and the owner that just left, or -1. */
    private void clients(final int gone) {
        final int count;
        synchronized (sessions) { count = sessions.size(); }
        main.post(new Runnable() { @Override public void run() { listener.onClients(count, gone); } });
    }

    /** Owner number for a browser key; a known valid key gets its old number back. */
    private int ownerOf(String browserKey) {
        synchronized (owners) {
            // Keys failing the pattern, null included, are never stored, so such a phone gets a
            // new number on every connect.
            boolean fresh = browserKey != null && browserKey.matches("[a-z0-9]{6,16}");
            Integer had = fresh ? owners.get(browserKey) : null;
            if (had != null) return had;
            // Numbers start at 1 and only grow, so -1 as an except or gone value never matches an
            // owner.
            int id = ++lastOwner;
            if (owners.size() >= 64) owners.clear(); // forget old keys; numbering goes on
            if (fresh) owners.put(browserKey, id);
            return id;
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }

    private static final class Session {
        final int owner;
        final Socket socket;
        final OutputStream out;
        /**
         * Written on the main thread and read by broadcast on other threads.
         */
        volatile boolean ready;
        Session(int owner, Socket socket, OutputStream out) { this.owner = owner; this.socket = socket; this.out = out; }
    }
}
