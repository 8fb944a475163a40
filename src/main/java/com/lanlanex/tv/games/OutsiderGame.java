package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * "Outsider": everyone but the Outsider sees a secret word. Players take turns asking each other
 * questions, then vote on who the Outsider is. The Outsider escapes for points if not singled out,
 * and may afterwards try to pick the word from a short list of options.
 */
public final class OutsiderGame {

    public enum Phase { READY, SHOW, ASK, VOTE, REVEAL, GUESS, RESULT, OVER }

    public static final int MIN_PLAYERS = 3;
    public static final int OPTIONS = 6;

    public static final long READY_MS = 6_000;
    public static final long SHOW_MS = 20_000;
    public static final long ASK_MS = 45_000;
    public static final long VOTE_MS = 25_000;
    public static final long REVEAL_MS = 7_000;
    public static final long GUESS_MS = 15_000;
    public static final long RESULT_MS = 7_000;

    public static final int FOUND = 1;
    public static final int ESCAPED = 2; // points for the Outsider when not caught
    public static final int GUESSED = 2; // points for the Outsider's right guess
    public static final int MATCHES = 3;

    private final Party party;
    private final List<Decks.Word> bank;
    /** Indices of bank words already used; shared with the caller. */
    private final java.util.Set<Integer> used;
    private final long seed;

    private Phase phase = Phase.READY;
    private int match;
    private long deadline;

    private Decks.Word word;
    private int outsider;
    private final java.util.Set<Integer> wasOut = new java.util.HashSet<>();
    /** Categories already drawn: draws prefer words from categories not yet seen. */
    private final java.util.Set<String> kinds = new java.util.HashSet<>();
    private final List<Integer> players = new ArrayList<>();
    private final List<int[]> asks = new ArrayList<>(); // {asker, asked, round}
    private final Set<Integer> ready = new HashSet<>();

    private final Map<Integer, Integer> named = new HashMap<>(); // voter -> pick
    private final Map<Integer, Integer> count = new HashMap<>();
    private final Map<Integer, Integer> gained = new HashMap<>();

    private int at; // current question index
    private final List<String> options = new ArrayList<>();
    private int guess = -1;
    private int right = -1;
    private boolean caught;
    private boolean left;

    private int rounds;

    public OutsiderGame(Party party, List<Decks.Word> bank, java.util.Set<Integer> used,
                        long seed, long now) {
        this.party = party;
        this.bank = bank;
        this.used = used;
        this.seed = seed;
        begin(now);
    }

    private void begin(long now) {
        players.clear();
        asks.clear();
        ready.clear();
        named.clear();
        count.clear();
        gained.clear();
        options.clear();
        guess = -1;
        right = -1;
        caught = false;
        left = false;
        at = 0;
        // Only players present when the match begins take part; anyone joining later waits for the
        // next match.
        for (Party.Player p : party.players()) if (p.here) players.add(p.id);
        // begin also runs between matches, so the whole game ends if too few players remain
        // present.
        if (players.size() < MIN_PLAYERS || bank.isEmpty()) {
            phase = Phase.OVER; // not enough players or no words
            return;
        }

        // Seeding from the seed and the match number makes each match's word, Outsider and
        // question order repeatable for the same seed and starting state.
        java.util.Random r = new java.util.Random(Questions.mix(seed * 53 + match));
        word = bank.get(draw(r));

        // Prefer a player who hasn't been the Outsider yet; start over once everyone has been.
        // Each round everyone asks one question, three rounds for small groups, two otherwise.
        List<Integer> eligible = new ArrayList<>();
        // wasOut persists across matches, so the Outsider role rotates through the group.
        for (int p : players) if (!wasOut.contains(p)) eligible.add(p);
        if (eligible.isEmpty()) {
            wasOut.clear();
            eligible.addAll(players);
        }
        outsider = eligible.get(r.nextInt(eligible.size()));
        wasOut.add(outsider);
        // For example, 4 players get 3 rounds and 12 questions, while 5 players get 2 rounds and
        // 10 questions.
        rounds = players.size() <= 4 ? 3 : 2;
        for (int round = 1; round <= rounds; round++) {
            List<Integer> order = new ArrayList<>(players);
            java.util.Collections.shuffle(order, r);
            // The shift is between 1 and size-1, so (i + shift) % size never equals i. Each round
            // is a rotation: everyone asks once and is asked once. For example, with 4 players and
            // shift 2, order[0] asks order[2] and order[3] asks order[1].
            int shift = 1 + r.nextInt(order.size() - 1); // nonzero, so nobody asks themselves
            for (int i = 0; i < order.size(); i++) {
                asks.add(new int[]{order.get(i), order.get((i + shift) % order.size()), round});
            }
        }
        phase = Phase.READY;
        deadline = now + READY_MS;
    }

