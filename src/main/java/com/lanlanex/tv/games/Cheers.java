package com.lanlanex.tv.games;

/**
 * The cheer lines, in Arabic and English, kept side by side.
 */
public final class Cheers {

    public static final String NAMOUS_AR = "\u0627\u0644\u0646\u0627\u0645\u0648\u0633";
    public static final String NAMOUS_EN = "Al Namous";

    // a %s marks where the name goes
    static final String[] AR = {
            "يلا يلا يا %s!",
            "كفو يا %s!",
            "يا الله يا الله!",
            "ما شاء الله على %s!",
            "عساك عالقوة يا %s!",
            "زين زين!",
            "الناموس لك يا %s!",
            "تبارك الله!",
            "كفو والله!",
    };
    /**
     * This must match AR line for line in the same order, because count() reads only AR.length
     * while nth picks the line from either pool.
     */
    static final String[] EN = {
            "Go, go, %s!",
            "Well done, %s!",
            "Yalla, yalla!",
            "Mashallah, %s!",
            "Stay strong, %s!",
            "Good, good!",
            "Al Namous is yours, %s!",
            "Mashallah!",
            "Bravo!",
    };

    private Cheers() {}

    public static int count() { return AR.length; }

    /** One line, with the name put in. The BIDI isolation marks keep the name from turning the
     *  line around on a screen written the other way. */
    public static String line(int nth, String namous, boolean arabic) {
        String[] pool = arabic ? AR : EN;
        // floorMod keeps a negative or overly large nth in range. For example, -1 picks the last
        // line.
        String line = pool[Math.floorMod(nth, pool.length)];
        // Every %s is replaced. A line with no %s comes back unchanged and the name is left out.
        return line.contains("%s") ? line.replace("%s", "\u2068" + namous + "\u2069") : line;
    }

    public static String namous(boolean arabic) { return arabic ? NAMOUS_AR : NAMOUS_EN; }
}
