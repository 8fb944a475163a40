package com.lanlanex.tv.games;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The things we ask.
 *
 * A question is a line in a plain text file, and the format is the
 * whole contract:
 *
 *   question | right | other | other | other
 *
 * The right answer is written first, so a question can never be
 * valid but answerless; the order on screen is then shuffled by
 * order().
 *
 * Questions are drawn without repeating until the pool runs out
 * (round()).
 */
public final class Questions {
    /* A question has exactly four possible answers. */
    public static final int CHOICES = 4;

    /* Length limits for a question and for an answer. */
    public static final int QUESTION_MAX = 90;

    public static final int CHOICE_MAX = 34;

    public static final class Q {
        public final String text;
        /** Index 0 is ALWAYS the right one in the file; display
         *  order is order()'s business. */
        public final String[] choices;

        Q(String text, String[] choices) {
            this.text = text;
            this.choices = choices;
        }
    }

    /**
     * Parse the questions file. Blank lines and '#' comments are
     * skipped; a real line that is not five '|'-separated fields,
     * or has an empty field, is an ERROR rather than a silently
     * dropped question. Parsing stops at the first bad line.
     */
    public static List<Q> parse(InputStream in) throws IOException {
        List<Q> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            // The '#' is checked after the trim, so an indented '#' line is a comment too. No
            // question can begin with '#'.
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            // The limit -1 keeps trailing empty fields. "q|a|b|c|" gives five fields with an empty
            // last one, and that is reported as an empty answer.
            String[] f = line.split("\\|", -1);
            /* Exactly five: the question and four answers. */
            if (f.length != 5) {
                throw new IOException("not a question line: " + line);
            }
            String[] choices = new String[CHOICES];
            for (int i = 0; i < CHOICES; i++) {
                choices[i] = f[i + 1].trim();
                if (choices[i].isEmpty()) {
                    /* An empty button is a button nobody can see. */
                    throw new IOException("an empty answer: " + line);
                }
            }
            String text = f[0].trim();
            if (text.isEmpty()) {
                throw new IOException("an empty question: " + line);
            }
            out.add(new Q(text, choices));
        }
        return out;
    }

    /**
     * This round's question numbers, preferring ones not in
     * {@code used}. The given set is kept, added to, and CLEARED
     * when too few unused questions remain — passed in so the
     * method stays pure.
     *
     * Returns the chosen numbers in a random order.
     */
    public static List<Integer> round(int pool, int size, Set<Integer> used, long seed) {
        // A size larger than the pool gives the whole pool; a pool of 0 gives an empty round.
        int n = Math.min(size, pool);
        List<Integer> fresh = new ArrayList<>();
        for (int i = 0; i < pool; i++) {
            if (!used.contains(i)) {
                fresh.add(i);
            }
        }
        // Pool 10, 8 used, size 5: only 2 are fresh, so all 10 are candidates again. The 2 unseen
        // ones may not be picked, and used ends up holding just the 5 chosen.
        if (fresh.size() < n) {
            /* Not enough new questions left: start the pool
             * again rather than come up short. */
            used.clear();
            fresh.clear();
            for (int i = 0; i < pool; i++) {
                fresh.add(i);
            }
        }
        // The same seed and the same used set always give the same round.
        Collections.shuffle(fresh, new Random(mix(seed)));
        List<Integer> out = new ArrayList<>(fresh.subList(0, n));
        used.addAll(out);
        return out;
    }

    /* The used set as text: the pool size, a colon, then the
     * numbers separated by commas. */

    public static String pack(Set<Integer> used, int pool) {
        StringBuilder sb = new StringBuilder().append(pool).append(':');
        boolean first = true;
        // HashSet order, so the numbers come out unordered; unpack does not depend on order.
        for (int i : used)
            { if (!first) sb.append(','); sb.append(i); first = false; }
        return sb.toString();
    }

    /** The numbers, if the string was packed for a pool of the same
     *  size — anything else gives an empty set. Numbers outside the
     *  pool are dropped. */
    public static Set<Integer> unpack(String s, int pool) {
        Set<Integer> out = new HashSet<>();
        int colon = s == null ? -1 : s.indexOf(':');
        // colon <= 0 covers null, no colon and an empty prefix. The prefix must equal the pool
        // written in decimal, so a set packed for 10 and read with a pool of 12 is empty, and the
        // history starts over.
        if (colon <= 0 || !s.substring(0, colon).equals(String.valueOf(pool))) {
            return out;
        }
        // "10:" with nothing after splits to one empty field, which fails to parse and is skipped.
        for (String f : s.substring(colon + 1).split(",")) {
            try {
                int i = Integer.parseInt(f);
                if (i >= 0 && i < pool) {
                    out.add(i);
                }
            } catch (NumberFormatException e) {
                /* A damaged entry must not take the whole set
                 * with it. */
            }
        }
        return out;
    }

    /** MurmurHash3's 64-bit finaliser: every input bit moves every
     *  output bit. */
    static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    /**
     * The order the answers are shown in for one seed — a shuffle
     * of 0..3, so the right one (0) sits nowhere fixed.
     */
    public static int[] order(long seed) {
        List<Integer> p = new ArrayList<>();
        for (int i = 0; i < CHOICES; i++) {
            p.add(i);
        }
        // Neighbouring questions get seeds that differ by one, so mix() spreads them before they
        // seed Random.
        Collections.shuffle(p, new Random(mix(seed)));
        int[] out = new int[CHOICES];
        for (int i = 0; i < CHOICES; i++) {
            out[i] = p.get(i);
        }
        return out;
    }

    private Questions() {
    }
}
