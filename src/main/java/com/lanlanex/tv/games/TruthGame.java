package com.lanlanex.tv.games;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of statements played one at a time: each player answers whether the statement is true,
 * then the truth is revealed and the right answers score.
 *
 * <p>The fastest right answer scores two, every other right answer one.
 */
public final class TruthGame {

    public enum Phase { ASK, REVEAL, OVER }

    /** Answering time. */
    public static final long ASK_MS = 10000;
    /** How long the truth is shown before the next statement. */
    public static final long REVEAL_MS = 5000;

    private final Party party;
    private final List<Decks.Statement> round;

    private int at;
    private final Map<Integer, Boolean> said = new HashMap<>();
    private final Map<Integer, Integer> gained = new HashMap<>();
    private int fastest;
    private long fastestAt;
    private long deadline;
    private Phase phase = Phase.ASK;

    public TruthGame(Party party, List<Decks.Statement> round, long now) {
        this.party = party;
        this.round = round;
        this.deadline = now + ASK_MS;
        if (round.isEmpty()) this.phase = Phase.OVER;
    }

    public Phase phase() { return phase; }
    public int number() { return Math.min(at + 1, round.size()); }
    public int total() { return round.size(); }

    private Decks.Statement now() { return round.get(Math.min(at, round.size() - 1)); }
    public String text() { return now().text; }
    public boolean truth() { return now().truth; }
    public String note() { return now().note; }

    public boolean answered(int pid) { return said.containsKey(pid); }
    public Boolean said(int pid) { return said.get(pid); }
    /** The player who answered right first, shown only while revealing. */
    public int fastest() { return phase == Phase.REVEAL ? fastest : 0; }
    public int gained(int pid) {
        Integer g = gained.get(pid);
        return phase == Phase.REVEAL && g != null ? g : 0;
    }

    public long deadline() { return deadline; }

    /** A player's answer; only the first one counts. Once every present player has answered,
     *  the truth is revealed early. */
    public boolean answer(int pid, boolean truth, long now) {
        Party.Player player = party.of(pid);
        if (phase != Phase.ASK || player == null || !player.here || said.containsKey(pid)) return false;
        said.put(pid, truth);
        if (truth == this.truth() && (fastest == 0 || now < fastestAt)) {
            fastest = pid;
            fastestAt = now;
        }
        boolean all = true;
        for (Party.Player p : party.players()) {
            if (p.here && !said.containsKey(p.id)) { all = false; break; }
        }
        if (all) reveal(now);
        return true;
    }

    /** Advance the clock; reveals or moves on when the current deadline has passed. */
    public boolean tick(long now) {
        if (phase == Phase.OVER || now < deadline) return false;
        if (phase == Phase.ASK) reveal(now); else next(now);
        return true;
    }

    private void reveal(long now) {
        // The fastest bonus needs at least two right answers.
        int right = 0;
        for (Map.Entry<Integer, Boolean> e : said.entrySet()) if (e.getValue() == now().truth) right++;
        if (right < 2) fastest = 0;
        for (Map.Entry<Integer, Boolean> e : said.entrySet()) {
            if (e.getValue() != now().truth) continue;
            int g = e.getKey() == fastest ? 2 : 1;
            gained.put(e.getKey(), g);
            Party.Player p = party.of(e.getKey());
            if (p != null) p.score += g;
        }
        phase = Phase.REVEAL;
        deadline = now + REVEAL_MS;
    }

    private void next(long now) {
        at++;
        said.clear();
        gained.clear();
        fastest = 0;
        fastestAt = 0;
        if (at >= round.size()) phase = Phase.OVER;
        else {
            phase = Phase.ASK;
            deadline = now + ASK_MS;
        }
    }
}
