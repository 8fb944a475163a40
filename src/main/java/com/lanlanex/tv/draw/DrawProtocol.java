package com.lanlanex.tv.draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The draw wire protocol, browser facing. Fields are separated by commas, and coordinates travel as
 * fractions of UNIT.
 *
 *   phone to host      s id tool hex width x y        start a stroke, point first
 *                      m id x y x y ...               more points for the stroke
 *                      e id                           end the stroke
 *                      u                              undo the newest of mine
 *                      c                              clear everything
 *                      r                              reset only mine
 *                      b n                            board, 0 off / 1 dark / 2 light / 3 green
 *                      x                              close
 *                      p                              ping
 *
 *   host to phones     S pid id tool hex width x y    a stroke, pid is the drawing phone
 *                      M pid id x y ...               points
 *                      E pid id                       end
 *                      U pid / R pid                  undo / reset that player's
 *                      c                              cleared
 *                      b n                            board changed
 *                      f cap                          server full
 *
 * Pure Java.
 */
public final class DrawProtocol {

    private DrawProtocol() {}

    // Caps.
    public static final int MAX_MESSAGE = 8 * 1024;   // anything longer is dropped unparsed
    public static final int MAX_POINTS  = 600;        // point pairs in one move
    public static final int MAX_WIDTH   = 900;

    public static final int MIN_WIDTH = 5;

    // Tools.
    public static final int PEN = 0, MARKER = 1, ERASER = 2;

    // Op kinds.
    public static final int START = 1, MOVE = 2, END = 3, UNDO = 4, CLEAR = 5, RESET = 6, BOARD = 7,
                            CLOSE = 8, PING = 9;

    /** Coordinates travel as fractions of this. */
    public static final int UNIT = 10_000;

    /** Board backgrounds. */
    public static final int BOARD_NONE = 0, BOARD_DARK = 1, BOARD_LIGHT = 2, BOARD_GREEN = 3;

    /** One parsed phone line. Colour as ARGB, coordinates are integer fractions. */
    public static final class Op {
        public int kind;
        public int id;
        public int tool, color, width;
        public int board;
        public int[] points = new int[0]; // x,y interleaved in UNIT fractions
    }

