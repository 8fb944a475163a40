/*
 * Runs one two-player duel as a clock-driven state machine. place(), press() and shoot() are the
 * players' moves, and tick(now) advances any phase whose deadline has passed. A board goes PLACE,
 * SHOW, WAIT, GO, then FIRST, and after that TURN and SHOT alternate until one side has no men
 * standing; BOARD then either starts a fresh board or ends the match once a side reaches TO_WIN. A
 * reaction press during WAIT or GO decides who shoots first. Each board won adds one point to that
 * player's party score.
 */
package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Two players each place three men on a board, then take turns shooting at the other's men.
 * Whoever knocks down all the other's men wins the board; first to two boards wins.
 */
public final class FoldGame {

    /**
     * Phases in the order one board passes through them; OVER is final and tick() does nothing
     * from there.
     */
    public enum Phase { PLACE, SHOW, WAIT, GO, FIRST, TURN, SHOT, BOARD, OVER }

    /** The board, in stage units. */
    public static final int W = 750, H = 1000;
    /** How far a man must stand from the edge of the board. */
    public static final int EDGE_U = 45, EDGE_V = 75;
    /** The half-axes of the hit ellipse around a man. */
    public static final int REACH_U = 48, REACH_V = 78;
    /** The least distance between two men of one side. */
    public static final int APART = 130;

    /**
     * Boards a side must win to end the match.
     */
    public static final int TO_WIN = 2;
    public static final int MEN = 3;

    public static final long PLACE_MS = 45_000, SHOW_MS = 5_000, BOARD_MS = 5_500;
    public static final long GO_MS = 6_000, FIRST_MS = 2_800, SHOT_MS = 2_800, TURN_MS = 15_000;
    public static final long WAIT_MIN_MS = 1_800, WAIT_MAX_MS = 4_200;

    private final Party party;
    /**
     * Side index 0 or 1 maps to a player id; every array indexed [side] uses the same numbering.
     */
    private final int[] pair = new int[2];
    /**
     * A seeded random that drives the WAIT length, the fallback first shooter and scattered
     * placements.
     */
    private final Random random;

    private Phase phase;
    private int board = 1;
    private long deadline;

    /**
     * Man m of a side sits at u = [2m], v = [2m + 1].
     */
    private final int[][] men = new int[2][MEN * 2];     // [side][man*2 + u|v], stage units
    private final boolean[][] down = new boolean[2][MEN];
    private final boolean[] placed = new boolean[2];
    private final int[] wins = new int[2];

    private int turn;
    /**
     * -1 means not decided yet; all three go back to -1 when a fresh board starts.
     */
    private int first = -1, early = -1, won = -1;
    private final List<int[]> shots = new ArrayList<>(); // {side, u, v, man hit or -1}

    public FoldGame(Party party, int playerA, int playerB, long seed, long now) {
        this.party = party;
        this.pair[0] = playerA;
        this.pair[1] = playerB;
        this.random = new Random(Questions.mix(seed));
        // Equal ids or an unknown player end the game at once, with no deadline set.
        if (playerA == playerB || party.of(playerA) == null || party.of(playerB) == null) {
            phase = Phase.OVER;
            return;
        }
        phase = Phase.PLACE;
        deadline = now + PLACE_MS;
    }

    public Phase phase() { return phase; }
    public int board() { return board; }
    public long deadline() { return deadline; }

    public int player(int side) { return pair[side]; }
    /**
     * Returns -1 for anyone outside the pair, and each move rejects that.
     */
    public int sideOf(int player) {
        if (player == pair[0]) return 0;
        if (player == pair[1]) return 1;
        return -1;
    }
    public boolean placed(int side) { return placed[side]; }

    public int wins(int side) { return wins[side]; }
    public int turn() { return turn; }
    public int first() { return first; }
    public int early() { return early; }
    public int won() { return won; }

    public int manU(int side, int man) { return men[side][man * 2]; }
    public int manV(int side, int man) { return men[side][man * 2 + 1]; }
    public boolean down(int side, int man) { return down[side][man]; }

    public int standing(int side) {
        int left = 0;
        for (boolean d : down[side]) if (!d) left++;
        return left;
    }

    public List<int[]> shots() { return shots; }
    /**
     * This is null only before the first shot of a board.
     */
    public int[] last() { return shots.isEmpty() ? null : shots.get(shots.size() - 1); }

    private boolean here(int player) { Party.Player p = party.of(player); return p != null && p.here; }

    /** Two men closer than this, squared, stand too close. */
    private static final int APART_SQ = APART * APART;

    /** Three men, each inside the edges and at least APART from the others. */
    public static boolean fits(int[] coords) {
        if (coords == null || coords.length != MEN * 2) return false;
        for (int man = 0; man < MEN; man++) {
            int u = coords[man * 2], v = coords[man * 2 + 1];
            // The bounds are inclusive, so u must be in 45..705 and v in 75..925.
            if (u < EDGE_U || u > W - EDGE_U || v < EDGE_V || v > H - EDGE_V) return false;
            for (int other = 0; other < man; other++) {
                // The squares are taken in long, so the sum of squares is computed without int
                // overflow.
                long du = u - coords[other * 2], dv = v - coords[other * 2 + 1];
                if (du * du + dv * dv < APART_SQ) return false;
            }
        }
        return true;
    }

    // ---- moves ----------------------------------------------------------------------------

    public boolean place(int player, int[] coords, long now) {
        int side = sideOf(player);
        if (phase != Phase.PLACE || side < 0 || placed[side] || !fits(coords)) return false;
        // The coordinates are copied into this game's own array, so later changes to the caller's
        // array do not move the men.
        System.arraycopy(coords, 0, men[side], 0, MEN * 2);
        placed[side] = true;
        // Once both sides have placed, SHOW starts at once instead of waiting out PLACE_MS.
        if (placed[0] && placed[1]) show(now);
        return true;
    }

