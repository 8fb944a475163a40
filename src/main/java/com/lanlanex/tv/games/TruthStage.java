/*
 * Draws and refreshes the TV view of one true-or-false round, and relays phone input and ticks to
 * a TruthGame that holds all the round state. show builds the statement card, the two answer
 * boxes, the status line and the countdown bar once. render then rewrites them from the game's
 * phase on each call, and does nothing before show has run or once the game is over. Answers
 * arrive through message, which forwards only well-formed picks to the game, and state gives each
 * player the wire text built from the same game.
 */
package com.lanlanex.tv.games;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * "Truth" on the shared screen: is the statement true or false?
 *
 * The statement sits in a card above two answer boxes, True and False.
 * While answers come in, only the count of answers is shown; on the
 * reveal the correct side is filled, the note explains it, the players
 * who picked each side are listed and the fastest is named.
 */
final class TruthStage extends Stage {
    /**
     * Fill of the correct box, base tint of the True box, and status colour when the statement is
     * true.
     */
    private static final int GOOD = 0xFF2FB36D;
    /**
     * Base tint of the False box, and status colour when the statement is false.
     */
    private static final int BAD = 0xFFD9534F;

    private View bar;
    private LinearLayout[] names = new LinearLayout[2], sideBox = new LinearLayout[2];
    private TextView note, status, statement;

    private TextView[] side = new TextView[2];
    private final TruthGame game;
    private GamesActivity.Top top;
    TruthStage(GamesActivity host, TruthGame game) { super(host); this.game = game; }

    @Override boolean over() { return game.phase() == TruthGame.Phase.OVER; }
    @Override boolean tick(long now) { return game.tick(now); }

    @Override boolean message(int id, GameWire.In m, long now) {
        // Only kind 'a' with a place of at most 1 reaches the game: place 0 is a True pick and any
        // other accepted place is a False pick. The game's own result then decides whether the
        // answer counted.
        return m.kind != 'a' || m.place > 1 ? false : game.answer(id, m.place == 0, now);
    }

    /**
     * Phone state is built per player id, so each player can receive different text.
     */
    @Override String state(int id, long now) { return GameWire.truth(game, host.party, id, now); }

