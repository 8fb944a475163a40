package com.lanlanex.tv.theme;

import android.content.Context;

import com.lanlanex.tv.family.Multipart;
import com.lanlanex.tv.net.MiniHttp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The phone's page for a look of one's own, keyed on the LAN like the other servers: the request
 * to paste into an AI chat, a picture to upload, the answer to post, and removing the look.
 */
public final class LookServer {

    public interface Listener {
        void onLook(String name);
        void onRemoved();
    }

    private static final int FIRST_PORT = 8131, LAST_PORT = 8139;
    private static final int MAX_BODY = 12 * 1024 * 1024;

    private final Context ctx;
    private final String baseId;
    private final Listener listener;
    private final String key = MiniHttp.key();
    private ServerSocket server;
    private volatile boolean running;
    private int port = -1;
    /** The uploaded picture's colours, or null while there is none. */
    private volatile int[] palette;

    public LookServer(Context ctx, String baseId, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.baseId = baseId;
        this.listener = listener;
    }

    public synchronized void start() throws Exception {
        for (int p = FIRST_PORT; p <= LAST_PORT && server == null; p++) {
            try { server = new ServerSocket(p); port = p; } catch (Exception e) { /* try next */ }
        }
        if (server == null) throw new Exception("no free port");
        running = true;
        Thread t = new Thread(this::acceptLoop, "look-server");
        t.setDaemon(true);
        t.start();
    }

    /** The address phones open; null when the TV has no LAN address. */
    public String url() {
        String ip = MiniHttp.localIp();
        return ip == null ? null : "http://" + ip + ":" + port + "/?k=" + key;
    }

    /** Safe after a failed start. */
    public synchronized void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) { }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                s.setSoTimeout(15000);
                Thread w = new Thread(() -> handle(s), "look-page");
                w.setDaemon(true);
                w.start();
            } catch (Exception e) {
                if (!running) break;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            MiniHttp.Request r = MiniHttp.read(sock.getInputStream(), MAX_BODY);
            boolean ar = Themes.isArabic(ctx);
            if (r == null) return;
            if (!key.equals(r.param("k"))) { MiniHttp.html(out, 403, ""); return; }
            String msg = "";
            if (r.method.equals("POST") && r.path.equals("/look")) {
                msg = look(r.form("answer"), ar);
            } else if (r.method.equals("POST") && r.path.equals("/picture")) {
                msg = picture(r, ar);
            } else if (r.method.equals("POST") && r.path.equals("/remove")) {
                CustomLookStore.delete(ctx);
                listener.onRemoved();
                msg = ok(ar ? "حُذف مظهرك الخاص." : "Your own look was removed.");
            } else if (!r.method.equals("GET") || !r.path.equals("/")) {
                MiniHttp.html(out, 404, "");
                return;
            }
            MiniHttp.html(out, 200, page(ar, msg));
        } catch (Throwable ignored) {
        }
    }

    /** Reads the answer, finishes it with the fallback colours and saves it. */
    private String look(String answer, boolean ar) {
        CustomLook look = CustomLook.read(answer);
        if (look == null) {
            return bad(ar ? "لم نجد في الرد ألواناً ولا اسماً. انسخ رد الذكاء الاصطناعي كاملاً."
                    : "The answer has no colours and no name. Paste the AI's whole answer.");
        }
        boolean drafted = CustomLookStore.draft(ctx).exists();
        look.finish(fallback(), baseId, ar ? "مظهري" : "My look");
        if (!CustomLookStore.save(ctx, look, drafted, false)) {
            return bad(ar ? "تعذّر حفظ المظهر على التلفزيون." : "The TV could not save the look.");
        }
        listener.onLook(look.name);
        return ok((ar ? "وصل مظهرك إلى التلفزيون ✓ " : "Your look is on the TV ✓ ") + MiniHttp.esc(look.name));
    }

    private int[] fallback() {
        int[] p = palette;
        if (p != null) return p;
        Theme base = Themes.byId(baseId);
        return new int[]{base.bg, base.bg2, base.surface, base.text, base.textDim, base.accent};
    }

    private String picture(MiniHttp.Request r, boolean ar) throws Exception {
        String type = r.header("content-type");
        int b = type.indexOf("boundary=");
        if (b < 0) return bad(ar ? "لم تصل صورة." : "No picture arrived.");
        String boundary = type.substring(b + 9).replace("\"", "").trim();
        final File tmp = File.createTempFile("look", ".bin", ctx.getCacheDir());
        final int[][] got = {null};
        try {
            Multipart.readFiles(new ByteArrayInputStream(r.body), r.body.length, boundary, MAX_BODY,
                    new Multipart.Handler() {
                        @Override public OutputStream begin(String filename) throws java.io.IOException {
                            return new FileOutputStream(tmp);
                        }
                        @Override public void end(boolean written) {
                            if (written && got[0] == null) got[0] = CustomLookStore.keepDraft(ctx, tmp);
                        }
                    });
        } finally {
            tmp.delete();
        }
        if (got[0] == null) return bad(ar ? "هذه ليست صورة يقرأها التلفزيون." : "That is not a picture the TV can read.");
        palette = got[0];
        return ok(ar ? "وصلت الصورة ✓ الطلب أدناه صار بألوانها." : "The picture arrived ✓ The request below now uses its colours.");
    }

    private static String ok(String s) { return "<p class=ok>" + s + "</p>"; }

    private static String bad(String s) { return "<p class=bad>" + s + "</p>"; }

    private String page(boolean ar, String msg) {
        Theme base = Themes.byId(baseId);
        String prompt = CustomLook.prompt(baseId, ar ? base.nameAr : base.nameEn, fallback(), ar);
        String k = "?k=" + key;
        String body = msg
                + "<p>" + (ar ? "١. (اختياري) ارفع صورة تحبها خلفيةً:" : "1. (Optional) Upload a picture you like as the background:") + "</p>"
                + "<form method=post enctype=multipart/form-data action='/picture" + k + "'>"
                + "<input type=file name=picture accept='image/*'> <button>" + (ar ? "ارفع" : "Upload") + "</button></form>"
                + "<p>" + (ar ? "٢. انسخ هذا الطلب وأعطه لأي ذكاء اصطناعي مع الصورة:" : "2. Copy this request and give it to any AI with the picture:") + "</p>"
                + "<textarea readonly rows=10 style='width:100%'>" + MiniHttp.esc(prompt) + "</textarea>"
                + "<p>" + (ar ? "٣. الصق رده هنا:" : "3. Paste its answer here:") + "</p>"
                + "<form method=post action='/look" + k + "'><textarea name=answer rows=8 style='width:100%'></textarea>"
                + "<button>" + (ar ? "أرسل إلى التلفزيون" : "Send to the TV") + "</button></form>"
                + "<form method=post action='/remove" + k + "'><button>" + (ar ? "احذف مظهري" : "Remove my look") + "</button></form>";
        return MiniHttp.page(ar, ar ? "مظهرك الخاص — راميرا TV" : "Your own look — Lanlanex TV", body);
    }
}
