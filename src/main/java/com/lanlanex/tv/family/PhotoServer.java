/*
 * Serves a small HTTP/1.1 site on the local network so a phone can send photos to the device.
 * start binds a port and runs an accept thread that hands each connection to a four-thread pool.
 * handle parses the request head, then either serves the picker page or sends a multipart upload
 * through receive into a cache temp file, importing each part. The picker page's script puts one
 * focus point per chosen photo in the upload URL's query, and receive pairs those points with
 * parts by position. Each connection answers at most one request and is then closed.
 */
package com.lanlanex.tv.family;

import android.content.Context;

import com.lanlanex.tv.theme.Themes;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Tiny HTTP server: a single phone page to pick photos, then a multipart upload
 * endpoint. Each upload is imported into the on-device album via {@link Photos}.
 */
public final class PhotoServer {
    /**
     * Called on an upload worker thread after each successful import. The argument is the album
     * total from Photos.count, not the number saved by this upload.
     */
    public interface Listener { void onPhotoSaved(int totalPhotos); }

    /**
     * Read timeout set on every accepted socket. A client that stalls this long makes a blocking
     * read throw, so handle drops the connection and frees its pool thread.
     */
    private static final int SOCKET_TIMEOUT_MS = 30000;
    private static final long MAX_PHOTO_BYTES = 60L * 1024 * 1024;      // per file
    /**
     * Compared with the declared Content-Length before any body is read, so an oversized form gets
     * 413 without being received.
     */
    private static final long MAX_UPLOAD_BYTES = 600L * 1024 * 1024;    // whole form
    /**
     * Compared with usable space in the cache directory, where each part is written before it is
     * imported.
     */
    private static final long MIN_FREE_BYTES = 150L * 1024 * 1024;      // free cache space required

    private final Context ctx;
    private final Listener listener;

    private ServerSocket server;
    private ExecutorService pool;
    /**
     * Volatile because stop writes it on the caller's thread while acceptLoop reads it on the
     * accept thread.
     */
    private volatile boolean running;
    /**
     * Stays -1 until start binds a port.
     */
    private int port = -1;

