/*
 * Runs a memory game over the party's present players, one round per player: order[round] reads
 * and the next player in the shuffled order draws. Each round draws WORDS words from the bank and
 * shows them to the drawer one by one. The reader then picks unjudged words and judges each until
 * all are marked. The caller drives time through tick(now) and feeds actions to next, pick and
 * judge, which return false for the wrong phase or player. Every timed phase has a deadline, so a
 * silent player never stalls the game.
 */
package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Memory rounds between a reader and a drawer.
 *
 *  The drawer is shown the round's words one at a time; then the reader
 *  picks each word in turn and judges whether it was remembered.  Every word
 *  held scores a point for the drawer. */
public final class MemoryGame {

    public static final int WORDS = 10;
    public static final int PER_KIND = 3;             // most of any one category in the pile

    public static final long READY_MS = 7_000, WORD_MS = 5_000, ASK_MS = 25_000,
            JUDGE_MS = 20_000, DONE_MS = 7_000;

    public enum Phase { READY, WORD, ASK, JUDGE, DONE, OVER }

    private final Party party;
    private final List<Integer> order = new ArrayList<>();  // who plays, shuffled
    private final List<Decks.Word> words = new ArrayList<>();
    private final List<Decks.Word> bank;
    /**
     * begin() adds each drawn index and clears the whole set when fresh words run out; the caller
     * sees every change.
     */
    private final Set<Integer> used;                  // shared: nobody's word twice
    private final long seed;

    /**
     * Index-aligned with words.
     */
    private final int[] marks = new int[WORDS];       // 0 untouched · 1 held · -1 gone
    private int round;
    private int at;                   // which word was on screen last, while drawing
    private int asked = -1;           // which word the reader picked
    private Phase phase = Phase.READY;
    private long deadline;

    public MemoryGame(Party party, List<Decks.Word> bank, Set<Integer> used,
                      long seed, long now) {
        this.party = party;
        this.bank = bank;
        this.used = used;
        this.seed = seed;
        for (Party.Player p : party.players()) if (p.here) order.add(p.id);
        // The shuffle is seeded, so the same seed and roster give the same turn order.
        Collections.shuffle(order, new Random(Questions.mix(seed)));
        if (order.size() < 2 || bank.size() < WORDS) { phase = Phase.OVER; return; }
        begin(now);
    }

    /** Starts a round with a fresh draw of words. */
    private void begin(long now) {
        words.clear();
        java.util.Arrays.fill(marks, 0);
        // Seeded by seed and round, so each round's draw is repeatable.
        Random r = new Random(Questions.mix(seed * 37L + round));
        Map<String, Integer> perCat = new HashMap<>();
        List<Integer> pick = new ArrayList<>();
        // Three passes: unused words with at most PER_KIND per category, then
        // the same after forgetting which words were used, then any category.
        for (int pass = 0; pass < 3 && pick.size() < WORDS; pass++) {
            if (pass == 1) used.clear();              // out of fresh words: allow repeats
            List<Integer> fresh = new ArrayList<>();
            for (int i = 0; i < bank.size(); i++)
                if (!used.contains(i) && !pick.contains(i)) fresh.add(i);
            Collections.shuffle(fresh, r);
            for (int i : fresh) {
                if (pick.size() >= WORDS) break;
                String cat = bank.get(i).category;
                Integer n = perCat.get(cat);
                // Category counts carry across passes, so pass 2 only adds words the first two
                // passes skipped for their category.
                if (pass < 2 && n != null && n >= PER_KIND) continue;
                perCat.put(cat, n == null ? 1 : n + 1);
                pick.add(i);
            }
        }
        // Words keep the shuffled pick order, not bank order.
        for (int i : pick) { used.add(i); words.add(bank.get(i)); }
        at = 0; asked = -1; phase = Phase.READY; deadline = now + READY_MS;
    }

    public Phase phase() { return phase; }
    /**
     * 1-based and capped, so with 3 players it still reads 3 after the last round ends.
     */
    public int round() { return Math.min(round + 1, order.size()); }
    public int rounds() { return order.size(); }
    public long deadline() { return deadline; }

    /**
     * With order [A, B, C]: round 0 has A reading and B drawing, round 1 B and C, round 2 C and A.
     */
    public int reader() { return order.isEmpty() ? 0 : order.get(round % order.size()); }
    public int drawer() { return order.isEmpty() ? 0 : order.get((round + 1) % order.size()); }
    public boolean playing(int player) { return order.contains(player); }

    public int at() { return at; }
    /** The word last picked for judging, or -1. */
    public int asked() { return asked; }
    public int count() { return words.size(); }
    public String word(int i) { return i >= 0 && i < words.size() ? words.get(i).text : ""; }
    public int mark(int i) { return i >= 0 && i < WORDS ? marks[i] : 0; }
    public int remembered() {
        int n = 0;
        for (int m : marks) if (m > 0) n++;
        return n;
    }

    /**
     * Lets the drawer move on before WORD_MS runs out.
     */
    public boolean next(int player, long now) {
        if (phase != Phase.WORD || player != drawer()) return false;
        advance(now);
        return true;
    }

    public boolean pick(int player, int word, long now) {
        if (phase != Phase.ASK || player != reader()) return false;
        // Only untouched words can be picked, so each word is judged at most once.
        if (word < 0 || word >= words.size() || marks[word] != 0) return false;
        asked = word;
        phase = Phase.JUDGE;
        deadline = now + JUDGE_MS;
        return true;
    }

    public boolean judge(int player, boolean held, long now) {
        if (phase != Phase.JUDGE || player != reader()) return false;
        mark(held, now);
        return true;
    }

    /** Advances the phase once its deadline has passed.  Returns true when
     *  something changed. */
    public boolean tick(long now) {
        // One step per call, even when now is past several deadlines.
        if (phase == Phase.OVER || now < deadline) return false;
        switch (phase) {
            case READY:
                phase = Phase.WORD; at = 0; deadline = now + WORD_MS;
                break;
            case WORD:
                advance(now);
                break;
            case ASK:                                 // no pick in time: take the first open word
                // mark() enters ASK only while an open word remains, so this always finds one.
                for (int i = 0; i < words.size(); i++)
                    if (marks[i] == 0) { asked = i; break; }
                phase = Phase.JUDGE; deadline = now + JUDGE_MS;
                break;
            case JUDGE:                               // a silent judge says no
                mark(false, now);
                break;
            case DONE:
                round++;
                // The game ends once every player in order has read.
                if (round >= order.size()) { phase = Phase.OVER; break; }
                begin(now);
                break;
            default: break;
        }
        return true;
    }

    private void advance(long now) {
        at++;
        if (at >= words.size()) {
            // Keeps at on the last word while the reader asks.
            at = words.size() - 1;
            asked = -1; phase = Phase.ASK; deadline = now + ASK_MS;
        } else {
            deadline = now + WORD_MS;
        }
    }

    private void mark(boolean held, long now) {
        marks[asked] = held ? 1 : -1;
        // A remembered word scores for the drawer, never the reader.
        if (held) { Party.Player d = party.of(drawer()); if (d != null) ++d.score; }
        boolean all = true;
        for (int i = 0; i < words.size(); i++) if (marks[i] == 0) { all = false; break; }
        if (all) { phase = Phase.DONE; deadline = now + DONE_MS; }
        else { phase = Phase.ASK; deadline = now + ASK_MS; }
    }
}
