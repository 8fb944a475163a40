package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Tug of war between two sides. Present players are shuffled and dealt
 * alternately onto the two sides. In {@code TEAMS} players pick a look,
 * captains may name their team, and everyone marks ready; with fewer than
 * three players there are no team names. Each round then counts down,
 * lets both sides pull, and shows the winner. The match ends when a side
 * reaches {@link #TO_WIN} round wins or after {@link #MAX_ROUNDS} rounds.
 */
public final class TugGame {
    public enum Phase { TEAMS, COUNT, PULL, WON, OVER }

    public static final long TEAMS_MS = 25_000;
    public static final long COUNT_MS = 3_200;
    public static final long PULL_MS = 25_000;
    public static final long WON_MS = 5_000;
    public static final int MAX_ROUNDS = 5, TO_WIN = 2;
    public static final int RATE = 10, BURST = 6;
    // The most presses a phone may report in one message.
    public static final int MAX_BATCH = 9;
    // A pull ends early once the difference in average presses per member
    // reaches this.
    public static final int GAP = 30;

    private final Party party;
    private final boolean teams;

    // Player ids on each side; the first one is the captain.
    private final List<List<Integer>> sides = new ArrayList<>();
    private final String[] names = {"", ""};
    // Each player's look (0..7).
    private final Map<Integer, Integer> looks = new HashMap<>();
    private final Set<Integer> ready = new HashSet<>();

    private int round = 1;
    private Phase phase = Phase.TEAMS;
    private long deadline;

    private final int[] wins = new int[2];
    private int won = -1; // side that took the last round, while WON

    /**
     * Starting at 1 keeps lead() from dividing by zero before the first pull sets the real
     * headcounts.
     */
    private final int[] members = {1, 1}; // headcount per side, for normalising
    private final int[] total = new int[2];
    private final Map<Integer, Integer> presses = new HashMap<>();
    private final Presses hand = new Presses();

    public TugGame(Party party, long seed, long now) {
        this.party = party;

        List<Integer> here = new ArrayList<>();
        for (Party.Player player : party.players()) if (player.here) here.add(player.id);
        // Sides and looks come from the seed, so the same seed with the same present players in
        // the same order deals the same sides.
        Random random = new Random(Questions.mix(seed));
        Collections.shuffle(here, random);

        sides.add(new ArrayList<Integer>());
        sides.add(new ArrayList<Integer>());
        // Looks come from a shuffled pool of eight, so they are distinct
        // for up to eight players and repeat beyond that.
        List<Integer> pool = new ArrayList<>();
        for (int i = 0; i < 8; i++) pool.add(i);
        Collections.shuffle(pool, random);
        for (int i = 0; i < here.size(); i++) {
            // Dealing alternately keeps the sides within one player of each other; five players
            // split 3 and 2.
            sides.get(i % 2).add(here.get(i));
            looks.put(here.get(i), pool.get(i % 8));
        }
        teams = here.size() >= 3;

        // With fewer than two present players the game is over at once, and the deadline stays 0.
        if (here.size() < 2) phase = Phase.OVER;
        else deadline = now + TEAMS_MS;
    }

    public Phase phase() { return phase; }
    public int round() { return round; }
    public long deadline() { return deadline; }
    public boolean teams() { return teams; }

    public List<Integer> side(int side) { return sides.get(side); }
    public int sideOf(int id) {
        for (int side = 0; side < 2; side++) if (sides.get(side).contains(id)) return side;
        return -1;
    }
    /**
     * An empty side has captain 0.
     */
    public int captain(int side) { return sides.get(side).isEmpty() ? 0 : sides.get(side).get(0); }
    public String name(int side) { return names[side]; }
    // True when every present member of the side is ready and at least one is present.
    public boolean ready(int side) {
        boolean any = false;
        for (int id : sides.get(side)) {
            if (!here(id)) continue;
            if (!ready.contains(id)) return false;
            any = true;
        }
        return any;
    }
    public boolean isReady(int id) { return ready.contains(id); }
    // The player's look (0..7), or -1 if they have none.
    public int look(int id) { Integer n = looks.get(id); return n == null ? -1 : n; }

    public boolean choose(int id, int mark) {
        // Two players may hold the same look, since a chosen look is not checked against others.
        // Picking the look already held returns false.
        if (phase != Phase.TEAMS || sideOf(id) < 0 || mark < 0 || mark >= 8 || look(id) == mark) return false;
        looks.put(id, mark); return true;
    }

    public int wins(int side) { return wins[side]; }
    public int won() { return won; }
    public int presses(int id) { Integer n = presses.get(id); return n == null ? 0 : n; }
    public int total(int side) { return total[side]; }
    // Difference in average presses per member, side 0 minus side 1.
    public double lead() { return (double) total[0] / members[0] - (double) total[1] / members[1]; }

    // The rope position, the lead as a fraction of GAP clamped to ±1.
    public double position() { return Math.max(-1, Math.min(1, lead() / GAP)); }

    private boolean here(int id) {
        Party.Player player = party.of(id);
        return player != null && player.here;
    }

    /** A captain names their team. Blank or unchanged names are dropped. */
    public boolean rename(int id, String name) {
        int side = sideOf(id);
        if (phase != Phase.TEAMS || !teams || side < 0 || captain(side) != id) return false;
        String clean = Party.cleanName(name);
        if (clean.isEmpty() || clean.equals(names[side])) return false;
        names[side] = clean;
        return true;
    }

    /** Mark a player ready. Once every present player on both sides is
     *  ready, the countdown starts early. */
    public boolean ready(int id, long now) {
        // A second ready from the same player returns false. Otherwise it returns true whether or
        // not the countdown starts.
        if (phase != Phase.TEAMS || sideOf(id) < 0 || !ready.add(id)) return false;
        for (List<Integer> side : sides) {
            // Absent members do not hold up the start.
            for (int member : side) if (here(member) && !ready.contains(member)) return true;
        }
        count(now);
        return true;
    }

    public boolean pull(int id, int count, long now) {
        int side = sideOf(id);
        // A report must carry 1 to 9 presses, the MAX_BATCH limit.
        if (phase != Phase.PULL || side < 0 || !here(id) || count < 1 || count > 9) return false;
        // Presses decides how many of the reported presses count; none counted means nothing
        // changes.
        int burst = hand.take(id, count, now);
        if (burst <= 0) return false;
        presses.put(id, presses(id) + burst);
        total[side] += burst;
        // The result is true only when this pull ends the round. With 2 members against 1, totals
        // of 100 and 20 give a lead of 50 − 20 = 30 and end the round.
        if (Math.abs(lead()) >= GAP) { end(now); return true; }
        return false;
    }

    public boolean tick(long now) {
        // The result is true whenever the phase moved on.
        if (phase == Phase.OVER || now < deadline) return false;
        switch (phase) {
            case TEAMS:
                // Time is up for picking: start regardless.
                count(now);
                break;
            case COUNT:
                // Headcount at the moment the rope goes live.
                for (int side = 0; side < 2; side++) {
                    int alive = 0;
                    for (int id : sides.get(side)) if (here(id)) alive++;
                    members[side] = Math.max(1, alive);
                }
                // Presses and totals start over each round.
                presses.clear();
                hand.clear();
                total[0] = 0; total[1] = 0;
                phase = Phase.PULL;
                deadline = now + PULL_MS;
                break;
            case PULL:
                end(now); // played the clock out: whoever leads takes it
                break;
            default: // WON
                // The match ends only after the WON display time. Otherwise the next round starts
                // with a new countdown.
                if (wins[0] >= TO_WIN || wins[1] >= TO_WIN || round >= MAX_ROUNDS) phase = Phase.OVER;
                else { round++; count(now); }
        }
        return true;
    }

    private void count(long now) {
        won = -1;
        phase = Phase.COUNT;
        deadline = now + COUNT_MS;
    }

    private void end(long now) {
        double lead = lead();
        // An exact tie gives no side the round and no points, but the round still counts towards
        // MAX_ROUNDS.
        won = lead > 0 ? 0 : lead < 0 ? 1 : -1;
        if (won >= 0) {
            wins[won]++;
            for (int id : sides.get(won)) {
                // Every member of the winning side still in the party scores a point, present or
                // not.
                Party.Player player = party.of(id);
                if (player != null) player.score++;
            }
        }
        phase = Phase.WON;
        deadline = now + WON_MS;
    }
}
