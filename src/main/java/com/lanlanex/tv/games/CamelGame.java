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
 * Camel race. Every rider picks one of the eight looks, then runs three races by pressing; after
 * each race a camel scores one point for every camel it finished ahead of.
 */
public final class CamelGame {

    /** Four men and four women. */
    public static final int LOOKS = 8;

    /** Three races. */
    public static final int RACES = 3;

    public static final int LENGTH = 110;

    public enum Phase { CHOOSE, COUNT, RUN, FINISH, OVER }

    /** The women's positions in the list of looks. */
    public static boolean woman(int look) { return look >= LOOKS / 2; }

    /** How long each phase may stand. */
    public static final long CHOOSE_MS = 25_000, COUNT_MS = 3_200, RUN_MS = 40_000, FINISH_MS = 6_000;

    private final Party party;
    private final List<Integer> riders = new ArrayList<>();
    private final Map<Integer, Integer> looks = new HashMap<>();

    private Phase phase = Phase.CHOOSE;
    private int race = 1;
    private long deadline;

    // distance run in this race, and who is ready to start
    private final Map<Integer, Integer> distance = new HashMap<>();
    private final Set<Integer> ready = new HashSet<>();

    // the crossings of the race in progress, in order
    private final List<Integer> crossed = new ArrayList<>();
    private final List<Integer> ranking = new ArrayList<>();

    private final Presses hand = new Presses();

    // what each camel took in the race just finished
    private final Map<Integer, Integer> gained = new HashMap<>();

    public CamelGame(Party party, long seed, long now) {
        this.party = party;

        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < LOOKS; i++) colours.add(i);
        Collections.shuffle(colours, new Random(Questions.mix(seed)));

