package com.lanlanex.tv.rest;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One shell round-trip that reads how long the TV has gone without input,
 *  whether it is awake, which app is in front and whether any media session
 *  is playing.
 *
 *  A field that could not be read stays -1 or empty. */
public final class IdleProbe {

    private IdleProbe() {}

    public static final class Reading {
        /** Milliseconds since the last input, -1 when not read. */
        public final long idleMs;
        /** Time of the last input on the TV's own clock, -1 when not read. */
        public final long pressedAt;
        public final boolean awake;
        /** The one app with a focused window, or "" when there is not exactly one. */
        public final String front;
        /** Whether any media session reports an active playback state. */
        public final boolean playing;

        Reading(long idle, long pressedAt, boolean awake, String front, boolean playing) {
            idleMs = idle; this.pressedAt = pressedAt; this.awake = awake; this.front = front; this.playing = playing;
        }

        /** True when the idle time, the last input and the front app were all read. */
        public boolean whole() { return idleMs >= 0 && pressedAt >= 0 && !front.isEmpty(); }
    }

    /** Power, focus and media state in one shell call, with echoed markers
     *  between the sections. */
    public static final String COMMAND =
            "dumpsys power | grep -iE 'mWakefulness=|LastUserActivityTime='; echo '#front';"
          + " dumpsys window displays | grep -E 'mCurrentFocus=|mFocusedApp='; dumpsys window windows | grep -E 'mCurrentFocus=|mFocusedApp='; echo '#media';"
          + " dumpsys media_session | grep -E 'state=PlaybackState'";

    /** The last input time, with the TV's own age of it when the firmware prints one. */
    private static final Pattern PRESSED = Pattern.compile("(?i)LastUserActivityTime=(\\d+)(?:\\s*\\((\\d+) ms ago\\))?");

    /**
     * A null or empty dump gives a reading with nothing read: -1 times, "" front, not awake, not
     * playing. now must be on the same clock as LastUserActivityTime.
     */
    public static Reading parse(String dump, long now) {
        long idle = -1, pressed = -1;
        boolean awake = false, sawWake = false, playing = false;
        LinkedHashSet<String> focused = new LinkedHashSet<>(), shown = new LinkedHashSet<>();
        // 0 is the power part, 1 follows the "#front" marker and 2 the "#media" marker that
        // COMMAND echoes.
        int section = 0;
        for (String l : (dump == null ? "" : dump).split("\n")) {
            l = l.trim();
            if (l.equals("#front")) { section = 1; continue; }
            if (l.equals("#media")) { section = 2; continue; }
            if (section == 0) {
                int w = l.indexOf("mWakefulness=");
                // Only the first wakefulness line counts.
                if (w >= 0 && !sawWake) { sawWake = true; awake = l.substring(w + "mWakefulness=".length()).trim().startsWith("Awake"); }
                Matcher m = PRESSED.matcher(l);
                if (m.find()) {
                    long at = num(m.group(1));
                    // The latest time among matching lines wins. Idle is the printed "ms ago" when
                    // present, else now - at, never below 0: at 1000 and now 61000 give 60000.
                    if (at > pressed) { pressed = at; idle = m.group(2) != null ? num(m.group(2)) : Math.max(0, now - at); }
                }
            } else if (section == 2) {
                Matcher m = STATE.matcher(l);
                // Any one active session is enough.
                if (m.find() && active((int) num(m.group(1)))) playing = true;
            } else {
                Matcher m = PACKAGE.matcher(l);
                if (m.find()) {
                    // Both window dumps are grepped, so one app usually appears twice; the sets
                    // keep each package once.
                    if (l.startsWith("mFocusedApp=")) focused.add(m.group(1));
                    else if (l.startsWith("mCurrentFocus=")) shown.add(m.group(1));
                }
            }
        }
        /* The focused app is preferred over the focused window. */
        Set<String> of = focused.isEmpty() ? shown : focused;
        // More than one distinct package leaves the front app empty, so the reading is not whole.
        return new Reading(idle, pressed, awake, of.size() == 1 ? of.iterator().next() : "", playing);
    }

    /** Playback states that count as playing: playing, fast-forwarding,
     *  rewinding, buffering, connecting and skipping. */
    static boolean active(int playbackState) {
        // 7 (error) and 0..2 (none, stopped, paused) are not counted as playing.
        return playbackState == 3 || playbackState == 4 || playbackState == 5
                || playbackState == 6 || (playbackState >= 8 && playbackState <= 11);
    }

    private static long num(String s) {
        // Text that does not parse, including numbers too large for a long, becomes -1, the same
        // as unread.
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * A dotted package name right after whitespace or "{" and before "/": " com.a.b/.Main" yields
     * "com.a.b".
     */
    private static final Pattern PACKAGE = Pattern.compile("[\\s{]([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/");

    private static final Pattern STATE = Pattern.compile("state=PlaybackState\\s*\\{\\s*state=(\\d+)");
}