    @Override void show(LinearLayout root) {
        top = host.top(root);

        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(Ui.roundRect(Ui.withAlpha(host.theme.surface, 205), host.dp(20)));
        card.setPadding(host.dp(28), host.dp(12), host.dp(28), host.dp(12));
        // Up to two lines of statement; longer text is cut with an ellipsis.
        statement = host.text("", 30, host.theme.text);
        statement.setGravity(Gravity.CENTER);
        statement.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        statement.setMaxLines(2);
        statement.setEllipsize(TextUtils.TruncateAt.END);
        statement.setLineSpacing(host.dp(4), 1f);
        card.addView(statement);
        note = host.text("", 19, host.theme.accent);
        note.setGravity(Gravity.CENTER);
        note.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        note.setMaxLines(2);
        note.setPadding(0, host.dp(8), 0, 0);
        card.addView(note);
        // The -1 width makes the card as wide as its parent, while its height is fixed at 170dp.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, host.dp(170));
        cp.topMargin = host.dp(16);
        root.addView(card, cp);

        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 2; i++) {
            LinearLayout box = new LinearLayout(host); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
            box.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(10));
            TextView label = host.text(i == 0 ? (host.arabic ? "صح" : "True") : (host.arabic ? "خطأ" : "False"), 36, host.theme.text);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setGravity(Gravity.CENTER); label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER); box.addView(label);
            LinearLayout chips = new LinearLayout(host); chips.setOrientation(LinearLayout.VERTICAL); chips.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams ncp = new LinearLayout.LayoutParams(-2, -2); ncp.topMargin = host.dp(6);
            box.addView(chips, ncp);
            // Zero width with weight 1 splits the row evenly between the two boxes.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, host.dp(140), 1);
            // Only the second box gets a start margin, which leaves a 16dp gap between the boxes
            // without indenting the row's outer edges.
            if (i > 0) bp.setMarginStart(host.dp(16));
            row.addView(box, bp);
            // Index 0 is always True and index 1 is False; render relies on this order.
            side[i] = label; sideBox[i] = box; names[i] = chips;
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = host.dp(16);
        root.addView(row, rp);

        status = host.status(root);
        bar = host.countdown(root);
    }

    @Override void render(boolean fresh) {
        TruthGame.Phase phase = game.phase();
        // statement stays null until show has run, so an early render returns here instead of
        // touching views that do not exist yet.
        if (phase == TruthGame.Phase.OVER || statement == null) return;
        boolean revealing = phase == TruthGame.Phase.REVEAL;

        Ui.put(top.head, host.arabic
                ? "العبارة " + game.number() + " من " + game.total()
                : "Statement " + game.number() + " of " + game.total());
        // Only present players count, towards the total and the answers alike.
        int answered = 0, players = 0;
        for (Party.Player player : host.party.players()) {
            if (player.here) players++;
            if (player.here && game.answered(player.id)) answered++;
        }
        // Outside the reveal, 0 is passed in place of the fastest player's id.
        host.fillChips(top.chips, true, revealing ? game.fastest() : 0);
        Ui.put(statement, game.text());
        Ui.put(note, revealing ? game.note() : "");
        // The note takes no space while answers are open, or when the game gives an empty note.
        note.setVisibility(revealing && !game.note().isEmpty() ? View.VISIBLE : View.GONE);

        float radius = host.dp(22);
        int[] bases = {GOOD, BAD};
        for (int i = 0; i < 2; i++) {
            // For example, when the statement is false, box 1 gives (1 == 0) == false, which is
            // true, so only the False box is filled. Before the reveal, neither box is filled.
            boolean right = revealing && i == 0 == game.truth(); // answer true on the True side
            sideBox[i].setBackground(right ? Ui.roundRect(GOOD, radius)
                    : Ui.roundStroke(Ui.withAlpha(bases[i], 34), Ui.withAlpha(bases[i], revealing ? 90 : 220), host.dp(2), radius));
            sideBox[i].setAlpha(revealing && !right ? 0.5f : 1f);
            side[i].setTextColor(right ? Color.WHITE : host.theme.text);
            // During the reveal, list the players who picked this side.
            List<View> group = new ArrayList<>();
            if (revealing) for (Party.Player player : host.party.players()) {
                // said is null for a player who did not answer, so that player appears under
                // neither box. A true answer lands in box 0 and a false answer in box 1.
                Boolean said = game.said(player.id);
                if (said != null && said == (i == 0)) group.add(host.small(player.name, player.colour, player.id == game.fastest(), 118));
            }
            host.fillLines(names[i], group, 3);
            // An empty list is hidden, so the box shows only its label.
            names[i].setVisibility(group.isEmpty() ? View.GONE : View.VISIBLE);
        }

        String text;
        // tone stays 1 for the reveal and becomes -1 while answers are open; it is passed to
        // host.sound below.
        int tone = 1;
        if (!revealing) {
            text = host.arabic
                    ? "أجيبوا من جوالاتكم: صح أم خطأ؟  ·  أجاب " + answered + " من " + players
                    : "Answer on your phones: true or false?  ·  " + answered + " of " + players + " answered";
            status.setTextColor(host.theme.text); tone = -1;
        } else {
            // The fastest part of the line is left out when no player is found for the game's
            // fastest id.
            Party.Player fastest = host.party.of(game.fastest());
            text = (game.truth() ? (host.arabic ? "العبارة صحيحة ✓" : "It is true ✓")
                    : (host.arabic ? "العبارة خاطئة ✗" : "It is false ✗"))
                    + (fastest == null ? "" : (host.arabic
                    ? "  ·  الأسرع: " + GamesActivity.name(fastest) + " (نقطتان)"
                    : "  ·  Fastest: " + GamesActivity.name(fastest) + " (2 points)"));
            status.setTextColor(game.truth() ? GOOD : BAD);
        }
        Ui.put(status, text);
        // Only a fresh render restarts the bar from the game's deadline and plays a sound keyed by
        // phase and statement number. Renders with fresh false do neither.
        if (fresh) { host.run(bar, game.deadline()); host.sound(phase + ":" + game.number(), tone); }
    }
}
