/*
 * Serves a small web page on the local network that lets a phone add YouTube links as TV cards.
 * start() binds the first port from 8091 to 8099 that opens and runs acceptLoop on a daemon
 * thread, and acceptLoop gives each connection its own daemon thread running handle. handle checks
 * the k parameter against this server's key. A POST to /add then parses the link, stores it
 * through CardStore.add and tells the Listener, while a GET of / just renders the page with the
 * current cards. stop() clears running and closes the socket, which ends the loop.
 */
package com.lanlanex.tv.cards;

import android.content.Context;

import com.lanlanex.tv.net.MiniHttp;
import com.lanlanex.tv.theme.Themes;

import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * The phone-companion YouTube page, served on the local network. A small
 * ServerSocket on the first free port from 8091 to 8099, with a key carried
 * in the URL. A link pasted on the phone becomes a card on the TV.
 */
public final class CardServer {
    private final Context ctx;
    private ServerSocket server;
    private volatile boolean running;
    private int port = -1;
    /**
     * The key is made once per server; url() puts it in the link and the page's form action, and
     * handle answers 403 to any request whose k differs.
     */
    private final String key = MiniHttp.key();
    private final Listener listener;

    /**
     * onCard runs on the worker thread that handled the request, not on the UI thread.
     */
    public interface Listener { void onCard(Card c); }

    public CardServer(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Ports are tried in order and the first ServerSocket that constructs wins; if all nine fail,
     * it throws and running stays false.
     */
    public synchronized void start() throws Exception {
        for (int p = 8091; p <= 8099; p++) {
            try { server = new ServerSocket(p); port = p; break; }
            catch (Exception e) { /* try next */ }
        }
        if (server == null) throw new Exception("no free port");
        running = true;
        Thread t = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "card-server");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignore) {}
    }

    /**
     * port stays -1 until start() succeeds, and the result is null whenever MiniHttp.localIp()
     * gives null.
     */
    public String url() {
        String ip = MiniHttp.localIp();
        return ip == null ? null : "http://" + ip + ":" + port + "/?k=" + key;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                // The 15-second read timeout bounds how long a silent client can hold a worker
                // thread.
                s.setSoTimeout(15000);
                Thread w = new Thread(new Runnable() { public void run() { handle(s); } }, "card-page");
                w.setDaemon(true);
                w.start();
            } catch (Exception e) {
                // Closing the socket in stop() makes accept throw; with running false the loop
                // ends, while any other failure is skipped and accepting goes on.
                if (!running) break;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            BufferedOutputStream out = new BufferedOutputStream(sock.getOutputStream());
            MiniHttp.Request r = MiniHttp.read(sock.getInputStream(), 8192);
            boolean ar = Themes.isArabic(ctx);
            // A null request gets no reply; the try-with-resources still closes the socket.
            if (r == null) return;
            // The key is checked before the path, so a wrong key gets 403 even for an unknown
            // path.
            if (!key.equals(r.param("k"))) { MiniHttp.html(out, 403, ""); return; }

            String msg = "";
            if (r.method.equals("POST") && r.path.equals("/add")) {
                YouTubeLink link = YouTubeLink.parse(r.form("link"));
                if (link == null) {
                    msg = "<p class=bad>" + (ar
                        ? "هذا ليس رابط يوتيوب. انسخ الرابط من «مشاركة» في يوتيوب."
                        : "That is not a YouTube link. Copy it from YouTube's Share.") + "</p>";
                } else {
                    // A link already in the list returns its existing card, so re-adding shows
                    // success and fires onCard again; null means the list already holds
                    // CardStore.MAX (24) cards.
                    Card c = CardStore.add(ctx, link);
                    if (c == null) {
                        msg = "<p class=bad>" + (ar
                            ? "وصلت البطاقات إلى حدّها. احذف واحدة من التلفزيون أولاً."
                            : "The cards are full. Remove one on the TV first.") + "</p>";
                    } else {
                        msg = "<p class=ok>" + (ar
                            ? "تمت الإضافة ✓ ظهرت البطاقة على التلفزيون."
                            : "Added ✓ The card is on the TV.") + "</p>";
                        if (listener != null) listener.onCard(c);
                    }
                }
                // The result message is shown on the re-rendered page in the same response, with
                // no redirect.
                MiniHttp.html(out, 200, page(ar, msg));
            } else if (r.method.equals("GET") && r.path.equals("/")) {
                MiniHttp.html(out, 200, page(ar, msg));
            } else {
                MiniHttp.html(out, 404, "");
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Labels fall back to the watch URL until a title has been fetched, are escaped with
     * MiniHttp.esc, and the card list block is left out when there are no cards.
     */
    private String page(boolean ar, String msg) {
        StringBuilder list = new StringBuilder();
        List<Card> cards = CardStore.list(ctx);
        for (Card c : cards) {
            String label = c.title.isEmpty() ? c.watchUrl() : c.title;
            list.append("<li dir=auto>").append(MiniHttp.esc(label)).append("</li>");
        }
        String body = new StringBuilder()
            .append("<h1>")
            .append(ar ? "بطاقة يوتيوب على التلفزيون" : "A YouTube card on the TV")
            .append("</h1>")
            .append("<div class=card><p>")
            .append(ar ? "في يوتيوب: «مشاركة» ← «نسخ الرابط»، ثم الصقه هنا. يصلح رابط فيديو أو قائمة تشغيل."
                       : "In YouTube: Share → Copy link, then paste it here. A video or a playlist link works.")
            .append("</p><form method=post action='/add?k=").append(key).append("'>")
            .append("<input type=url name=link inputmode=url autocomplete=off placeholder='https://youtu.be/…' required>")
            .append("<button class=btn type=submit>")
            .append(ar ? "أضف إلى التلفزيون" : "Add to the TV").append("</button></form>")
            .append(msg).append("</div>")
            .append(cards.isEmpty() ? "" :
                "<div class=card><p>"
              + (ar ? "البطاقات على التلفزيون (" + cards.size() + ")" : "Cards on the TV (" + cards.size() + ")")
              + "</p><ul>" + list + "</ul></div>")
            .toString();
        return MiniHttp.page(ar, ar ? "بطاقات يوتيوب — راميرا TV" : "YouTube cards — Lanlanex TV", body);
    }
}
