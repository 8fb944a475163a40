package com.lanlanex.tv.games;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Reflex game: the room waits on a red pad until it turns green, then the
 * fastest press takes the round and a point. A press before green is
 * charged as too soon and takes no point. The game ends once a player
 * reaches {@link #TARGET} points.
 */
public final class ReflexGame {

    public enum Phase { WAIT, GO, SHOWN, OVER }

    public static final int TARGET = 5;

    /** How long the red pad may glow before it turns green. */
    public static final long WAIT_MIN_MS = 2200;
    public static final long WAIT_MAX_MS = 6000;

    /** How long a shown round waits before the next begins. */
    public static final long SHOWN_MS = 3000;

    /** A round nobody answers is called off rather than stalled on. */
    public static final long GO_MS = 5000;

    private final Party party;
    private final Random random;
    private final Set<Integer> early = new HashSet<>();
    private Phase phase = Phase.WAIT;
    private int round = 1;
    private int winner;
    private long reaction;
    private long deadline;
    private long wentAt;

    public ReflexGame(Party party, long seed, long now) {
        this.party = party;
        this.random = new Random(Questions.mix(seed));
        this.deadline = now + waitMs();
    }

    private long waitMs() {
        // nextDouble() is in [0, 1), so the wait falls in [2200, 6000) ms. A draw of 0.5 gives
        // 2200 + 0.5 × 3800 = 4100 ms.
        return WAIT_MIN_MS + (long) (random.nextDouble() * (WAIT_MAX_MS - WAIT_MIN_MS));
    }

    public Phase phase() { return phase; }

    public int round() { return round; }

    /** Who took the round, or 0 when nobody did. */
    public int winner() { return winner; }

    /** The winner's reaction time, in milliseconds. */
    public long reaction() { return reaction; }

    public Set<Integer> early() { return early; }

    /** When the current phase ends. */
    public long deadline() { return deadline; }

    /**
     * A press: before green it's charged as too soon, on green it's
     * scored, after green or out of turn it's ignored.
     */
    public boolean press(int id, long serverNow) {
        Party.Player player = party.of(id);
        // Absent players and anyone already charged too soon this round get nothing. An early
        // press can't be followed by a scoring one.
        if (player == null || !player.here || early.contains(id)) {
            return false;
        }
        if (phase == Phase.WAIT) {
            early.add(id);
            // If every present player has pressed too soon, nobody is left to race. The round is
            // shown at once with no winner instead of going green.
            boolean competitors = false;
            for (Party.Player p : party.players()) {
                competitors = competitors || (p.here && !early.contains(p.id));
            }
            if (!competitors) {
                shown(0, serverNow);
            }
            return true;
        }
        if (phase == Phase.GO) {
            // Clamped so a press stamped before wentAt counts as 0 ms, never negative.
            reaction = Math.max(0, serverNow - wentAt);
            player.score++;
            // The first press on green moves the game to SHOWN, so later presses in the same round
            // fall through to false.
            shown(id, serverNow);
            return true;
        }
        return false;
    }

    /**
     * Advance the phases. Returns true when something changed on screen.
     */
    public boolean tick(long now) {
        if (phase == Phase.OVER || now < deadline) {
            return false;
        }
        if (phase == Phase.WAIT) {
            phase = Phase.GO;
            // Reaction is measured from the tick that turned the pad green. That tick can come
            // after the scheduled deadline.
            wentAt = now;
            deadline = now + GO_MS;
        } else if (phase == Phase.GO) {
            // Nobody was quick enough before the pad faded.
            shown(0, now);
        } else {
            // The target is checked only after a round has been shown, so the deciding win is on
            // screen before the game ends.
            if (party.best() >= TARGET) {
                phase = Phase.OVER;
            } else {
                // Per-round state is cleared here. Early presses, winner and reaction never carry
                // into the next round.
                round++;
                early.clear();
                winner = 0;
                reaction = 0;
                phase = Phase.WAIT;
                deadline = now + waitMs();
            }
        }
        return true;
    }

    private void shown(int who, long now) {
        winner = who;
        phase = Phase.SHOWN;
        deadline = now + SHOWN_MS;
    }
}
