package com.lanlanex.tv.family;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The per-photo subject point. Photos are cropped around it instead of around a fixed centre
 * band.
 *
 * <p>A point is PX-PY with PX/PY in the image frame, scaled 0-1000. It comes either from an
 * _fPX-PY.jpg filename tag or from an f=PX-PY,PX-PY,... query parameter.
 */
public final class Focus {

    /** Default subject point, used when a photo has none. */
    public static final int DEFAULT_X = 500;
    public static final int DEFAULT_Y = 400;

    /**
     * Up to four digits are accepted, so a tag like _f1500-20 parses and is then clamped to
     * 1000-20.
     */
    private static final Pattern IN_NAME =
            Pattern.compile("_f(\\d{1,4})-(\\d{1,4})\\.jpg$");
    private static final Pattern PAIR = Pattern.compile("(\\d{1,4})-(\\d{1,4})");
    private static final Pattern F_PARAM = Pattern.compile("(?:^|[?&])f=");

    private Focus() {}

    /**
     * The subject point from a filename ending in a _fPX-PY.jpg tag, else the default point.
     *
     * @return [px, py], 0-1000 each, image frame
     */
    public static int[] ofName(final String name) {
        final Matcher tag = name == null ? null : IN_NAME.matcher(name);
        if (tag != null && tag.find()) {
            return new int[] {clamp(Integer.parseInt(tag.group(1))),
                    clamp(Integer.parseInt(tag.group(2)))};
        }
        return new int[] {DEFAULT_X, DEFAULT_Y};
    }

    /** The filename tag for a point. */
    public static String nameTag(final int[] point) {
        return String.format(Locale.ROOT, "_f%d-%d", clamp(point[0]), clamp(point[1]));
    }

    /**
     * The subject points from a query string: the f parameter is a comma-separated list in
     * order, at most 200 entries. Any malformed entry takes the default point.
     */
    public static List<int[]> ofQuery(final String query) {
        final List<int[]> out = new ArrayList<>();
        if (query == null) {
            return out;
        }
        // Only the first f parameter counts, and the value runs to the next '&' or to the end of
        // the query.
        final Matcher param = F_PARAM.matcher(query);
        final int start = param.find() ? param.end() - 2 : -1;
        if (start < 0) {
            return out;
        }
        String part = query.substring(start + 2);
        final int end = part.indexOf('&');
        if (end >= 0) {
            part = part.substring(0, end);
        }
        // split drops trailing empty entries, but an empty value still yields one entry, which
        // becomes the default point.
        for (String item : part.split(",")) {
            final Matcher m = PAIR.matcher(item);
            out.add(m.matches()
                    ? new int[] {clamp(Integer.parseInt(m.group(1))),
                            clamp(Integer.parseInt(m.group(2)))}
                    : new int[] {DEFAULT_X, DEFAULT_Y});
            // Entries after the 200th are ignored.
            if (out.size() >= 200) {
                break;
            }
        }
        return out;
    }

    /**
     * The decode window for an image of iw x ih against a target of tw x th, centred on the point
     * but clamped to the image bounds.
     *
     * @param focus [px, py] in the 0-1000 image frame
     * @return [left, top, right, bottom] in full-resolution image pixels
     */
    public static int[] window(final int iw, final int ih, final int tw, final int th,
                               final int[] focus) {
        // Cover scale: the window is the image region that fills the target after scaling.
        // Example: 4000x3000 image into 1920x1080 gives scale 0.48, window 4000x2250; the default
        // point (py 1200) puts top at 75, giving [0, 75, 4000, 2325].
        final double scale = Math.max((double) tw / iw, (double) th / ih);
        final double cw = Math.min(iw, tw / scale);
        final double ch = Math.min(ih, th / scale);
        final double px = focus[0] * iw / 1000.0;
        final double py = focus[1] * ih / 1000.0;
        // Clamping keeps the window inside the image even when the point sits near an edge.
        final double left = Math.max(0.0, Math.min(iw - cw, px - cw / 2.0));
        final double top = Math.max(0.0, Math.min(ih - ch, py - ch / 2.0));
        return new int[] {(int) Math.round(left), (int) Math.round(top),
                (int) Math.round(left + cw), (int) Math.round(top + ch)};
    }

    private static int clamp(final int v) {
        return Math.max(0, Math.min(1000, v));
    }
}
