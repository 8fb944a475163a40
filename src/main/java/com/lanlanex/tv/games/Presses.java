package com.lanlanex.tv.games;

import java.util.HashMap;
import java.util.Map;

/**
 * A token bucket per player: each holds up to BURST taps and refills
 * at RATE taps a second.
 *
 * Time is passed in, never read, so the rule can be driven with any
 * clock.
 */
public final class Presses {
    public static final int RATE = 10;
    public static final int BURST = 6;
    /** The most taps one call may ask for; a larger (or empty) ask
     *  gets nothing. */
    public static final int MAX_BATCH = 9;

    private final Map<Integer, Double> tokens = new HashMap<>();
    private final Map<Integer, Long> filled = new HashMap<>();

    /**
     * How many of the {@code count} taps this player may send now.
     * A player not seen before starts with a full bucket; the taps
     * granted are taken out of it.
     */
    public int take(int player, int count, long now) {
        if (count < 1 || count > MAX_BATCH) {
            return 0;
        }
        // The bucket holds fractions, so slow taps build up partial tokens over time.
        double have = tokens.containsKey(player) ? tokens.get(player) : BURST;
        Long last = filled.get(player);
        if (last != null) {
            // Refill is elapsed ms × RATE / 1000, capped at BURST: 250 ms adds 2.5 tokens.
            have = Math.min(BURST, have + (now - last) * RATE / 1000.0);
        }
        // Only whole tokens are granted. The fraction carries over to the next call.
        int taken = (int) Math.min(count, Math.floor(have));
        tokens.put(player, have - taken);
        // Stamped even when nothing is granted; the time up to now is already counted in the
        // bucket.
        filled.put(player, now);
        return taken;
    }

    public void clear() {
        tokens.clear();
        filled.clear();
    }
}
