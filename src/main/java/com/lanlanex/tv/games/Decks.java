/*
 * Turns UTF-8 text streams into game content, and also builds arithmetic questions from a seed.
 * Every parser first goes through lines(), which trims each line and drops blanks and plain #
 * comments but keeps #@ directives. Each parser then applies its own line format and throws
 * IOException on the first bad line, so a document is either fully accepted or refused. options()
 * and sums() seed their Random through Questions.mix, so the same seed and input give the same
 * shuffle or the same questions.
 */
package com.lanlanex.tv.games;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The party's content, parsed from plain text: statements, questions, words and sums.
 */
public final class Decks {

    /**
     * The Unicode left-to-right embedding mark and the pop-directional-formatting mark; sums()
     * puts the shown sum between them.
     */
    private static final char LTR = '\u202a';
    private static final char POP = '\u202c';

    private Decks() {}

    // trimmed, non-empty lines; a line starting with # is a comment unless it starts with #@
    private static List<String> lines(InputStream in) throws IOException {
        List<String> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            // The && binds first, so a line is dropped if it is empty, or if it starts with # but
            // not with #@.
            if (line.isEmpty() || line.charAt(0) == '#' && !line.startsWith("#@")) {
                continue;
            }
            out.add(line);
        }
        return out;
    }

    // ---- the truth round ------------------------------------------------------------------
    // text | T or F | note

    public static final int STATEMENT_MAX = 100;

    public static final int NOTE_MAX = 90;

    public static final class Statement {
        public final String text;
        public final boolean truth;
        public final String note;

        Statement(String text, boolean truth, String note) {
            this.text = text;
            this.truth = truth;
            this.note = note;
        }
    }

    public static List<Statement> statements(InputStream in) throws IOException {
        List<Statement> out = new ArrayList<>();
        for (String line : lines(in)) {
            // The -1 limit keeps trailing empty fields, so "text | T |" splits into three parts
            // and gives an empty note instead of being refused.
            String[] p = line.split("\\|", -1);
            if (p.length != 3) throw new IOException("not a statement line: " + line);
            String text = p[0].trim();
            String truth = p[1].trim();
            // The truth field must be exactly T or F after trimming, in upper case; an empty text
            // or any other flag refuses the whole stream.
            if (text.isEmpty() || !(truth.equals("T") || truth.equals("F"))) {
                throw new IOException("not a statement line: " + line);
            }
            out.add(new Statement(text, truth.equals("T"), p[2].trim()));
        }
        return out;
    }

    // ---- the questions --------------------------------------------------------------------

    public static final int PROMPT_MAX = 80;

    public static List<String> prompts(InputStream in) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : lines(in)) {
            // a directive or a pipe refuses the whole document
            if (line.startsWith("#@") || line.indexOf('|') >= 0) {
                throw new IOException("not a question line: " + line);
            }
            out.add(line);
        }
        return out;
    }

    // ---- guess the word -------------------------------------------------------------------
    // lines starting with #@ name a category; words below it belong to it

    public static final int WORD_MAX = 18;

    public static final class Word {
        public final String category;
        public final String text;
        Word(String category, String text) { this.category = category; this.text = text; }
    }

    public static List<Word> words(InputStream in) throws IOException {
        List<Word> out = new ArrayList<>();
        String category = null;
        for (String line : lines(in)) {
            if (line.startsWith("#@")) {
                // Each #@ line replaces the current category, and the words that follow belong to
                // it. A bare "#@" sets an empty category, so the next word throws.
                category = line.substring(2).trim();
                continue;
            }
            // A word before any #@ line, or under an empty category, or one containing a pipe,
            // refuses the stream.
            if (category == null || category.isEmpty() || line.indexOf('|') >= 0) {
                throw new IOException("a word outside a category: " + line);
            }
            out.add(new Word(category, line));
        }
        return out;
    }

    // the word first, then up to three others from the same category
    public static List<String> guesses(List<Word> deck, Word word, long seed) {
        // With fewer than three other distinct words in the category, the list is shorter than
        // four; the word itself always comes first.
        return options(deck, word, 4, seed);
    }

    public static List<String> options(List<Word> deck, Word word, int size, long seed) {
        List<String> options = new ArrayList<>();
        for (Word w : deck) {
            // Only the other words of the same category are collected. Repeated texts and the
            // word's own text are skipped, so no distractor shows up twice.
            if (w.category.equals(word.category) && !w.text.equals(word.text)
                    && !options.contains(w.text)) {
                options.add(w.text);
            }
        }
        Collections.shuffle(options, new Random(Questions.mix(seed)));

        List<String> out = new ArrayList<>();
        out.add(word.text);
        // A size of one or less gives just the word. Otherwise up to size - 1 shuffled distractors
        // follow it.
        for (int i = 0; i < size - 1 && i < options.size(); i++) out.add(options.get(i));
        return out;
    }

    // ---- the number run -------------------------------------------------------------------
    //
    // Distinct simple sums, each with the right answer first and three wrong ones.

    public static List<Questions.Q> sums(int count, long seed, boolean arabic) {
        Random rng = new Random(Questions.mix(seed));
        List<Questions.Q> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // Sums repeat until count distinct ones are made. Uniqueness goes by the shown text, so "3
        // + 4" and "4 + 3" count as different sums.
        while (out.size() < count) {
            int a, b, answer;
            String sign;
            int kind = rng.nextInt(4);
            if (kind == 0) {                          // addition, 12..120
                a = rng.nextInt(55) + 6;
                b = rng.nextInt(55) + 6;
                answer = a + b;
                sign = "+";
            } else if (kind == 1) {                   // subtraction, never negative
                a = rng.nextInt(70) + 20;
                // b falls in 3..a-3, so the answer is at least 3; for example a = 20 gives b in
                // 3..17.
                b = rng.nextInt(a - 5) + 3;
                answer = a - b;
                sign = "\u2212";
            } else if (kind == 2) {                   // multiplication, 2..12 × 2..12
                a = rng.nextInt(11) + 2;
                b = rng.nextInt(11) + 2;
                answer = a * b;
                sign = "×";
            } else {                                   // division that comes out whole
                // The dividend is built as divisor times quotient. For example b = 4 and q = 7
                // give "28 ÷ 4" with answer 7.
                b = rng.nextInt(8) + 2;
                int q = rng.nextInt(11) + 2;
                a = b * q;
                answer = q;
                sign = "÷";
            }

            String shown = a + " " + sign + " " + b;
            if (seen.contains(shown)) continue;
            seen.add(shown);

            // wrong answers, never negative, never the truth
            List<Integer> wrong = new ArrayList<>();
            // The offsets are never zero, since b is at least 2, so a candidate can only be
            // rejected for being non-positive or a repeat.
            int[] delta = {1, -1, 2, -2, 10, -10, b, -b};
            int tries = 0;
            while (wrong.size() < 3 && tries++ < 60) {
                int w = answer + delta[rng.nextInt(delta.length)];
                if (w > 0 && w != answer && !wrong.contains(w)) wrong.add(w);
            }
            // If 60 random tries leave fewer than three wrong answers, the list is filled upward
            // from answer + 3, skipping values already taken. For example, {4} becomes {4, 6, 7}
            // when the answer is 3.
            int fill = answer + 3;
            while (wrong.size() < 3) {
                if (!wrong.contains(fill)) wrong.add(fill);
                fill++;
            }

            String prompt = (arabic ? "كم ناتج  " : "What is  ")
                    + LTR + shown + POP     // isolated, so a right-to-left screen keeps the sum's order
                    + (arabic ? "  ؟" : "  ?");
            // The right answer is always option 0, followed by the three wrong ones.
            out.add(new Questions.Q(prompt, new String[] {
                    String.valueOf(answer),
                    String.valueOf(wrong.get(0)),
                    String.valueOf(wrong.get(1)),
                    String.valueOf(wrong.get(2)) }));
        }
        return out;
    }
}
