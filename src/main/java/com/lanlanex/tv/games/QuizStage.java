/*
 * Shows one quiz game on the TV and passes each phone tap and clock tick to its QuizGame, which
 * holds all the rules. show() builds the views once: a question box, a two-by-two grid of answer
 * cells with a list of names under each, a status line and a countdown bar. render() then repaints
 * every view from the game's current phase and does nothing until show() has run. Only when the
 * caller passes phasePainted does it restart the countdown and play the phase's sound.
 */
package com.lanlanex.tv.games;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Stage that only draws and forwards; scoring, timing and refusals all live in QuizGame.
 */
final class QuizStage extends Stage {

    private TextView question;
    private final TextView[] choices = new TextView[Questions.CHOICES];
    /** The four answer cells, two by two. */
    private final LinearLayout[] cells = new LinearLayout[Questions.CHOICES];
    /** Under each answer, the players who picked it, shown on the
     *  reveal. */
    private final LinearLayout[] names = new LinearLayout[Questions.CHOICES];
    private TextView status;
    private View bar;
    private GamesActivity.Top top;

    /**
     * Prefixes for the four screen places, picked by host.arabic; index i labels place i.
     */
    private static final String[] MARKS_AR = {"\u0623", "\u0628", "\u062c", "\u062f"};
    private static final String[] MARKS_EN = {"A", "B", "C", "D"};

    private final QuizGame game;

    QuizStage(GamesActivity a, QuizGame game) {
        super(a);
        this.game = game;
    }

    @Override
    boolean over() {
        return game.phase() == QuizGame.Phase.OVER;
    }

    @Override
    boolean tick(long timeNow) {
        return game.tick(timeNow);
    }

    @Override
    boolean message(int player, GameWire.In message, long timeNow) {
        // Only 'a' messages reach answer(); any other kind returns false without touching the
        // game, as do the refusals inside answer().
        return message.kind == 'a' && game.answer(player, message.place, timeNow);
    }

    @Override
    String state(int player, long timeNow) {
        return GameWire.quiz(game, host.party, player, timeNow);
    }

    @Override
    void show(LinearLayout layout) {
        top = host.top(layout);
        question = host.text("", 30, host.theme.text);
        question.setGravity(Gravity.CENTER);
        question.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        question.setMaxLines(3);
        question.setEllipsize(TextUtils.TruncateAt.END);
        question.setLineSpacing(host.dp(4), 1.0f);
        question.setBackground(Ui.roundRect(Ui.withAlpha(host.theme.surface, 205), host.dp(20)));
        question.setPadding(host.dp(28), host.dp(14), host.dp(28), host.dp(14));
        // A fixed height keeps the answer grid from moving when the question grows from one line
        // to three.
        LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(140));
        qParams.topMargin = host.dp(14);
        layout.addView(question, qParams);

        /* Two by two: two rows of two answer cells. */
        for (int row = 0; row < 2; row++) {
            LinearLayout r = new LinearLayout(host);
            r.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 2; col++) {
                // Row 0 holds places 0 and 1 and row 1 holds 2 and 3, so the cell index equals the
                // screen place that choice(i), right() and picked() use.
                int i = row * 2 + col;
                LinearLayout c = new LinearLayout(host);
                c.setOrientation(LinearLayout.VERTICAL);
                c.setGravity(Gravity.CENTER_VERTICAL);
                c.setPadding(host.dp(22), host.dp(6), host.dp(22), host.dp(6));
                TextView label = host.text("", 23, host.theme.text);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                c.addView(label);
                LinearLayout names = new LinearLayout(host);
                names.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams nParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nParams.topMargin = host.dp(3);
                c.addView(names, nParams);
                // Zero width with weight 1 splits the row evenly between its two cells; only the
                // second gets a start margin.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, host.dp(92), 1);
                if (col > 0) {
                    p.setMarginStart(host.dp(14));
                }
                r.addView(c, p);
                cells[i] = c;
                choices[i] = label;
                // The field is qualified because the local list of the same name shadows it.
                this.names[i] = names;
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = host.dp(12);
            layout.addView(r, rp);
        }