    /** Draws an unused word, preferring categories not drawn yet. */
    private int draw(java.util.Random r) {
        List<Integer> fresh = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        // A second pass runs only when every word is used. It clears the caller's shared set, so
        // earlier words can come back.
        for (int pass = 0; pass < 2 && all.isEmpty(); pass++) {
            if (pass == 1) used.clear(); // every word used: start over
            for (int i = 0; i < bank.size(); i++) {
                if (used.contains(i)) continue;
                all.add(i);
                if (!kinds.contains(bank.get(i).category)) fresh.add(i);
            }
        }
        // Words from unseen categories win; once every category has been drawn, any unused word
        // can be picked.
        int pick = (fresh.isEmpty() ? all : fresh).get(r.nextInt((fresh.isEmpty() ? all : fresh).size()));
        used.add(pick);
        kinds.add(bank.get(pick).category);
        return pick;
    }

    public Phase phase() {
        return phase;
    }

    public int number() {
        // After the last match, match reaches MATCHES, so this clamps the shown number to the
        // total.
        return Math.min(match + 1, MATCHES);
    }

    public int total() {
        return MATCHES;
    }

    public long deadline() {
        return deadline;
    }

    public String category() {
        return word == null ? "" : word.category;
    }

    /** The secret word, or empty if none was drawn. */
    public String word() {
        return word == null ? "" : word.text;
    }

    public int outsider() {
        return outsider;
    }

    public boolean playing(int id) {
        return players.contains(id);
    }

    public boolean confirmed(int id) {
        return ready.contains(id);
    }

    public int asker() {
        return phase == Phase.ASK ? asks.get(at)[0] : 0;
    }

    public int asked() {
        return phase == Phase.ASK ? asks.get(at)[1] : 0;
    }

    public int round() {
        return asks.isEmpty() ? 0 : asks.get(Math.min(at, asks.size() - 1))[2];
    }

    public int rounds() {
        return rounds;
    }

    public int question() {
        return Math.min(at + 1, asks.size());
    }

    public int questions() {
        return asks.size();
    }

    public boolean voted(int id) {
        return named.containsKey(id);
    }

    /** The player a voter named, or 0 if they haven't voted. */
    public int named(int id) {
        Integer n = named.get(id);
        return n == null ? 0 : n;
    }

    public int votes(int id) {
        Integer v = count.get(id);
        return v == null ? 0 : v;
    }

    public boolean caught() {
        return caught;
    }

    public boolean left() {
        return left;
    }

    public int options() {
        return options.size();
    }

    public String option(int i) {
        return i < 0 || i >= options.size() ? "" : options.get(i);
    }

    public int guess() {
        return guess;
    }

    public boolean guessedRight() {
        return guess >= 0 && guess == right;
    }

    public int gained(int id) {
        Integer g = gained.get(id);
        return g == null ? 0 : g;
    }

    private boolean here(int id) {
        Party.Player p = party.of(id);
        return p != null && p.here;
    }

    private void give(int id, int pts) {
        Party.Player p = party.of(id);
        if (p != null) {
            p.score += pts;
            gained.put(id, gained(id) + pts);
        }
    }

    /** A player confirms they've seen their role; once everyone present is ready, asking starts. */
    public boolean ready(int id, long now) {
        if (phase != Phase.SHOW || !players.contains(id) || !here(id)) return false;
        if (!ready.add(id)) return false;
        // Only present players must confirm. Anyone who has left does not hold up the start.
        for (int p : players) if (here(p) && !ready.contains(p)) return true;
        startAsking(now);
        return true;
    }

    /** The asker or the asked player ends the current question. */
    public boolean done(int answerer, long now) {
        if (phase != Phase.ASK || (answerer != asks.get(at)[0] && answerer != asks.get(at)[1])) return false;
        advance(now);
        return true;
    }

    /** Skips the current question. */
    public boolean skip(long now) {
        if (phase != Phase.ASK) return false;
        advance(now);
        return true;
    }