    /** Parses one phone line. Null for anything malformed. Size-capped, never throws. */
    public static Op parse(String line) {
        if (line == null || line.isEmpty() || line.length() > MAX_MESSAGE) return null;
        // Limit -1 keeps trailing empty fields, so "c," has two fields and is rejected rather than
        // read as c.
        String[] f = line.split(",", -1);
        Op o = new Op();
        // number, tool and color throw IllegalArgumentException. Long.parseLong's
        // NumberFormatException is a subclass, so every malformed field lands in the catch below.
        try {
            switch (f[0]) {
                case "c": return single(o, CLEAR, f);
                case "u": return single(o, UNDO, f);
                case "r": return single(o, RESET, f);
                case "x": return single(o, CLOSE, f);
                case "p": return single(o, PING, f);
                case "b":
                    if (f.length != 2) return null;
                    // Out-of-range board numbers are clamped, so 9 becomes BOARD_GREEN rather than
                    // an error.
                    o.kind = BOARD; o.board = number(f[1], BOARD_NONE, BOARD_GREEN); return o;
                case "s":
                    if (f.length != 7) return null;
                    o.kind = START;
                    o.id = number(f[1], 0, Integer.MAX_VALUE);
                    o.tool = tool(f[2]);
                    o.color = color(f[3]);
                    // Two clamps: the first bounds the parsed value, the second the drawn width.
                    // "2" gives 5 and "5000" gives 900.
                    o.width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, number(f[4], 0, 100_000)));
                    // Coordinates outside the canvas are clamped, so "-40" becomes 0 and "12000"
                    // becomes UNIT.
                    o.points = new int[] { number(f[5], 0, UNIT), number(f[6], 0, UNIT) };
                    return o;
                case "e":
                    if (f.length != 2) return null;
                    o.kind = END;
                    o.id = number(f[1], 0, Integer.MAX_VALUE); return o;
                case "m":
                    // Fields must be "m", the id and whole pairs. 4 fields is one pair, 1202 is
                    // 600 pairs, and 1204 is refused.
                    if (f.length < 4 || f.length % 2 != 0 || (f.length - 2) / 2 > MAX_POINTS) return null;
                    o.kind = MOVE;
                    o.id = number(f[1], 0, Integer.MAX_VALUE);
                    o.points = new int[f.length - 2];
                    for (int i = 2; i < f.length; i++) o.points[i - 2] = number(f[i], 0, UNIT);
                    return o;
                default: return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Op single(Op o, int kind, String[] f) {
        if (f.length != 1) return null;
        o.kind = kind; return o;
    }

    private static int number(String s, int min, int max) {
        // Ten characters at most, all digits after an optional minus, so the long parse cannot
        // overflow. The largest value is 9999999999.
        if (s.isEmpty() || s.length() > 10) throw new IllegalArgumentException();
        int i = s.charAt(0) == '-' ? 1 : 0;
        if (i == s.length()) throw new IllegalArgumentException();
        for (; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') throw new IllegalArgumentException();
        long v = Long.parseLong(s);
        // Out-of-range values are clamped, not rejected.
        return (int) Math.max(min, Math.min(max, v));
    }

    private static int tool(String s) {
        switch (s) {
            case "p": return PEN;
            case "m": return MARKER;
            case "e": return ERASER;
            default: throw new IllegalArgumentException();
        }
    }

    /** Six hex digits, alpha always opaque. Anything else is rejected. */
    private static int color(String s) {
        if (s.length() != 6) throw new IllegalArgumentException();
        int v = 0;
        for (int i = 0; i < 6; i++) {
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) throw new IllegalArgumentException();
            v = v * 16 + d;
        }
        // The result is always fully opaque, so "00FF00" gives 0xFF00FF00.
        return 0xFF000000 | v;
    }

    /** The line relayed to the other phones for an op by this owner, or null when it is not relayed. */
    public static String relay(int owner, Op stroke) {
        StringBuilder sb;
        switch (stroke.kind) {
            case START:
                return "S," + owner + "," + stroke.id + "," + letter(stroke.tool) + ","
                        + hex(stroke.color) + "," + stroke.width + ","
                        + stroke.points[0] + "," + stroke.points[1];
            case MOVE:
                // Capacity allows about six characters per coordinate.
                sb = new StringBuilder(stroke.points.length * 6 + 16)
                        .append("M,").append(owner).append(',').append(stroke.id);
                for (int p : stroke.points) sb.append(',').append(p);
                return sb.toString();
            case END:
                return "E," + owner + "," + stroke.id;
            case UNDO:  return "U," + owner;
            case CLEAR: return "c";
            case RESET: return "R," + owner;
            case BOARD: return "b," + stroke.board;
            // CLOSE and PING are never relayed.
            default:    return null;
        }
    }

    /** Lines replaying every stroke not drawn by the given owner, for a phone that joins. */
    public static List<String> snapshot(List<DrawModel.Stroke> strokes, int forOwner) {
        List<String> out = new ArrayList<>();
        for (DrawModel.Stroke s : strokes) {
            if (s.owner == forOwner) continue; // skip the phone's own strokes
            // The first point travels in the S line, so the M chunks start at int index 2.
            out.add("S," + s.owner + "," + s.id + "," + letter(s.tool) + ","
                    + hex(s.color) + "," + s.width + "," + s.points[0] + "," + s.points[1]);
            // At most 600 point pairs per M.
            for (int i = 2; i < s.n; i += 2 * 600) {
                // Chunks of 1200 ints. A stroke with n = 2502 gives M lines for ints 2..1201,
                // 1202..2401 and 2402..2501, and a one-point stroke gives none.
                int end = Math.min(s.n, i + 2 * 600);
                StringBuilder sb = new StringBuilder((end - i) * 6 + 16)
                        .append("M,").append(s.owner).append(',').append(s.id);
                for (int j = i; j < end; j++) sb.append(',').append(s.points[j]);
                out.add(sb.toString());
            }
            // An open stroke gets no E, so its later M lines still follow on from this replay.
            if (s.done) out.add("E," + s.owner + "," + s.id);
        }
        return out;
    }

    /**
     * Any tool value other than MARKER or ERASER is written as the pen.
     */
    static String letter(int tool) { return tool == MARKER ? "m" : tool == ERASER ? "e" : "p"; }

    /** Six uppercase hex digits, alpha dropped. */
    static String hex(int argb) {
        // Masking drops alpha. toHexString omits leading zeros, so 0x0000FF comes back as "FF" and
        // is padded to "0000FF".
        String s = Integer.toHexString(0xFFFFFF & argb).toUpperCase(Locale.ROOT);
        while (s.length() < 6) s = "0" + s;
        return s;
    }
}
