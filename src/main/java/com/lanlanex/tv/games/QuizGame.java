package com.lanlanex.tv.games;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quiz Race, the state machine.
 *
 * A question is THINK (everyone reads it, nothing to press), then
 * ANSWER (answers can be picked), then REVEAL (the right one is
 * shown). Scoring: the first right answer earns 2, every other
 * right answer 1, wrong or nothing 0.
 *
 * Every transition is a deadline checked in tick(), and answer() is
 * refusable — a late tap, a double tap or a stranger gets false,
 * never an exception.
 */
public final class QuizGame {
    public static final long THINK_MIN_MS = 3000;
    public static final long THINK_MAX_MS = 5500;
    /** How long the answers stay open. */
    public static final long ANSWER_MS = 12000;
    public static final long REVEAL_MS = 5000;

    /** Reading time for a question: longer questions get more, between
     *  THINK_MIN_MS and THINK_MAX_MS. */
    public static long thinkMs(String question) {
        // 1500 ms plus 40 per char, clamped: 20 chars gives 2300, raised to 3000; 60 chars gives
        // 3900; 100 chars or more gives 5500.
        return Math.max(THINK_MIN_MS, Math.min(THINK_MAX_MS, 1500 + 40L * question.length()));
    }

    public enum Phase { THINK, ANSWER, REVEAL, OVER }

    private final Party party;
    private final List<Questions.Q> round;
    /** Where each question's answers sit, seeded from the game seed
     *  and the question's index. */
    private final int[][] order;
    private final Map<Integer, Integer> picked = new HashMap<>();
    private final Map<Integer, Long> took = new HashMap<>();
    /** The 2 and the 1s of this question, for the table to show. */
    private final Map<Integer, Integer> gained = new HashMap<>();

    private int current;
    /**
     * 0 stands for no winner yet. winner() and the table treat 0 as nobody.
     */
    private int winner;
    /** The instant the answers opened — every 'how fast' is measured
     *  from here. */
    private long shownAt;
    private long deadline;

    private Phase phase = Phase.THINK;

    /** Opens straight onto the first question's THINK phase, starting
     *  at {@code timeNow}. An empty round is over at once. */
    public QuizGame(Party party, List<Questions.Q> round, long seed, long timeNow) {
        this.party = party;
        this.round = round;
        this.order = new int[round.size()][];
        for (int i = 0; i < order.length; i++) {
            // Each question gets its own order, and the same game seed repeats the same orders.
            order[i] = Questions.order(seed * 31 + i);
        }
        if (round.isEmpty()) {
            this.phase = Phase.OVER;
        } else {
            this.deadline = thinkMs(round.get(0).text) + timeNow;
        }
    }

    /*
     *                 ---- read by the table ----
     * Everything below reads; nothing here changes the game.
     */

    public Phase phase() {
        return phase;
    }

    /** The question being asked, one-based — never past the last. */
    public int number() {
        // After the last question current equals the size, so the number stays at the total.
        // question() and choice() clamp the same way and need at least one question.
        return Math.min(current + 1, round.size());
    }

    public int total() {
        return round.size();
    }

    public String question() {
        return round.get(Math.min(current, round.size() - 1)).text;
    }

    /** The answer shown at {@code place}, through this question's
     *  order. */
    public String choice(int place) {
        return round.get(Math.min(current, round.size() - 1)).choices[order[Math.min(current, order.length - 1)][place]];
    }

    /** Where the right answer sits on this question's screen. */
    public int right() {
        int[] o = order[Math.min(current, order.length - 1)];
        for (int i = 0; i < o.length; i++) {
            if (o[i] == 0) {
                return i;
            }
        }
        return 0;
    }

    /** This phone's pick, as a screen place, or -1. */
    public int picked(int player) {
        Integer p = picked.get(player);
        return p == null ? -1 : p;
    }

    public int answered() {
        return picked.size();
    }

    public int winner() {
        return phase == Phase.REVEAL ? winner : 0;
    }

    public long took(int player) {
        Long t = took.get(player);
        return t == null ? -1 : t;
    }

    /** What this phone scored on this question (2 or 1), known only
     *  during the reveal. */
    public int gained(int player) {
        Integer g = gained.get(player);
        return phase == Phase.REVEAL && g != null ? g : 0;
    }

    public long deadline() {
        return deadline;
    }

    /**
     * A player's pick. Refusable, not a crash: a pick outside the
     * answer phase, from a stranger or an absent player, out of
     * range, or a second pick all come back false.
     */
    public boolean answer(int player, int place, long timeNow) {
        Party.Player p = party.of(player);
        if (phase != Phase.ANSWER || p == null || !p.here
                || picked.containsKey(player) || place < 0 || place >= Questions.CHOICES) {
            return false;
        }
        picked.put(player, place);
        // Clamped at 0 so a clock reading before shownAt never gives a negative time.
        took.put(player, Math.max(0, timeNow - shownAt));
        /* The first right answer to arrive is the winner. */
        if (place == right() && winner == 0) {
            winner = player;
        }
        /* Everyone here has answered: reveal now rather than wait
         * out the clock. */
        boolean all = true;
        // Players who are away are not waited for.
        for (Party.Player q : party.players()) {
            if (q.here && !picked.containsKey(q.id)) {
                all = false;
            }
        }
        if (all) {
            // The reveal leaves ANSWER, so any later pick to this question is refused.
            reveal(timeNow);
        }
        return true;
    }

    /** Advance one phase if its time is up. Returns whether anything
     *  changed. */
    public boolean tick(long timeNow) {
        // One phase per call. Each new deadline counts from timeNow, not from the old deadline, so
        // a late tick does not shorten the next phase.
        if (phase == Phase.OVER || timeNow < deadline) {
            return false;
        }
        if (phase == Phase.THINK) {
            phase = Phase.ANSWER;
            shownAt = timeNow;
            deadline = timeNow + ANSWER_MS;
        } else if (phase == Phase.ANSWER) {
            reveal(timeNow);
        } else {
            next(timeNow);
        }
        return true;
    }

    /** Score the question: 2 to the winner, 1 to every other right
     *  answer, then show the result. */
    private void reveal(long timeNow) {
        for (Map.Entry<Integer, Integer> p : picked.entrySet()) {
            if (p.getValue() == right()) {
                int g = p.getKey() == winner ? 2 : 1;
                gained.put(p.getKey(), g);
                // A player removed since picking keeps the gained entry but has no score to add
                // to.
                Party.Player s = party.of(p.getKey());
                if (s != null) {
                    s.score += g;
                }
            }
        }
        phase = Phase.REVEAL;
        deadline = timeNow + REVEAL_MS;
    }

    private void next(long timeNow) {
        current++;
        picked.clear();
        took.clear();
        gained.clear();
        winner = 0;
        // On OVER the deadline is left at the last reveal's.
        if (current >= round.size()) {
            phase = Phase.OVER;
        } else {
            phase = Phase.THINK;
            deadline = timeNow + thinkMs(question());
        }
    }
}
