package com.lanlanex.tv.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fetches the two things the TV needs to draw a card: the video TITLE (one
 * oEmbed call) and a THUMBNAIL image (try the known files until one works).
 * Both run off the UI thread and report on it.
 *
 * get() only fetches https URLs on www.youtube.com and i.ytimg.com.
 */
public final class CardFetcher {
    private CardFetcher() {}

    /**
     * Holds the ids with a fetch in flight and is guarded by locking on itself. A second fetch()
     * for the same id returns at once.
     */
    private static final Set<String> busy = new HashSet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** True when this card still needs anything fetched. */
    public static boolean incomplete(Context ctx, Card c) {
        return c.title.isEmpty() || !CardStore.thumb(ctx, c.id).exists();
    }

    /** Best-effort, non-blocking. Calls done() on the UI thread if anything changed. */
    public static void fetch(Context ctx, final Card c, final Runnable done) {
        // Uses the application context, so the worker thread does not hold on to the caller's
        // context.
        final Context app = ctx.getApplicationContext();
        synchronized (busy) { if (!busy.add(c.id)) return; }
        new Thread(new Runnable() { public void run() {
            boolean changed = false;
            try {
                YouTubeLink link = YouTubeLink.parse(c.watchUrl());
                String thumbUrl = null;

                // ---- title (oEmbed: tiny JSON) ----
                if (link != null && c.title.isEmpty()) {
                    // The oEmbed reply is capped at 200 * 1000 = 200,000 bytes. An empty title
                    // means the card gets no title this round.
                    byte[] raw = get(link.oembedUrl(), 200 * 1000);
                    if (raw != null) {
                        JSONObject j = new JSONObject(new String(raw, "UTF-8"));
                        String t = j.optString("title", "").trim();
                        // Stored titles are at most 140 characters.
                        if (t.length() > 140) t = t.substring(0, 140);
                        if (!t.isEmpty()) { CardStore.setTitle(app, c.id, t); changed = true; }
                        // oEmbed's own thumbnail address, used when the link knows no thumb files
                        thumbUrl = j.optString("thumbnail_url", null);
                    }
                }

                // ---- thumbnail: first of the known files that downloads and decodes
                File out = CardStore.thumb(app, c.id);
                if (link != null && !out.exists()) {
                    String[] urls = link.thumbUrls();
                    // oEmbed's thumbnail is used only when it is https on i.ytimg.com, the one
                    // image host get() accepts.
                    if (urls.length == 0 && thumbUrl != null
                            && thumbUrl.startsWith("https://i.ytimg.com/")) {
                        urls = new String[]{thumbUrl};
                    }
                    for (String u : urls) {
                        byte[] img = get(u, 1500 * 1000);
                        // Replies under 2000 bytes are treated as unusable, and the next URL is
                        // tried.
                        if (img == null || img.length < 2000) continue;
                        // re-encode as JPEG before storing
                        Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length);
                        if (b == null) continue;
                        // The file is written to .tmp and then renamed. incomplete() tests only
                        // whether the file exists, so a half-written thumb never counts as done.
                        File tmp = new File(out.getPath() + ".tmp");
                        try (FileOutputStream fos = new FileOutputStream(tmp)) {
                            b.compress(Bitmap.CompressFormat.JPEG, 86, fos);
                        }
                        b.recycle();
                        if (tmp.renameTo(out)) { changed = true; break; }
                    }
                }
            } catch (Throwable ignore) {
                // best effort: keep whatever was already saved
            } finally {
                // The id is released on every path, including failure, so a later fetch() can
                // retry the card.
                synchronized (busy) { busy.remove(c.id); }
            }
            // done runs only when a title or thumb was actually saved, and it is posted to the
            // main looper.
            if (changed && done != null) MAIN.post(done);
        }}, "card-fetch").start();
    }

    private static byte[] get(String url, int cap) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            // Only https to the two hosts is fetched. Redirects are not followed, so a redirect
            // reply is not 200 and yields null.
            if (!"https".equals(u.getProtocol())) return null;
            String h = u.getHost();
            if (!h.equals("www.youtube.com") && !h.equals("i.ytimg.com")) return null;
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "LanlanexTV");
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192]; int n; int total = 0;
                while ((n = in.read(b)) != -1) {
                    total += n;
                    // Once the body passes cap, null is returned. A partial body is never
                    // returned.
                    if (total > cap) return null;
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
