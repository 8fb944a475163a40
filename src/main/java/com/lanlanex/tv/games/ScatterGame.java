package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Ten pieces lie scattered on the table, each with its number hidden beneath. The player whose
 * turn it is opens the numbers in order; a wrong one turns them all back and passes the table,
 * and the one who opens the last of them takes the point.
 */
public final class ScatterGame {

    public enum Phase { READY, TURN, MISS, WON, OVER }

    /** Pieces on the table. */
    public static final int COUNT = 10;
    public static final int ROUNDS = 3;
    public static final long READY_MS = 3500;
    public static final long PICK_MS = 15000;
    public static final long MISS_MS = 2200;
    public static final long WON_MS = 5000;

    /** Board coordinates. */
    public static final int W = 1000;
    public static final int H = 700;
    /** Piece radius in board coordinates. */
    public static final int R = 72;
    /** Least distance between two piece centres. */
    static final int APART = 174;

    private final Party party;
    private final long seed;
    private final List<Integer> order = new ArrayList<>();

    /** A piece's place, and the number beneath it. */
    private final int[] x = new int[COUNT], y = new int[COUNT], number = new int[COUNT];
    private final boolean[] open = new boolean[COUNT];

    private int round, turn, next = 1, missed = -1, winner, tries;
    private long deadline;
    private Phase phase = Phase.READY;

    public ScatterGame(Party party, long seed, long now) {
        this.party = party;
        this.seed = seed;
        for (Party.Player p : party.players()) if (p.here) order.add(p.id);
        Collections.shuffle(order, new Random(Questions.mix(seed)));
        if (order.isEmpty()) phase = Phase.OVER;
        else begin(now);
    }

    /** A fresh table for the round, dealt from the seed so every round gets its own layout. */
    private void begin(long now) {
        deal(new Random(Questions.mix(seed * 31 + round)));
        Arrays.fill(open, false);
        next = 1;
        missed = -1;
        winner = 0;
        tries = 1;
        turn = round % order.size();
        // Start with a player who is still here.
        if (!here(turn)) turn = following(turn);
        phase = Phase.READY;
        deadline = now + READY_MS;
    }

    /** Lay the pieces without any two touching by random rejection, falling back to a tidy
     *  two-row grid if no layout is found. */
    private void deal(Random rng) {
        int placed = 0;
        boolean ok = false;
        for (int rounds = 0; rounds < 40 && !ok; rounds++) {
            placed = 0;
            for (int i = 0; i < 3000 && placed < COUNT; i++) {
                int xx = rng.nextInt(829) + 86;
                int yy = rng.nextInt(529) + 86;
                if (clear(xx, yy, placed)) { x[placed] = xx; y[placed] = yy; placed++; }
            }
            ok = placed == COUNT;
        }
        if (!ok) {
            // Fallback grid: two rows of five, slightly jittered.
            for (int i = 0; i < COUNT; i++) {
                x[i] = 120 + (i % 5) * 190 + (i < 5 ? -10 : 10) + rng.nextInt(11) - 5;
                y[i] = (i < 5 ? 210 : 490) + rng.nextInt(41) - 20;
            }
        }
        List<Integer> numbers = new ArrayList<>();
        for (int n = 1; n <= COUNT; n++) numbers.add(n);
        Collections.shuffle(numbers, rng);
        for (int i = 0; i < COUNT; i++) number[i] = numbers.get(i);
    }

    private boolean clear(int xx, int yy, int placed) {
        for (int i = 0; i < placed; i++) {
            long dx = xx - x[i], dy = yy - y[i];
            if (dx * dx + dy * dy < (long) (APART * APART)) return false;
        }
        return true;
    }

    public Phase phase() { return phase; }
    public int round() { return Math.min(round + 1, ROUNDS); }
    public int rounds() { return ROUNDS; }
    public long deadline() { return deadline; }

    public int current() { return order.isEmpty() ? 0 : order.get(turn); }
    public boolean playing(int pid) { return order.contains(pid); }
    public int next() { return next; }
    public int missed() { return missed; }
    public int winner() { return winner; }
    public int tries() { return tries; }

    public int x(int i) { return x[i]; }
    public int y(int i) { return y[i]; }
    public int number(int i) { return number[i]; }
    public boolean isOpen(int i) { return i >= 0 && i < COUNT && open[i]; }

    /**
     * The current player opens one piece. The right number stays open; a wrong one shows the
     * miss before the table is turned back and passed on. Returns false when the move is refused.
     */
    public boolean flip(int pid, int piece, long now) {
        if (phase != Phase.TURN || pid != current()) return false;
        if (piece < 0 || piece >= COUNT || open[piece]) return false;
        if (number[piece] != next) {
            missed = piece;
            phase = Phase.MISS;
            deadline = now + MISS_MS;
            return true;
        }
        open[piece] = true;
        if (next < COUNT) {
            next++;
            deadline = now + PICK_MS;
        } else {
            winner = pid;
            Party.Player p = party.of(pid);
            if (p != null) p.score += 1;
            phase = Phase.WON;
            deadline = now + WON_MS;
        }
        return true;
    }

    /** Moves the clock forward; true when the table changed. */
    public boolean tick(long now) {
        switch (phase) {
            case READY:
                if (now >= deadline) { phase = Phase.TURN; deadline = now + PICK_MS; return true; }
                break;
            case TURN: {
                // A player who has left loses the turn at once.
                boolean vacant = !here(turn);
                if (vacant && following(turn) == turn) {
                    // Nobody is here to take the turn, so keep waiting.
                    deadline = Math.max(deadline, now + PICK_MS);
                    break;
                }
                if (now >= deadline || vacant) { pass(now); return true; }
                break;
            } case MISS:
                if (now >= deadline) { pass(now); return true; }
                break;
            case WON:
                if (now >= deadline) {
                    round++;
                    if (round >= ROUNDS) phase = Phase.OVER; else begin(now);
                    return true;
                }
                break;
            default: break;
        }
        return false;
    }

    /** Turn every piece back and hand the table to the next player who is here. */
    private void pass(long now) {
        Arrays.fill(open, false);
        missed = -1;
        next = 1;
        turn = following(turn);
        tries++;
        phase = Phase.TURN;
        deadline = now + PICK_MS;
    }

    /** Whether the player in this seat is still here. */
    private boolean here(int turn) {
        Party.Player p = party.of(order.get(turn));
        return p != null && p.here;
    }

    /** The next seat with a player who is here, or the given one when nobody is. */
    private int following(int turn) {
        for (int step = 1; step <= order.size(); step++) {
            int candidate = (turn + step) % order.size();
            if (here(candidate)) return candidate;
        }
        return turn;
    }
}
