/*
 * Adapts ScatterGame to the host activity's Stage contract and paints it on a television screen.
 * Ticks and flip messages go straight to the game, each device's state is encoded by
 * GameWire.scatter, and render rebuilds the header, player chips, table, status line, countdown
 * bar and sound cue from the game's getters. The Board view keeps its own copy of positions and
 * faces, so it can tell a new round's layout from a single opened or closed piece and animate only
 * the latter. show must run before render, which does nothing while the board is still null.
 */
package com.lanlanex.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

/**
 * Ten pieces on the table: the player whose turn it is opens the numbers in order, and a miss
 * turns them all back and passes the table to the next player.
 *
 * <p>Each piece is drawn with the number beneath it, turning over when it is opened or closed.
 */
final class ScatterStage extends Stage {

    private final ScatterGame game;
    private Board board;
    private GamesActivity.Top top;
    private TextView note;
    private View bar;

    ScatterStage(GamesActivity host, ScatterGame game) {
        super(host);
        this.game = game;
    }

    @Override boolean over() { return game.phase() == ScatterGame.Phase.OVER; }

    @Override boolean tick(long now) { return game.tick(now); }

    @Override boolean message(int pid, GameWire.In in, long now) {
        // Only messages of kind 'o' are handled, with the place field taken as the piece index;
        // flip itself refuses the wrong player, phase or index.
        if (in.kind != 'o') return false;
        return game.flip(pid, in.place, now);
    }

    @Override String state(int pid, long now) {
        return GameWire.scatter(game, host.party, pid, now);
    }

    @Override void show(LinearLayout root) {
        top = host.top(root);
        board = new Board(host);
        LinearLayout.LayoutParams table = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        table.topMargin = host.dp(12f);
        root.addView(board, table);
        bar = host.countdown(root);
        note = host.status(root);
    }

    @Override void render(boolean arrived) {
        ScatterGame.Phase phase = game.phase();
        // Returns early when the game has ended or when show has not yet built the views.
        if (phase == ScatterGame.Phase.OVER || board == null) return;
        boolean ar = host.arabic;
        Party.Player turn = host.party.of(game.current());

        String head = ar
                ? "الجولة " + game.round() + " من " + game.rounds()
                    + " · اقلبوا الأرقام بالترتيب"
                : "Round " + game.round() + " of " + game.rounds()
                    + " · turn the numbers in order";
        Ui.put(top.head, head);
        // While a round is won the winner's chip is highlighted; in every other phase it is the
        // current player's.
        host.fillChips(top.chips, true, phase == ScatterGame.Phase.WON
                ? game.winner() : game.current());

        // party.of may give null, for example when current() returns 0 because nobody was seated,
        // so the theme accent stands in as the ring colour.
        board.show(game, turn != null ? turn.colour : host.theme.accent);

        String line; int colour; int chime = -1;
        if (phase == ScatterGame.Phase.READY) {
            line = ar ? "طاولة جديدة · البداية مع " + GamesActivity.name(turn)
                    : "A new table · " + GamesActivity.name(turn) + " begins";
            colour = host.theme.text;
        } else if (phase == ScatterGame.Phase.TURN) {
            line = ar
                    ? "دور " + GamesActivity.name(turn) + " · الرقم التالي " + game.next()
                    : GamesActivity.name(turn) + "'s turn · find " + game.next();
            colour = turn != null ? Ui.mix(turn.colour, Color.WHITE, 0.25f) : host.theme.text;
            // Chime only once a number has been found in this turn.
            chime = game.next() > 1 ? 1 : -1;
        } else if (phase == ScatterGame.Phase.MISS) {
            // During MISS, missed() holds the index that flip stored, so number() gets a valid
            // index; pass later sets it back to -1.
            int under = game.number(game.missed());
            line = ar
                    ? "غلط! هذا " + under + " وليس " + game.next() + " · كل الأرقام تنقلب"
                    : "Wrong! That is " + under + ", not " + game.next() + " · every number turns back";
            colour = 0xFFD9534F; chime = 2;
        } else {
            Party.Player won = host.party.of(game.winner());
            int tries = game.tries();
            line = ar
                    ? "الجولة لـ" + GamesActivity.name(won) + "! " + tries(tries)
                    : GamesActivity.name(won) + " opened them all! "
                        + (tries == 1 ? "At the first try" : "After " + tries + " tries");
            colour = 0xFF2FB36D; chime = 4;
        }
        note.setTextColor(colour);
        Ui.put(note, line);

        bar.setVisibility(phase == ScatterGame.Phase.TURN ? View.VISIBLE : View.INVISIBLE);
        if (phase == ScatterGame.Phase.TURN) host.run(bar, game.deadline());
        // The key changes whenever the phase, round, try count or next number changes, for example
        // "TURN:2:3:4"; repeated renders of the same moment give the same key.
        host.sound(phase + ":" + game.round() + ":" + game.tries() + ":" + game.next(), chime);
    }

    /** The Arabic phrase for how many tries the round took. */
    static String tries(int n) {
        // Arabic counting uses the dual for two, a plural noun from three to ten and a singular
        // noun above ten.
        return n <= 1 ? "من أول محاولة"
                : n == 2 ? "بعد محاولتين"
                : n <= 10 ? "بعد " + n + " محاولات"
                : "بعد " + n + " محاولة";
    }

