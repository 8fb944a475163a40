package com.lanlanex.tv.theme;

/**
 * Which of the launcher's looks are part of the paid Pro package, and which
 * look is shown in place of one that may not be.
 *
 * The Islamic look is the default and is always free.
 */
public final class ProLooks {

    /** The free look, held outright. */
    public static final String FREE = "islamic";

    /**
     * Never instantiated; it only holds static rules.
     */
    private ProLooks() {}

    /** Has this look been retired? */
    public static boolean retired(String id) {
        // Only these three ids are retired. Any other id that is not a paid one passes through
        // shown() unchanged, even if no theme carries it.
        return "classic".equals(id) || "nature".equals(id) || "motion".equals(id);
    }

    /** Is this look part of the paid Pro package? */
    public static boolean pro(String id) {
        return "kids".equals(id) || "guests".equals(id) || "custom".equals(id);
    }

    /**
     * The look that may actually be shown, given the one chosen and whether
     * the owner's pass is open.
     *
     * A missing or retired choice, and a paid choice without an open pass,
     * shows the free look instead; the stored choice itself is not touched.
     */
    public static String shown(String chosen, boolean open) {
        // Null is checked before retired() so that a missing choice also falls back to the free
        // look.
        if (chosen == null || retired(chosen)) return FREE;
        if (pro(chosen) && !open) return FREE;
        return chosen;
    }
}