        status = host.status(layout);
        bar = host.countdown(layout);
    }

    @Override
    void render(boolean phasePainted) {
        QuizGame.Phase phase = game.phase();
        // A null question means show() has not built the views yet; an OVER game has nothing left
        // to draw.
        if (phase == QuizGame.Phase.OVER || question == null) {
            return;
        }
        String[] marks = host.arabic ? MARKS_AR : MARKS_EN;
        boolean think = phase == QuizGame.Phase.THINK;
        boolean reveal = phase == QuizGame.Phase.REVEAL;
        // winner() is 0 outside the reveal and when nobody was right; the last status branch
        // covers a null champ.
        Party.Player champ = host.party.of(game.winner());

        Ui.put(top.head, host.arabic
                ? "السؤال " + game.number() + " من " + game.total()
                : "Question " + game.number() + " of " + game.total());
        host.fillChips(top.chips, true, reveal ? game.winner() : 0);
        Ui.put(question, game.question());

        float r = host.dp(18);
        for (int i = 0; i < Questions.CHOICES; i++) {
            TextView choice = choices[i];
            /* THINK hides the answers while the question is read. */
            cells[i].setVisibility(think ? View.INVISIBLE : View.VISIBLE);
            Ui.put(choice, marks[i] + "   " + game.choice(i));
            boolean right = reveal && i == game.right();
            cells[i].setBackground(right
                    ? Ui.roundRect(0xFF2FB36D, r)
                    : Ui.roundStroke(Ui.withAlpha(host.theme.surface, 205),
                    Ui.withAlpha(host.theme.text, 40), host.dp(1), r));
            choice.setTextColor(right ? Color.WHITE : host.theme.text);
            /* On the reveal the wrong three fade back. */
            cells[i].setAlpha(reveal && !right ? 0.6f : 1.0f);

            // Outside the reveal this list is passed empty. During it, picked() returns -1 for a
            // player who did not answer, which matches no place.
            List<View> who = new ArrayList<>();
            if (reveal) {
                for (Party.Player p : host.party.players()) {
                    if (game.picked(p.id) == i) {
                        who.add(host.small(GamesActivity.name(p) + (p.id == game.winner() ? "  ★" : ""),
                                p.colour, p.id == game.winner(), 90));
                    }
                }
            }
            host.fillLines(names[i], who, 3);
        }

        String line;
        int tone;
        if (think) {
            line = host.arabic ? "فكّروا… الأجوبة تظهر على جوالاتكم بعد لحظات"
                    : "Think… the answers show on your phones in a moment";
            status.setTextColor(host.theme.text);
            tone = 0;
        } else if (phase == QuizGame.Phase.ANSWER) {
            // Only players who are here are counted, the same set answer() checks before revealing
            // early.
            int heard = 0, answered = 0;
            for (Party.Player p : host.party.players()) {
                if (p.here) {
                    heard++;
                    if (game.picked(p.id) >= 0) {
                        answered++;
                    }
                }
            }
            line = host.arabic
                    ? "أجيبوا من جوالاتكم! الصحيحة نقطة والأسرع نقطتان · أجاب "
                    + answered + " من " + heard
                    : "Answer on your phones! Right is a point, the fastest two · "
                    + answered + " of " + heard + " answered";
            status.setTextColor(host.theme.text);
            tone = 3;
        } else if (champ != null) {
            // Milliseconds shown as seconds to one decimal, so 2340 becomes "2.3"; Locale.US keeps
            // the decimal point whatever the device language.
            String took = String.format(Locale.US, "%.1f", game.took(champ.id) / 1000f);
            // The +2 and +1 sit inside Unicode directional isolates so the sign stays before the
            // digit in right-to-left text.
            line = host.arabic
                    ? "الأسرع: " + GamesActivity.name(champ) + " · " + took
                    + " ثانية · \u2066+2\u2069، وكل إجابة صحيحة \u2066+1\u2069"
                    : "The fastest: " + GamesActivity.name(champ) + " · " + took
                    + " s · \u2066+2\u2069; every right answer \u2066+1\u2069";
            status.setTextColor(0xFF2FB36D);
            tone = 1;
        } else {
            // answered() of zero tells "nobody answered" apart from "everyone who answered was
            // wrong".
            line = game.answered() == 0
                    ? (host.arabic
                            ? "لم يُجب أحد. الإجابة الصحيحة باللون الأخضر"
                            : "Nobody answered. The right answer is the green one")
                    : (host.arabic
                            ? "لم يُصب أحد. الإجابة الصحيحة باللون الأخضر"
                            : "Nobody got it. The right answer is the green one");
            status.setTextColor(host.theme.textDim);
            tone = 2;
        }
        Ui.put(status, line);
        // Gated so a repaint inside the same phase does not restart the bar or replay the sound.
        // The key, such as "ANSWER:3", is unique to each phase of each question.
        if (phasePainted) {
            host.run(bar, game.deadline());
            host.sound(phase + ":" + game.number(), tone);
        }
    }
}