    /** The table, drawn in the game's board coordinates. */
    static final class Board extends View {
        private static final long TURN_MS = 260;
        private static final int YELLOW = 0xFFF2CF3A, INK = 0xFF16120C, EDGE = 0xFFC79A4B;
        private static final int TABLE = 0xFF15151A;

        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final int[] x = new int[ScatterGame.COUNT];
        private final int[] y = new int[ScatterGame.COUNT];
        /**
         * The face now showing on each piece, 0 meaning hidden.
         */
        private final int[] shows = new int[ScatterGame.COUNT];
        /**
         * The face shown before the latest turn over, drawn during the first half of the
         * animation.
         */
        private final int[] showed = new int[ScatterGame.COUNT];
        /**
         * Uptime when the piece began turning; 0 means it is at rest.
         */
        private final long[] turned = new long[ScatterGame.COUNT];
        /**
         * Colour of the player who turned the piece up, kept until the piece is turned up again.
         */
        private final int[] ring = new int[ScatterGame.COUNT];
        private int slip = -1;
        /**
         * False until the first show, so onDraw paints only the empty table before that.
         */
        private boolean laid;

        Board(Context c) {
            super(c);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
        }

        void show(ScatterGame game, int colour) {
            long now = SystemClock.uptimeMillis();
            boolean redealt = !laid;
            // Any moved piece means begin dealt a new table, so every piece snaps into place
            // without animating.
            for (int i = 0; redealt == false && i < ScatterGame.COUNT; i++) {
                redealt = x[i] != game.x(i) || y[i] != game.y(i);
            }
            slip = game.missed();
            for (int i = 0; i < ScatterGame.COUNT; i++) {
                // The missed piece is shown face up as well, so everyone can see which number it
                // hid.
                boolean revealed = game.isOpen(i) || i == slip;
                int now_shows = revealed ? game.number(i) : 0;
                if (redealt) {
                    x[i] = game.x(i);
                    y[i] = game.y(i);
                    shows[i] = showed[i] = now_shows;
                    turned[i] = 0;
                } else if (shows[i] != now_shows) {
                    // Animate the piece turning from its old face to the new one.
                    showed[i] = shows[i];
                    shows[i] = now_shows;
                    turned[i] = now;
                }
                // The ring colour is taken only when the piece was hidden before, so it keeps the
                // colour of the player who opened it.
                if (now_shows != 0 && i != slip && showed[i] == 0) ring[i] = colour;
            }
            laid = true;
            invalidate();
        }

        @Override protected void onDraw(Canvas g) {
            float ww = getWidth(), wh = getHeight();
            // Fits the 1000 by 700 board inside the view and centres it; a 1920 by 800 view gives
            // scale 1.143, a board width of about 1143 and ox of about 388.5, with oy 0.
            float scale = Math.min(ww / ScatterGame.W, wh / ScatterGame.H);
            float ox = (ww - ScatterGame.W * scale) / 2f, oy = (wh - ScatterGame.H * scale) / 2f;
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(TABLE);
            box.set(ox, oy, ox + ScatterGame.W * scale, oy + ScatterGame.H * scale);
            g.drawRoundRect(box, 26 * scale, 26 * scale, fill);

            if (!laid) return;
            long now = SystemClock.uptimeMillis();
            boolean turning = false;
            float r = ScatterGame.R * scale;
            text.setTextSize(r * 1.25f);
            for (int i = 0; i < ScatterGame.COUNT; i++) {
                // Progress from 0 to 1 over TURN_MS, for example 130 ms after the start t is 0.5.
                float t = turned[i] == 0 ? 1f
                        : Math.min(1f, (now - turned[i]) / (float) TURN_MS);
                turning |= t < 1f;
                // The old face narrows to nothing, then the new one widens back out.
                float lie = t < .5f ? 1f - 2f * t : 2f * t - 1f;
                int face = t < .5f ? showed[i] : shows[i];
                float cx = ox + x[i] * scale, cy = oy + y[i] * scale;
                // Keeps a sliver 6% of the radius wide so the piece never vanishes mid turn.
                float wide = Math.max(r * .06f, r * lie);
                // The piece's edge, drawn slightly lower as a shadow.
                fill.setColor(EDGE);
                box.set(cx - wide, cy - r + r * .12f, cx + wide, cy + r + r * .12f);
                g.drawOval(box, fill);
                // Red marks the missed piece only while its face is up, so it turns back yellow as
                // it closes.
                fill.setColor(face != 0 && i == slip ? 0xFFD9534F : YELLOW);
                box.set(cx - wide, cy - r, cx + wide, cy + r);
                g.drawOval(box, fill);
                if (face == 0) continue;
                // No ring around the missed piece.
                if (i != slip && ring[i] != 0) {
                    fill.setStyle(Paint.Style.STROKE);
                    fill.setStrokeWidth(r * .12f);
                    fill.setColor(ring[i]);
                    // The ring sits just inside the face oval so its stroke does not spill past
                    // the edge.
                    box.inset(r * .06f, r * .06f);
                    g.drawOval(box, fill);
                    fill.setStyle(Paint.Style.FILL);
                }
                // The number is left out while the piece is narrower than 35% of its width, where
                // the text would be squashed.
                if (lie > .35f) {
                    text.setColor(i == slip ? 0xFFFFFFFF : INK);
                    g.save();
                    g.scale(lie, 1f, cx, cy);
                    g.drawText(String.valueOf(face), cx,
                            cy - (text.descent() + text.ascent()) / 2f, text);
                    g.restore();
                }
            }
            // Asks for another frame only while some piece is still turning, so a still table
            // stops redrawing.
            if (turning) postInvalidateOnAnimation();
        }
    }
}
