package com.lanlanex.tv.rest;

/** Decides, from one idle reading, whether to show the rest screen now and how
 *  long to wait before the next reading. */
public final class RestPlan {

    private RestPlan() {}

    /** How long things must stay quiet before the rest may show. */
    public static final long QUIET_MS = 40_000;
    /** The wait when there is nothing to decide yet. */
    public static final long AWAY_MS = 60_000;
    /** Apps treated as video players. */
    static final String[] VIDEO_APPS = {
        "com.netflix.ninja", "net.mbc.shahidTV", "com.google.android.youtube.tv",
        "com.google.android.youtube.tvkids", "com.amazon.amazonvideo.livingroom",
        "com.disney.disneyplus", "com.apple.atve.androidtv.appletv",
        "com.osn.go", "com.parsifal.starz", "com.google.android.videos",
    };

    public static boolean videoApp(String pkg) {
        for (String v : VIDEO_APPS) if (v.equals(pkg)) return true;
        return false;
    }

    public static final int[] MINUTES = {0, 2, 3, 5, 10};
    public static final int DEFAULT_MINUTES = 3;
    /** The longest wait between readings while a video app is in front. */
    public static final long STEP_MS = 20_000;

    /**
     * Only values in MINUTES pass: 0 stays 0, 4 becomes 3.
     */
    public static int minutes(int stored) {
        for (int m : MINUTES) if (m == stored) return m;
        return DEFAULT_MINUTES;
    }

    public static final class Step {
        /** Show the rest screen now. */
        public final boolean show;
        /** How long to sleep before asking again, whichever way it went. */
        public final long waitMs;
        /** When the quiet stretch began, to be passed back on the next call;
         *  -1 when no quiet stretch is being counted. */
        public final long quietSince;

        Step(boolean show, long waitMs, long quietSince) {
            this.show = show; this.waitMs = waitMs; this.quietSince = quietSince;
        }
    }

    /** @param being       the idle limit; nothing is decided while it is not positive
     *  @param tv          the latest reading
     *  @param lastFront   the front app of the previous decision
     *  @param shownBefore whether the rest was already shown
     *  @param quietSince  carried by the caller between calls, -1 to start counting at now
     *  @param now         the current time on the caller's clock
     *  @param lastPressed the last input time when the rest was last shown, -1 before */
    public static Step next(long being, IdleProbe.Reading tv, String lastFront, boolean shownBefore, long quietSince, long now, long lastPressed) {
        Step s;
        // Nothing is decided without a positive limit or a whole reading from an awake TV; the
        // quiet count is dropped.
        if (being <= 0 || tv == null || !tv.whole() || !tv.awake) s = new Step(false, AWAY_MS, -1);
        else if (!tv.front.equals(lastFront) && videoApp(tv.front)) {
            // An unchanged last input time means no input since the rest was last shown.
            if (tv.pressedAt == lastPressed) s = new Step(false, AWAY_MS, -1);
            else {
                // The time until idle comes within QUIET_MS of the limit: limit 180000 and idle
                // 60000 give 80000.
                long overhead = being - QUIET_MS - tv.idleMs;
                if (overhead > 0) {
                    s = new Step(false, Math.max(1000, overhead), -1);
                } else if (tv.playing || shownBefore) {
                    // While playing, or once already shown, it rechecks every 20 s without
                    // counting quiet.
                    s = new Step(false, STEP_MS, -1);
                } else {
                    if (quietSince < 0) quietSince = now;
                    long toQuiet = QUIET_MS - (now - quietSince);
                    long toOverstay = being - tv.idleMs;
                    // Shows only when quiet has lasted QUIET_MS and idle has reached the limit.
                    // Limit 180000, idle 150000 and 10000 quiet give 30000 each, so the wait is
                    // capped at 20000.
                    if (toQuiet <= 0 && toOverstay <= 0) s = new Step(true, AWAY_MS, -1);
                    else s = new Step(false, Math.max(1000, Math.min(STEP_MS, Math.max(toQuiet, toOverstay))), quietSince);
                }
            }
        } else s = new Step(false, ahead(being, tv.idleMs), -1);
        return s;
    }

    /** The wait until the idle limit comes within QUIET_MS, but never less than AWAY_MS. */
    private static long ahead(long being, long idleMs) {
        // Limit 180000 and idle 30000 give max(60000, 110000) = 110000.
        return Math.max(AWAY_MS, being - QUIET_MS - idleMs);
    }
}