        for (Party.Player p : party.players()) {
            if (!p.here) continue;
            riders.add(p.id);
            // Looks are dealt in shuffled order, one per present rider. A ninth rider wraps round
            // and gets the first rider's look again.
            looks.put(p.id, colours.get((riders.size() - 1) % LOOKS));
        }
        // With fewer than two present riders the game ends at once, and the deadline is left at 0.
        if (riders.size() < 2) phase = Phase.OVER;
        else deadline = now + CHOOSE_MS;
    }

    public Phase phase() { return phase; }
    /**
     * After the last race the counter goes one past RACES, so it is clamped here. For example, 4
     * is shown as 3.
     */
    public int race() { return Math.min(race, RACES); }
    public long deadline() { return deadline; }
    public List<Integer> riders() { return riders; }
    public boolean rides(int id) { return riders.contains(id); }
    public int look(int id) { Integer l = looks.get(id); return l == null ? -1 : l; }
    public boolean ready(int id) { return ready.contains(id); }

    public int distance(int id) { Integer d = distance.get(id); return d == null ? 0 : d; }
    public double progress(int id) { return distance(id) / (double) LENGTH; }
    public boolean crossed(int id) { return crossed.contains(id); }

    /** This race so far, winner first. */
    public List<Integer> ranking() { return ranking; }

    /** Farthest first. A camel that has crossed beats one that has not; among crossings, first is ahead. */
    public List<Integer> order() {
        List<Integer> order = new ArrayList<>(riders);
        Collections.sort(order, new java.util.Comparator<Integer>() {
            @Override public int compare(Integer a, Integer b) {
                if (ahead(a, b)) return -1;
                if (ahead(b, a)) return 1;
                return 0;
            }
        });
        return order;
    }

    /** Where this camel stands: 1 is the best place, 0 when it is not ranked. */
    public int place(int id) {
        // Only riders listed before this one and strictly ahead of it push its place down, so tied
        // camels share a place. Distances 50, 50 and 30 give places 1, 1 and 3.
        int behind = ranking.indexOf(id);
        if (behind < 0) return 0;
        int place = 1;
        for (int i = 0; i < behind; i++) if (ahead(ranking.get(i), id)) place++;
        return place;
    }

    /** How many camels this one beat in the race just finished. */
    public int gained(int id) { Integer g = gained.get(id); return g == null ? 0 : g; }

    private boolean here(int id) { Party.Player p = party.of(id); return p != null && p.here; }

    /** Only a rider, in the choose phase, and only to a look other than the current one. */
    public boolean choose(int id, int look) {
        // Nothing here stops two riders from holding the same look.
        if (phase != Phase.CHOOSE || !riders.contains(id) || look < 0 || look >= LOOKS) return false;
        if (look(id) == look) return false;
        looks.put(id, look);
        return true;
    }

    /** Once every present rider is ready the count starts; an absent rider does not hold it up. */
    public boolean ready(int id, long now) {
        if (phase != Phase.CHOOSE || !riders.contains(id)) return false;
        // A rider who is already ready gets false, and the count is not checked again.
        if (!ready.add(id)) return false;
        boolean all = true;
        // Absent riders are skipped, so a rider leaving cannot hold up the start.
        for (int r : riders) if (here(r) && !ready.contains(r)) all = false;
        if (all) count(now);
        return true;
    }

    /** One rider's presses, turned into distance. */
    public boolean run(int id, int rate, long now) {
        // An absent rider's presses are refused, so its camel stays where it was.
        if (phase != Phase.RUN || !riders.contains(id) || !here(id)) return false;
        if (crossed.contains(id)) return false;          // it has run; there is nothing more to spend
        int taken = hand.take(id, rate, now);
        if (taken <= 0) return false;

        // Distance is capped at LENGTH, so a camel that has crossed shows a progress of exactly
        // 1.0.
        int at = Math.min(LENGTH, distance(id) + taken);
        distance.put(id, at);
        if (at >= LENGTH) {
            crossed.add(id);
            boolean everyone = true;
            // The race ends early once every present rider has crossed. Absent riders are not
            // waited for.
            for (int r : riders) if (here(r) && !crossed.contains(r)) everyone = false;
            if (everyone) finish(now);
            return true;      // a crossing is worth reporting
        }
        // Ordinary progress returns false. Only a crossing, or the finish it sets off, reports
        // true.
        return false;
    }

    public boolean tick(long now) {
        // Returns true only when the phase moved on.
        if (phase == Phase.OVER || now < deadline) return false;
        switch (phase) {
            case CHOOSE:
                // held too long: start anyway
                count(now);
                return true;
            case COUNT:
                // State from the last race is cleared here, when the run starts, and not at
                // FINISH. This keeps the ranking and points on show through the next count.
                distance.clear();
                crossed.clear();
                ranking.clear();
                gained.clear();
                hand.clear();
                phase = Phase.RUN;
                deadline = now + RUN_MS;
                return true;
            case RUN:
                finish(now);
                return true;
            case FINISH:
                race++;
                // The fourth FINISH tick ends the game. RACES is 3.
                if (race > RACES) { phase = Phase.OVER; return true; }
                count(now);
                return true;
        }
        return false;
    }

    private void count(long now) {
        phase = Phase.COUNT;
        deadline = now + COUNT_MS;
    }

    /** Camels that crossed compare by when, and the rest by how far. */
    private boolean ahead(int a, int b) {
        // Crossing order decides first. Two camels that have not crossed and stand at the same
        // distance are neither ahead of the other, so the comparator returns 0 and the stable sort
        // keeps rider order.
        int ai = crossed.indexOf(a), bi = crossed.indexOf(b);
        if (ai >= 0 && bi >= 0) return ai < bi;
        if (ai >= 0) return true;
        if (bi >= 0) return false;
        return distance(a) > distance(b);
    }

    private void finish(long now) {
        ranking.clear();
        ranking.addAll(order());

        gained.clear();
        for (int me : riders) {
            int beaten = 0;
            // Points go only for camels strictly beaten, so a tie earns neither camel a point.
            // With four riders who all crossed, the points are 3, 2, 1 and 0. Absent riders are
            // scored too, by how far they got.
            for (int other : riders) if (other != me && ahead(me, other)) beaten++;
            gained.put(me, beaten);
            Party.Player p = party.of(me);
            if (p != null) p.score += beaten;
        }

        phase = Phase.FINISH;
        deadline = now + FINISH_MS;
    }
}