    public boolean press(int player, long now) {
        int side = sideOf(player);
        // An absent player cannot press.
        if (side < 0 || !here(player)) return false;
        if (phase == Phase.WAIT) {
            // A press during WAIT, before GO, is a false start; the other side gets the first
            // shot.
            early = side;                       // whoever presses early does not shoot first
            begin(1 - side, now);
            return true;
        }
        if (phase == Phase.GO) {                // the first press after GO shoots first
            begin(side, now);
            return true;
        }
        return false;
    }

    public boolean shoot(int player, int u, int v, long now) {
        int side = sideOf(player);
        // Only the side whose turn it is may shoot, and only during TURN.
        if (phase != Phase.TURN || side != turn) return false;
        // A point off the board is refused without recording a shot, so the turn goes on.
        if (u < 0 || u >= W || v < 0 || v >= H) return false;

        int enemy = 1 - side;
        int hit = -1;
        // A man is hit only when the shot lies inside his ellipse (reach <= 1). Among several, the
        // one with the smallest normalised reach wins. For example, 30 units to the right gives
        // 0.625² ≈ 0.39 and a hit, while 50 units gives ≈ 1.085 and a miss.
        double best = 2;
        for (int m = 0; m < MEN; m++) {
            if (down[enemy][m]) continue;
            double fu = (u - manU(enemy, m)) / (double) REACH_U;
            double fv = (v - manV(enemy, m)) / (double) REACH_V;
            double reach = fu * fu + fv * fv;
            if (reach <= 1 && reach < best) { best = reach; hit = m; }
        }
        if (hit >= 0) down[enemy][hit] = true;
        // A miss is recorded too, with -1 as the man.
        shots.add(new int[] { side, u, v, hit });
        phase = Phase.SHOT;
        deadline = now + SHOT_MS;
        return true;
    }

    // ---- the clock ------------------------------------------------------------------------

    public boolean tick(long now) {
        if (phase == Phase.OVER) return false;

        // If the shooter has left while the opponent is here, the turn passes at once, before any
        // deadline. If both are absent, the turn waits for TURN_MS.
        if (phase == Phase.TURN && !here(pair[turn]) && here(pair[1 - turn])) {
            next(now);
            return true;
        }
        if (now < deadline) return false;

        switch (phase) {
            case PLACE:
                // men are put down for a side that has not placed
                for (int side = 0; side < 2; side++) if (!placed[side]) scatter(side);
                show(now);
                break;
            case SHOW:
                phase = Phase.WAIT;
                // The wait is drawn between 1800 and 4200 ms.
                deadline = now + WAIT_MIN_MS + (long) (random.nextDouble() * (WAIT_MAX_MS - WAIT_MIN_MS));
                break;
            case WAIT: {
                phase = Phase.GO;
                deadline = now + GO_MS;
                break;
            }
            case GO:
                // If nobody pressed during GO, the first shooter is picked at random.
                begin(random.nextInt(2), now);
                break;
            case FIRST:
                turn = first;
                phase = Phase.TURN;
                deadline = now + TURN_MS;
                break;
            case TURN:
                next(now);              // a turn that ran out is a turn that went nowhere
                break;
            case SHOT: {
                // shoot() records a shot before entering SHOT, so last() is never null here.
                int shooter = last()[0];
                if (standing(1 - shooter) == 0) {
                    won = shooter;
                    wins[won]++;
                    Party.Player p = party.of(pair[won]);
                    if (p != null) p.score++;
                    phase = Phase.BOARD;
                    deadline = now + BOARD_MS;
                } else next(now);
                break;
            }
            case BOARD:
                // won was set on entering BOARD; the match ends once that side holds TO_WIN
                // boards, and otherwise a fresh board follows.
                if (wins[won] >= TO_WIN) {
                    phase = Phase.OVER;
                    break;
                }
                // a fresh board
                board++;
                // Wins carry over between boards. Old coordinates stay until the next placement
                // overwrites them.
                for (int side = 0; side < 2; side++) {
                    placed[side] = false;
                    for (int m = 0; m < MEN; m++) down[side][m] = false;
                }
                shots.clear();
                first = early = won = -1;
                phase = Phase.PLACE;
                deadline = now + PLACE_MS;
                break;
        }
        return true;
    }

    private void show(long now) {
        phase = Phase.SHOW;
        deadline = now + SHOW_MS;
    }

    private void begin(int side, long now) {
        first = side;
        phase = Phase.FIRST;
        deadline = now + FIRST_MS;
    }

    private void next(long now) {
        // Each call hands the turn to the other side and restarts the turn clock.
        turn = 1 - turn;
        phase = Phase.TURN;
        deadline = now + TURN_MS;
    }

    /** A side that never placed: its men are put down at random. */
    private void scatter(int side) {
        int[] coords = new int[MEN * 2];
        // Up to 5000 random layouts are tried and the first that fits is kept. If none fits, the
        // last draw stays as it is.
        for (int tries = 0; tries < 5000; tries++) {
            for (int m = 0; m < MEN; m++) {
                // Draws stay within the edge bounds, so u falls in 45..705 and v in 75..925.
                coords[m * 2] = EDGE_U + random.nextInt(W - 2 * EDGE_U + 1);
                coords[m * 2 + 1] = EDGE_V + random.nextInt(H - 2 * EDGE_V + 1);
            }
            if (fits(coords)) break;
        }
        System.arraycopy(coords, 0, men[side], 0, MEN * 2);
        placed[side] = true;
    }
}
