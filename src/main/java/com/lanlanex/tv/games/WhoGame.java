/*
 * Runs a timed voting game over a list of questions. In VOTE each present player names one
 * existing player; reveal tallies the votes, marks the most-named targets and gives a point to
 * everyone who voted for them. tick moves from VOTE to REVEAL at the deadline, and from REVEAL to
 * the next question's VOTE, or to OVER after the last question. A vote can trigger the reveal
 * early once every present player has voted. An empty question list starts the game in OVER.
 */
package com.lanlanex.tv.games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Voting game: for each question every player names someone in the room;
 * after the vote, the players who named the most-named person score.
 */
public final class WhoGame {

    public enum Phase { VOTE, REVEAL, OVER }

    public static final long VOTE_MS   = 15_000;
    public static final long REVEAL_MS = 6_500;

    private final Party party;
    private final List<String> round;
    /**
     * Voter id to the id of the player they named, one entry per voter.
     */
    private final Map<Integer, Integer> named = new HashMap<>();
    /**
     * Target id to the number of votes received, filled only when votes are revealed.
     */
    private final Map<Integer, Integer> voteCounts = new HashMap<>();
    /**
     * Targets tied for the highest count, filled only when that count is at least 2.
     */
    private final Set<Integer> top = new HashSet<>();
    private int index;
    private Phase phase = Phase.VOTE;
    private long deadline;

    public WhoGame(Party party, List<String> round, long now) {
        this.party = party;
        this.round = round;
        this.deadline = now + VOTE_MS;
        if (round.isEmpty()) phase = Phase.OVER;
    }

    public Phase phase() { return phase; }
    /**
     * Clamped so the last question's number is still reported after the game has moved past it.
     */
    public int number() { return Math.min(index + 1, round.size()); }
    public int total() { return round.size(); }
    public String question() { return round.get(Math.min(index, round.size() - 1)); }
    public boolean voted(int id) { return named.containsKey(id); }
    public int named(int id) { Integer p = named.get(id); return p == null ? 0 : p; }
    /**
     * Counts stay hidden as zero outside REVEAL.
     */
    public int votes(int id) {
        Integer v = voteCounts.get(id);
        return phase == Phase.REVEAL && v != null ? v : 0;
    }
    public Set<Integer> top() { return top; }
    public boolean scored(int id) { return phase == Phase.REVEAL && top.contains(named(id)); }
    public long deadline() { return deadline; }

    /** Accepted only while voting, from a present player, for an existing player, once. */
    public boolean vote(int from, int target, long now) {
        Party.Player p = party.of(from);
        if (phase != Phase.VOTE || p == null || !p.here || named.containsKey(from)
                || party.of(target) == null) return false;
        named.put(from, target);
        // Everybody present has voted: reveal without waiting for the clock.
        boolean waiting = false;
        // Players who are not present are never waited for.
        for (Party.Player q : party.players()) if (q.here && !named.containsKey(q.id)) waiting = true;
        if (!waiting) reveal(now);
        return true;
    }

    public boolean tick(long now) {
        // Returns true only when the deadline has passed and the phase changed.
        if (phase == Phase.OVER || now < deadline) return false;
        if (phase == Phase.VOTE) reveal(now); else next(now);
        return true;
    }

    private void reveal(long now) {
        // For example, votes for A, A and B count A = 2 and B = 1, so max is 2, top is {A}, and
        // the two voters who named A each score. A, B and C give max 1, so nobody scores. A = 2
        // and B = 2 put both in top.
        int max = 0;
        for (int id : named.values()) {
            Integer old = voteCounts.get(id);
            int v = old == null ? 1 : old + 1;
            voteCounts.put(id, v);
            max = Math.max(max, v);
        }
        // Scoring needs at least two votes for the same person.
        if (max >= 2) {
            for (Map.Entry<Integer, Integer> e : voteCounts.entrySet())
                if (e.getValue() == max) top.add(e.getKey());
            for (Map.Entry<Integer, Integer> e : named.entrySet()) {
                Party.Player p = party.of(e.getKey());
                if (p != null && top.contains(e.getValue())) p.score++;
            }
        }
        phase = Phase.REVEAL;
        deadline = now + REVEAL_MS;
    }

    private void next(long now) {
        index++;
        // Per-question state is cleared before deciding whether another question remains.
        named.clear(); voteCounts.clear(); top.clear();
        if (index >= round.size()) { phase = Phase.OVER; return; }
        phase = Phase.VOTE;
        deadline = now + VOTE_MS;
    }
}
