/*
 * Puts a ReflexGame on the TV: the lifecycle hooks forward time, button messages and per-player
 * state to the game, show builds a pad and a note line once, and render repaints both from the
 * game's current phase each time it is called. Pad colour, pad text, note text and the sound
 * choice are all picked in one branch per phase, so a new phase needs its own branch in render.
 */
package com.lanlanex.tv.games;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.Locale;

/**
 * The TV side of the reflex game: a large pad that is red while waiting,
 * green when it is time to press, and then shows the round's winner.
 */
final class ReflexStage extends Stage {

    private final ReflexGame game;
    /**
     * top, pad and note are all set together in show; render checks only pad, which is enough to
     * cover all three.
     */
    private GamesActivity.Top top;
    private TextView pad;
    private TextView note;

    ReflexStage(GamesActivity host, ReflexGame game) {
        super(host);
        this.game = game;
    }

    @Override
    boolean over() {
        return game.phase() == ReflexGame.Phase.OVER;
    }

    @Override
    boolean tick(long now) {
        return game.tick(now);
    }

    @Override
    boolean message(int playerId, GameWire.In in, long serverNow) {
        // Only messages of kind 'b' reach the game as presses; the && skips press for every other
        // kind, and the result is whatever press reports.
        return in.kind == 'b' && game.press(playerId, serverNow);
    }

    @Override
    String state(int playerId, long serverNow) {
        return GameWire.reflex(game, host.party, playerId, serverNow);
    }

    @Override
    void show(LinearLayout box) {
        top = host.top(box);
        pad = host.text("", 54, 0xFFFFFFFF);
        pad.setGravity(Gravity.CENTER);
        pad.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        pad.setTypeface(Typeface.DEFAULT_BOLD);
        // In a vertical box, a zero height with weight 1 lets the pad stretch into whatever space
        // the other children leave.
        LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        padParams.topMargin = host.dp(18);
        box.addView(pad, padParams);

        note = host.status(box);
        note.setTextColor(host.theme.textDim);
    }

    @Override
    void render(boolean fresh) {
        ReflexGame.Phase phase = game.phase();
        // Nothing is repainted once the game is over, or before show has built the views.
        if (phase == ReflexGame.Phase.OVER || pad == null) {
            return;
        }
        boolean ar = host.arabic;
        Ui.put(top.head, ar
                ? "الجولة " + game.round() + " · يفوز من يصل إلى " + ReflexGame.TARGET
                : "Round " + game.round() + " · first to " + ReflexGame.TARGET + " wins");
        // The winner id is passed only while the round is shown, and 0 in every other phase.
        host.fillChips(top.chips, true,
                phase == ReflexGame.Phase.SHOWN ? game.winner() : 0);

        // Press-too-early names, read quietly under the pad.
        StringBuilder early = new StringBuilder();
        // Walks the party rather than the early set, so names come out in party order and ids with
        // no matching player are left out.
        for (Party.Player p : host.party.players()) {
            if (game.early().contains(p.id)) {
                if (early.length() > 0) {
                    early.append(ar ? "، " : ", ");
                }
                early.append(p.name);
            }
        }
        String line = early.length() == 0 ? "" : (ar ? "تسرّع: " : "Too soon: ") + early;

        float r = host.dp(28);
        int sound;
        // In WAIT the note falls back to the warning only when nobody has pressed early; in GO the
        // early names stay; in SHOWN with a winner the reaction time replaces them.
        if (phase == ReflexGame.Phase.WAIT) {
            pad.setBackground(Ui.roundRect(0xFFC0392B, r));
            Ui.put(pad, ar ? "استعدّوا…" : "Get ready…");
            if (line.isEmpty()) {
                line = ar ? "لا تضغطوا قبل أن يخضرّ اللون" : "Do not press before it turns green";
            }
            sound = -1;
        } else if (phase == ReflexGame.Phase.GO) {
            pad.setBackground(Ui.roundRect(0xFF2FB36D, r));
            Ui.put(pad, ar ? "اضغط الآن!" : "Press now!");
            sound = 3;
        } else {
            Party.Player v = host.party.of(game.winner());
            pad.setBackground(Ui.roundRect(v == null ? Ui.withAlpha(host.theme.surface, 220)
                    : v.colour, r));
            // With no winner, the text is picked only by whether the early set is empty.
            if (v == null) {
                Ui.put(pad, game.early().isEmpty()
                        ? (ar ? "لم يضغط أحد" : "Nobody pressed")
                        : (ar ? "الكل تسرّع!" : "Everyone was too soon!"));
                sound = 2;
            } else {
                Ui.put(pad, v.name);
                // Converts milliseconds to seconds with two decimals, e.g. 347 ms gives 0.347 and
                // prints as 0.35; Locale.US keeps the decimal point a dot whatever the device
                // language.
                String seconds = String.format(Locale.US, "%.2f", game.reaction() / 1000f);
                line = ar ? "الأسرع: " + seconds + " ثانية"
                        : "The fastest: " + seconds + " s";
                sound = 1;
            }
        }
        Ui.put(note, line);
        // The key joins phase and round, e.g. "GO:3", so each phase of each round has its own key.
        host.sound(phase + ":" + game.round(), sound);
    }
}
