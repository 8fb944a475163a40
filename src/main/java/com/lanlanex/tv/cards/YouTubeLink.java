package com.lanlanex.tv.cards;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a YouTube link in its usual shapes: a watch page, a short link, a
 * shorts/live/embed path, a playlist, or a bare video id.
 *
 * Only ids that pass the id patterns are accepted.
 */
public final class YouTubeLink {

    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    private static final Pattern LIST_ID  = Pattern.compile("[A-Za-z0-9_-]{10,64}");
    /**
     * The look-around guards stop a host being matched inside a longer name, such as a host with
     * youtube.com followed by a further domain. Subdomains such as www or m are still accepted.
     */
    private static final Pattern URL = Pattern.compile(
        "(?i)(?<![a-z0-9.-])(?:https?://)?((?:[a-z0-9-]+\\.)*(?:youtube\\.com|youtu\\.be|youtube-nocookie\\.com))(?![a-z0-9.-])(/[^\\s]*)?");
    /**
     * Every part is optional and the s is too, so a plain "73" is read as seconds.
     */
    private static final Pattern TIME = Pattern.compile("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s?)?");

    public final String video;      // "" for a playlist-only link
    public final String list;       // "" for a single video
    public final int start;         // seconds into the video

    private YouTubeLink(String video, String list, int start) {
        this.video = video; this.list = list; this.start = start;
    }

    /** Returns null when the text has no YouTube link in it. */
    public static YouTubeLink parse(String raw) {
        if (raw == null) return null;
        raw = raw.trim();

        // A bare video id.
        if (VIDEO_ID.matcher(raw).matches()) return new YouTubeLink(raw, "", 0);

        Matcher m = URL.matcher(raw);
        // The first link in the text that yields a video or list id wins. Links with neither are
        // skipped.
        while (m.find()) {
            String host = m.group(1).toLowerCase(Locale.ROOT);
            String rest = m.group(2) == null ? "" : m.group(2);
            int q = rest.indexOf('?');
            String path  = q < 0 ? rest : rest.substring(0, q);
            String query = q < 0 ? "" : rest.substring(q + 1);
            // A fragment is cut from the query, or from the path when there is no query.
            int h = query.indexOf('#'); if (h >= 0) query = query.substring(0, h);
            h = path.indexOf('#'); if (h >= 0) path = path.substring(0, h);

            // The leading slash makes the first element empty: "/shorts/ID" splits to "",
            // "shorts", "ID".
            String[] segs = path.split("/");
            String first = segs.length > 1 ? segs[1] : "";
            String second = segs.length > 2 ? segs[2] : "";

            String video = "";
            if (host.endsWith("youtu.be")) video = first;                      // the path is the id
            else if (first.equals("watch")) video = param(query, "v");         // /watch?v=
            else if (first.equals("shorts") || first.equals("live")
                  || first.equals("embed")  || first.equals("v")) video = second;

            String list = param(query, "list");

            // Ids failing the patterns are dropped, so a youtu.be link with a short path yields no
            // video.
            if (!VIDEO_ID.matcher(video).matches()) video = "";
            if (!LIST_ID.matcher(list).matches()) list = "";
            if (video.isEmpty() && list.isEmpty()) continue;

            String t = param(query, "t");
            if (t.isEmpty()) t = param(query, "start");
            // A start time applies only to a video, never to a playlist-only link.
            return new YouTubeLink(video, list, video.isEmpty() ? 0 : seconds(t));
        }
        return null;
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            // The first matching name wins; names with no text before '=' are ignored. Values are
            // not URL-decoded.
            if (eq > 0 && kv.substring(0, eq).equals(name)) return kv.substring(eq + 1);
        }
        return "";
    }

    /** "1h2m3s", "73", "2m"… and nonsense, which starts a video from the top. */
    static int seconds(String t) {
        if (t == null || t.isEmpty()) return 0;
        Matcher m = TIME.matcher(t);
        if (!m.matches()) return 0;
        // "1h2m3s" gives 3723.
        long s = num(m.group(1)) * 3600 + num(m.group(2)) * 60 + num(m.group(3));
        return s > 86400 ? 0 : (int) s;     // more than a day counts as no start
    }

    private static long num(String g) {
        // More than six digits counts as zero, which keeps the long arithmetic from overflowing.
        return g == null || g.length() > 6 ? 0 : Long.parseLong(g);
    }

    /** The video id, or the list id for a playlist-only link, with a prefix. */
    public String key() {
        // The prefixes keep a video id and a list id from ever being the same key.
        return video.isEmpty() ? "l_" + list : "v_" + video;
    }

    public String watchUrl() {
        if (video.isEmpty()) return "https://www.youtube.com/playlist?list=" + list;
        StringBuilder b = new StringBuilder("https://www.youtube.com/watch?v=").append(video);
        if (!list.isEmpty()) b.append("&list=").append(list);
        if (start > 0) b.append("&t=").append(start).append('s');
        return b.toString();
    }

    /** The oEmbed address, used to look up the title. */
    public String oembedUrl() {
        String target = video.isEmpty()
            ? "https://www.youtube.com/playlist?list=" + list
            : "https://www.youtube.com/watch?v=" + video;
        // UTF-8 is always supported, so the unencoded fallback is not reached in practice.
        try { return "https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(target, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return "https://www.youtube.com/oembed?format=json&url=" + target; }
    }

    /** Thumbnail addresses, larger first; none for a playlist-only link. */
    public String[] thumbUrls() {
        if (video.isEmpty()) return new String[0];
        return new String[] {
            "https://i.ytimg.com/vi/" + video + "/hq720.jpg",
            "https://i.ytimg.com/vi/" + video + "/mqdefault.jpg" };
    }
}