    public PhotoServer(Context ctx, Listener listener) {
        // Keeping the application context stops a shorter-lived caller context from being held by
        // the background threads.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /** Binds the first free port in 8080..8090. @throws Exception if none free */
    public synchronized void start() throws Exception {
        // Tries ports in order and keeps the first that binds; a taken port throws and the loop
        // moves on. For example, if 8080 is busy, 8081 is tried next.
        for (int p = 8080; p <= 8090; p++) {
            try {
                server = new ServerSocket(p);
                port = p;
                break;
            } catch (Exception ignored) {
            }
        }
        if (server == null) throw new Exception("no free port");
        running = true;
        // At most four connections are handled at once. Daemon threads do not keep the process
        // alive.
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "photo-upload");
                t.setDaemon(true);
                return t;
            }
        });
        // The accept loop runs on its own thread so start returns at once.
        Thread accept = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "photo-server");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        // Clearing the flag before closing matters: the close makes the blocked accept throw, and
        // acceptLoop only exits if it then sees running as false. shutdownNow interrupts workers
        // still handling uploads.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        if (pool != null) pool.shutdownNow();
    }

    public String url() {
        String ip = localIp();
        // Null when no IPv4 site-local address is found.
        return ip == null ? null : "http://" + ip + ":" + port;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                // The timeout is set before the socket is handed to a worker, so every read in
                // handle is bounded.
                s.setSoTimeout(SOCKET_TIMEOUT_MS);
                pool.execute(new Runnable() {
                    @Override public void run() { handle(s); }
                });
            } catch (Exception e) {
                // While running, a failed accept or a task refused by the pool is skipped and the
                // loop keeps accepting.
                if (!running) break;
            }
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            // Messages follow the TV's language setting.
            boolean ar = Themes.isArabic(ctx);
            String headerBlock = readHeaderBlock(in);
            // Empty means the stream ended before the blank line or the head passed 16 KiB. The
            // socket is closed with no reply.
            if (headerBlock.isEmpty()) return;
            String[] lines = headerBlock.split("\r\n");
            // A line such as "POST /upload?f=500-400 HTTP/1.1" splits into method, path with
            // query, and version.
            String[] req = lines[0].split(" ");
            String method = req[0];
            String path = req.length > 1 ? req[1] : "/";

            // startsWith lets the focus query follow "/upload".
            if (method.equals("POST") && path.startsWith("/upload")) {
                long contentLength = contentLength(headerBlock);
                String boundary = boundary(headerBlock);
                // Checks run in order: malformed, too large, storage full. Each error reply is
                // sent without reading the body, and the finally block closes the socket.
                if (boundary == null || contentLength <= 0) {
                    respond(out, 400, messagePage(ar, ar
                            ? "لم تصل أي صورة"
                            : "No photo arrived"));
                } else if (contentLength > MAX_UPLOAD_BYTES) {
                    respond(out, 413, messagePage(ar, ar
                            ? "الصور كثيرة لمرة واحدة — ارفعها على دفعات أصغر"
                            : "Too many photos at once — upload them in smaller batches"));
                } else if (ctx.getCacheDir().getUsableSpace() < MIN_FREE_BYTES) {
                    respond(out, 507, messagePage(ar, ar
                            ? "مساحة التلفزيون ممتلئة"
                            : "The TV's storage is full"));
                } else {
                    // Each photo carries its own focus point ("ox-oy", 0-1000 each).
                    java.util.List<int[]> focus = Focus.ofQuery(path);
                    int[] result = receive(in, contentLength, boundary, focus);
                    respond(out, 200, donePage(ar, result[0], result[1]));
                }
            } else if (method.equals("GET") && (path.equals("/") || path.startsWith("/?"))) {
                respond(out, 200, uploadPage(ar));
            } else {
                respond(out, 404, "");
            }
            // out is buffered, so without this flush the close in finally could drop the unsent
            // response.
            out.flush();
        } catch (Exception ignored) {
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /** Streams the multipart body to disk, then imports every received file.
     *  @return {photos saved, photos rejected} */
    private int[] receive(InputStream in, long contentLength, String boundary,
                          final java.util.List<int[]> focus)
            throws java.io.IOException {
        // One-element arrays let the anonymous handler update the counters and the part index.
        final int[] result = new int[2];
        final int[] index = {0};
        // A single temp file is reused for every part of the form.
        File tmp = File.createTempFile("upload", ".bin", ctx.getCacheDir());
        try {
            Multipart.readFiles(in, contentLength, boundary, MAX_PHOTO_BYTES, new Multipart.Handler() {
                @Override public OutputStream begin(String filename) throws java.io.IOException {
                    // FileOutputStream truncates the file, so each part replaces the previous
                    // part's bytes. That is why the import happens in end.
                    return new FileOutputStream(tmp);
                }
                @Override public void end(boolean written) {
                    // A photo without an explicit focus pick falls back to the default point.
                    int[] pick = index[0]++ < focus.size() ? focus.get(index[0] - 1)
                            : new int[]{500, 400};
                    // A part counts as rejected if it was not fully written or importUpload
                    // returns false.
                    if (written && Photos.importUpload(ctx, tmp, pick)) {
                        result[0]++;
                        if (listener != null) listener.onPhotoSaved(Photos.count(ctx));
                    } else {
                        result[1]++;
                    }
                }
            });
        } finally {
            // Runs even when reading the body throws, so no temp file is left in the cache.
            tmp.delete();
        }
        return result;
    }

    /** Reads up to and including the blank line that ends the HTTP header block. */
    private static String readHeaderBlock(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // state counts how much of CR LF CR LF has been matched: 0 none, 1 "\r", 2 "\r\n", 3
        // "\r\n\r", 4 complete.
        int state = 0;
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if ((state == 0 || state == 2) && b == '\r') state++;
            else if ((state == 1 || state == 3) && b == '\n') {
                state++;
                if (state == 4) break;
            } else if (b == '\r') state = 1;
            else state = 0;
            // Caps the head at 16 KiB so an endless head cannot grow the buffer without limit.
            if (buf.size() > 16 * 1024) return "";
        }
        // ISO-8859-1 maps each byte to one char, so any header bytes turn into a string without
        // decoding errors.
        return state == 4 ? new String(buf.toByteArray(), StandardCharsets.ISO_8859_1) : "";
    }

    private static long contentLength(String headers) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:". An unparsable value is skipped; if no
                // line parses, the result is 0, which handle answers with 400.
                try { return Long.parseLong(line.substring(15).trim()); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    private static String boundary(String headers) {
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            int i = lower.indexOf("boundary=");
            // Only a boundary on the Content-Type line counts. The index is found in the
            // lowercased copy but cuts the original line, so the boundary keeps its case.
            if (lower.startsWith("content-type:") && i >= 0) {
                String b = line.substring(i + 9).trim();
                int semi = b.indexOf(';');
                // For example, "Content-Type: multipart/form-data; boundary=\"AbC\"; x=1" yields
                // AbC once the parameter after ";" and the quotes are stripped. An empty boundary
                // returns null.
                if (semi >= 0) b = b.substring(0, semi).trim();
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private static void respond(OutputStream out, int code, String html) throws java.io.IOException {
        // Content-Length must count UTF-8 bytes, not chars. Arabic letters take two bytes each.
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Every non-200 code gets the reason phrase "Error"; only the number differs.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String localIp() {
        try {
            for (java.util.Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                // Returns the first 4-byte (IPv4) site-local address on an interface that is up
                // and not loopback.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.util.Enumeration<InetAddress> a = ni.getInetAddresses();
                     a.hasMoreElements(); ) {
                    InetAddress add = a.nextElement();
                    if (!add.isLoopbackAddress() && add.getAddress().length == 4 && add.isSiteLocalAddress()) {
                        return add.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static String page(boolean ar, String title, String body) {
        // The unquoted value makes two attributes, lang=ar dir=rtl, so one string switches both
        // language and text direction.
        return "<!doctype html><html lang=" + (ar ? "ar dir=rtl" : "en dir=ltr") + "><head>"
                + "<meta charset=utf-8><meta name=viewport content='width=device-width,"
                + "initial-scale=1'><title>" + title + "</title><style>"
                + "body{font-family:-apple-system,Segoe UI,Roboto,sans-serif;background:#2A1D1E;"
                + "color:#F6F3ED;margin:0;padding:28px;text-align:center}"
                + "h1{font-size:22px;margin:10px 0}"
                + ".card{background:#3A2B2C;border-radius:18px;padding:24px;max-width:420px;margin:18px auto}"
                + ".btn{display:inline-block;background:#C49291;color:#2A1D1E;border:none;border-radius:14px;"
                + "padding:16px 28px;font-size:18px;font-weight:600;margin-top:16px;cursor:pointer;"
                + "text-decoration:none}.btn[disabled]{opacity:.6}"
                + "input[type=file]{margin:12px 0;color:#F6F3ED;max-width:100%}"
                + "p{color:#C6B3B0;font-size:14px;line-height:1.6}</style></head><body>"
                + body + "</body></html>";
    }

    private static String uploadPage(boolean ar) {
        String title = ar ? "ألبوم الصور — راميرا" : "Photo album — Lanlanex";
        // lay fits the largest 16:9 frame inside the photo. For a 4000x3000 photo, 4/3 < 16/9
        // gives a 4000x2250 frame. The default point [500,400] maps to (2000,1200). cx is clamped
        // to 2000..2000 and cy to 1125..1875, so F stays [500,400]. Points are stored in 0-1000
        // units after clamping, so what is sent matches the frame shown.
        String script =
                "<script>var F=[];"
              + "function lay(b,i){var im=b.querySelector('img'),fr=b.querySelector('.fr');"
              // Frame = the largest 16:9 rectangle inside the photo, centred on the focus
              // point and clamped to the photo's edges.
              + "var W=im.naturalWidth,H=im.naturalHeight,s=im.clientWidth/W,ww,wh;"
              + "if(W/H>16/9){wh=H;ww=H*16/9}else{ww=W;wh=W*9/16}"
              + "var cx=Math.max(ww/2,Math.min(W-ww/2,F[i][0]*W/1000)),"
              + "cy=Math.max(wh/2,Math.min(H-wh/2,F[i][1]*H/1000));"
              + "F[i]=[Math.round(cx/W*1000),Math.round(cy/H*1000)];"
              + "fr.style.width=ww*s+'px';fr.style.height=wh*s+'px';"
              + "fr.style.left=(cx-ww/2)*s+'px';fr.style.top=(cy-wh/2)*s+'px'}"
              + "function pick(inp){var L=document.getElementById('L');L.innerHTML='';F=[];"
              + "Array.prototype.forEach.call(inp.files,function(f,i){F.push([500,400]);"
              + "var b=document.createElement('div');b.className='pv';"
              + "var im=new Image();im.src=URL.createObjectURL(f);"
              + "var fr=document.createElement('div');fr.className='fr';"
              + "b.appendChild(im);b.appendChild(fr);L.appendChild(b);"
              + "im.onload=function(){lay(b,i)};"
              // Pointer events cover mouse and touch; the point under the pointer becomes the focus.
              + "var drag=function(e){var r=im.getBoundingClientRect();"
              + "F[i]=[Math.round((e.clientX-r.left)/r.width*1000),"
              + "Math.round((e.clientY-r.top)/r.height*1000)];lay(b,i);e.preventDefault()};"
              + "b.addEventListener('pointerdown',function(e){b.setPointerCapture(e.pointerId);drag(e)});"
              + "b.addEventListener('pointermove',function(e){if(e.buttons||e.pointerType=='touch')drag(e)})})}"
              + "function go(fm){fm.action='/upload?f='+F.map(function(p){return p[0]+'-'+p[1]}).join(',');"
              + "var b=fm.querySelector('button');b.disabled=true;b.textContent='"
              + (ar ? "جارِ الرفع…" : "Uploading…") + "'}</script>";
        // pick resets F with one point per chosen file in the input's order. go writes the points
        // into the form action as "/upload?f=x-y,x-y". receive then matches them to parts by
        // index.
        return page(ar, title,
                "<h1>" + (ar ? "ألبوم الصور" : "Photo album") + "</h1>"
                + "<style>.pv{position:relative;display:inline-block;margin:14px auto;touch-action:none;"
                + "border-radius:12px;overflow:hidden;vertical-align:top}"
                + ".pv img{display:block;max-width:100%;max-height:55vh;opacity:.55}"
                + ".fr{position:absolute;border:3px solid #fff;border-radius:8px;"
                + "box-shadow:0 0 0 2000px rgba(0,0,0,.45);background:rgba(255,255,255,.04);"
                + "pointer-events:none}</style>"
                + "<div class=card><p>"
                + (ar ? "اختر صوراً من هاتفك وسترفعها مباشرة إلى شاشة التلفزيون. "
                    + "كل صورة بتملأ الشاشة؛ اسحب الإطار الأبيض على الجزء اللي بدك يبين."
                      : "Choose photos from your phone; they go straight to the TV screen. "
                    + "Each photo fills the screen; drag the white frame to the part you want shown.")
                + "</p>"
                + "<form method=post action=/upload enctype=multipart/form-data"
                + " onsubmit=\"go(this)\"><input type=file name=photos accept=image/* multiple required"
                + " onchange=\"pick(this)\"><br><div id=L></div><button class=btn type=submit>"
                + (ar ? "رفع الصور" : "Upload photos")
                + "</button></form>"
                + "<p>" + (ar ? "الصور تبقى على التلفزيون فقط، ولا تُرفع إلى أي خادم."
                               : "Photos stay on the TV only — never uploaded to any server.")
                + "</p></div>" + script);
    }

    private static String donePage(boolean ar, int saved, int rejected) {
        // saved and rejected are the two counts that receive returns.
        String head = saved > 0
                ? (ar ? "تم رفع " + saved + " صورة ✓" : saved + " photos uploaded ✓")
                : (ar ? "لم تُحفظ أي صورة" : "No photo was saved");
        String note = saved > 0
                ? (ar ? "ظهرت على شاشة التلفزيون." : "They are on the TV screen now.") : "";
        if (rejected > 0) {
            // The rejection note is appended to any success note with a space between them.
            note += (note.isEmpty() ? "" : " ") + (ar
                    ? rejected + " ملف لم يُقبل (ليس صورة، أو كبير جداً)."
                    : rejected + " files were not accepted (not a picture, or too large).");
        }
        return page(ar, ar ? "تم" : "Done",
                "<h1>" + head + "</h1><p>" + note + "</p>"
                + "<p><a class=btn href=/>" + (ar ? "رفع المزيد" : "Upload more") + "</a></p>");
    }

    private static String messagePage(boolean ar, String message) {
        // Shared page for the 400, 413 and 507 replies. Its Back link returns to the picker.
        return page(ar, ar ? "ألبوم الصور" : "Photo album",
                "<h1>" + message + "</h1>"
                + "<p><a class=btn href=/>" + (ar ? "رجوع" : "Back") + "</a></p>");
    }
}