    public boolean vote(int voter, int suspect, long now) {
        if (phase != Phase.VOTE || !players.contains(voter) || !here(voter)
                || named.containsKey(voter) || suspect == voter || !players.contains(suspect)) {
            return false;
        }
        named.put(voter, suspect);
        // Voting ends early once every present player has voted; otherwise the deadline ends it.
        for (int p : players) if (here(p) && !named.containsKey(p)) return true;
        reveal(now);
        return true;
    }

    public boolean guess(int id, int pick, long now) {
        if (phase != Phase.GUESS || id != outsider || pick < 0 || pick >= options.size()) return false;
        guess = pick;
        // Points for a right guess are added on top of any ESCAPED points.
        if (pick == right) give(outsider, GUESSED);
        result(now);
        return true;
    }

    /** Advances on timeouts and departed players. Returns whether anything changed. */
    public boolean tick(long now) {
        if (phase == Phase.OVER) return false;
        // The Outsider left: skip straight to the result
        if ((phase == Phase.SHOW || phase == Phase.ASK || phase == Phase.VOTE) && !here(outsider)) {
            left = true;
            result(now);
            return true;
        }
        // A question whose asker or asked player left is skipped
        if (phase == Phase.ASK && (!here(asks.get(at)[0]) || !here(asks.get(at)[1]))) {
            advance(now);
            return true;
        }
        if (now < deadline) return false;
        switch (phase) {
            case READY -> {
                phase = Phase.SHOW;
                deadline = now + SHOW_MS;
            }
            case SHOW -> startAsking(now);
            case ASK -> advance(now);
            case VOTE -> reveal(now);
            case REVEAL -> {
                // An absent Outsider gets no guess.
                if (here(outsider)) startGuess(now); else result(now);
            }
            case GUESS -> result(now);
            case RESULT -> {
                match++;
                if (match >= MATCHES) phase = Phase.OVER; else begin(now);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void startAsking(long now) {
        phase = Phase.ASK;
        // Starts at -1 so that the increment in advance lands on the first question.
        at = -1;
        advance(now);
    }

    /** Moves to the next question whose players are both present, or to voting. */
    private void advance(long now) {
        at++;
        while (at < asks.size() && (!here(asks.get(at)[0]) || !here(asks.get(at)[1]))) at++;
        if (at >= asks.size()) {
            // This clamps the index to the last question so round() and question() stay in range
            // during voting. asks is never empty here because a match only starts with at least
            // MIN_PLAYERS players.
            at = asks.size() - 1;
            phase = Phase.VOTE;
            deadline = now + VOTE_MS;
        } else {
            deadline = now + ASK_MS;
        }
    }

    private void reveal(long now) {
        int most = 0;
        // count was cleared in begin, so the tallies cover only this match's votes.
        for (int suspect : named.values()) {
            int v = votes(suspect) + 1;
            count.put(suspect, v);
            most = Math.max(most, v);
        }
        int top = 0;
        for (int c : count.values()) if (c == most) top++;
        // The Outsider is caught only with strictly the most votes. A tie for first, or no votes
        // at all, counts as an escape and earns ESCAPED points.
        caught = most > 0 && votes(outsider) == most && top == 1;

        // Voters who named the Outsider score a point
        for (Map.Entry<Integer, Integer> e : named.entrySet()) {
            // Only other players score for naming the Outsider; vote also rejects naming oneself.
            if (e.getValue() == outsider && e.getKey() != outsider) give(e.getKey(), 1);
        }
        if (!caught) give(outsider, ESCAPED);
        phase = Phase.REVEAL;
        deadline = now + REVEAL_MS;
    }

    private void startGuess(long now) {
        List<String> distract = Decks.options(bank, word, OPTIONS, seed * 131 + match);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < distract.size(); i++) slots.add(i);
        // This seed differs from the one used for the draw, so the answer's slot does not follow
        // the match's other random choices.
        java.util.Collections.shuffle(slots, new java.util.Random(Questions.mix(seed * 17 + match)));
        for (int s : slots) {
            // By this code, entry 0 from Decks.options is the correct answer; right records the
            // position it lands in after the shuffle.
            if (s == 0) right = options.size();
            options.add(distract.get(s));
        }
        phase = Phase.GUESS;
        deadline = now + GUESS_MS;
    }

    private void result(long now) {
        phase = Phase.RESULT;
        deadline = now + RESULT_MS;
    }
}
