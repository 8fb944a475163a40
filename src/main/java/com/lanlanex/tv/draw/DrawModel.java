package com.lanlanex.tv.draw;

import java.util.ArrayList;
import java.util.List;

/**
 * The canvas model. An ordered list of strokes, newest last.
 *
 * A stroke is one continuous drag or tap by one phone, identified by its client-chosen id. The id is
 * not unique on its own: two phones drawing at once may each have a stroke 1, so every stroke is
 * tracked by (owner, id).
 *
 * A stroke is open from its start until its end. Only open strokes take more points, so a move naming
 * a stroke that was never started does nothing. One owner holds at most one open stroke at a time:
 * starting a new one closes the others. This class is pure Java with no android.*.
 */
public final class DrawModel {

    /** Hard caps on the whole canvas. */
    public static final int MAX_STROKES = 1500;
    /**
     * Counted in points (x,y pairs). start() enforces this cap and MAX_STROKES by evicting the
     * oldest strokes.
     */
    public static final int MAX_POINTS  = 160_000;

    /** Most points one stroke may hold. Past this its moves are dropped. */
    public static final int MAX_STROKE_POINTS = 6_000;

    /** One stroke: its owner, id, tool, colour, width and points. */
    public static final class Stroke {
        public final int owner;    // which phone drew it
        public final int id;       // client id, unique within its owner
        public final int tool;     // DrawProtocol.PEN / MARKER / ERASER
        public final int color;    // ARGB
        public final int width;    // stroke width
        public int[] points;       // x,y interleaved
        public int n;              // ints used in 'points'
        public boolean done;       // ended

        Stroke(int owner, int id, int tool, int color, int width, int x, int y) {
            this.owner = owner; this.id = id; this.tool = tool;
            this.color = color; this.width = width;
            // Room for 16 points before the first growth. n counts ints, so a single point is n =
            // 2.
            this.points = new int[32]; this.points[0] = x; this.points[1] = y; this.n = 2;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Points across all strokes. Every add and remove adjusts it by that stroke's n / 2.
     */
    private int total;

    /** Newest stroke last. */
    public List<Stroke> strokes() { return strokes; }

    /** Number of strokes belonging to one owner. */
    public int count(int owner) {
        int c = 0; for (Stroke s : strokes) if (s.owner == owner) c++;
        return c;
    }

    public boolean hasOpen(int owner) {
        for (Stroke s : strokes) if (s.owner == owner && !s.done) return true;
        return false;
    }

    /** Starts a stroke and closes any open stroke that owner left behind. Returns the new stroke. */
    public Stroke start(int owner, int id, int tool, int color, int width, int x, int y) {
        // Closing first keeps the rule of at most one open stroke per owner.
        closeAll(owner);
        Stroke s = new Stroke(owner, id, tool, color, width, x, y);
        strokes.add(s); total++;
        // Drop the oldest strokes rather than refuse a new one. Never drop the stroke just started.
        while (strokes.size() > MAX_STROKES || total > MAX_POINTS) {
            Stroke oldest = strokes.get(0);
            // Guard: with only the new stroke left, its one point is under both caps.
            if (oldest == s) break;
            total -= oldest.n / 2;
            strokes.remove(0);
        }
        return s;
    }

    /** Appends points to an open stroke. Null when the stroke is not open or was capped. */
    public Stroke extend(int owner, int id, int[] xy) {
        Stroke s = live(owner, id);
        if (s == null) return null;
        // Room is in ints. A stroke at 5,990 points (n = 11,980) takes 20 more ints, ten pairs,
        // and drops the rest of xy.
        int room = MAX_STROKE_POINTS * 2 - s.n;
        int add = Math.min(xy.length, room);
        // A full stroke refuses the move, just as a closed one would.
        if (add <= 0) return null;
        if (s.n + add > s.points.length) {
            // Doubles, or jumps straight to the needed size when one move outgrows the doubled
            // array.
            int[] g = new int[Math.max(s.points.length * 2, s.n + add)];
            System.arraycopy(s.points, 0, g, 0, s.n); s.points = g;
        }
        System.arraycopy(xy, 0, s.points, s.n, add);
        s.n += add; total += add / 2;
        return s;
    }

    /** Ends the owner's open stroke with this id, if any. */
    public Stroke end(int owner, int id) {
        Stroke s = live(owner, id);
        if (s != null) s.done = true;
        return s;
    }

    /** Removes the owner's newest stroke. True when there was one. */
    public boolean undo(int owner) {
        // Open or closed alike. Undoing an open stroke removes it, so later moves for its id find
        // nothing.
        for (int i = strokes.size() - 1; i >= 0; i--) {
            if (strokes.get(i).owner == owner) {
                total -= strokes.get(i).n / 2;
                strokes.remove(i); return true;
            }
        }
        return false;
    }

    /** Removes everything one phone drew. True when it changed anything. */
    public boolean reset(int owner) {
        boolean any = false;
        for (int i = strokes.size() - 1; i >= 0; i--) if (strokes.get(i).owner == owner) {
            total -= strokes.get(i).n / 2; strokes.remove(i); any = true;
        }
        return any;
    }

    public void clear() { strokes.clear(); total = 0; }

    /** Ends every open stroke of the owner. */
    public void closeAll(int owner) {
        for (Stroke s : strokes) if (s.owner == owner) s.done = true;
    }

    /** The newest open stroke of this owner with this id, or null. */
    private Stroke live(int owner, int id) {
        for (int i = strokes.size() - 1; i >= 0; i--) {
            Stroke s = strokes.get(i);
            // Searched newest first. Since start() closes the owner's others, at most one stroke
            // can match.
            if (s.owner == owner && s.id == id && !s.done) return s;
        }
        return null;
    }
}
