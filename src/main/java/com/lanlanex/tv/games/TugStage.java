/*
 * Draws a team tug-of-war on screen and feeds it from a TugGame, which holds the phase, rope
 * position, teams, wins and deadlines. show builds the views once: a row of two score cards, then
 * a field holding a Ground strip, a much wider Rope view and a large caption, then a status line
 * and a countdown bar. tick advances the game, slides the rope during PULL and updates the
 * countdown digit during COUNT. render refreshes labels, hint, caption and sound for the current
 * phase. message passes phone input to the game, and state serialises the game through GameWire
 * for each player.
 */
package com.lanlanex.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.List;

/** Team tug-of-war: two sides grip a rope, and pulling it toward their own end wins the round. */
final class TugStage extends Stage {
    /**
     * Default colours for team 0 and team 1, used in teams mode or when a captain is unknown, and
     * as Ground's starting line colours.
     */
    static final int[] SIDE = {0xffd9482b, 0xff2979d9};

    private final TextView[] names = new TextView[2];
    private final TextView[] wins = new TextView[2];
    private final TextView[] pulled = new TextView[2];
    private Rope rope;
    private FrameLayout field;
    private Ground ground;
    private TextView big;
    private TextView status;
    private View bar;
    private GamesActivity.Top top;
    /**
     * Counts calls to tick; its parity picks the stride while the rope is moving.
     */
    private int tick;
    /**
     * The last countdown second written to the caption; -1 forces the first value to be written,
     * and render resets it on entering COUNT.
     */
    private int counted = -1;
    /**
     * The rope position seen on the previous PULL tick, so strides change only while the rope
     * actually moves.
     */
    private double lastPosition;
    private final TugGame game;

    TugStage(GamesActivity host, TugGame game) {
        super(host);
        this.game = game;
    }

    @Override boolean over() {
        return game.phase() == TugGame.Phase.OVER;
    }

    /**
     * Returns the game's own result. During PULL the figures swap feet only when the position
     * changed since the last tick; tick % 2 alternates 0 and 1, so a steadily moving rope makes
     * them step on each tick.
     */
    @Override boolean tick(long now) {
        boolean done = game.tick(now);
        tick++;
        if (game.phase() == TugGame.Phase.PULL) {
            double position = game.position();
            slide(position);
            if (position != lastPosition) rope.stride(tick % 2);
            lastPosition = position;
        }
        if (game.phase() == TugGame.Phase.COUNT) {
            // Whole seconds left, rounded up: 2300 ms left gives 3, and at or past the deadline it
            // gives 0, which blanks the caption. The text is rewritten only when the number
            // changes.
            int left = (int) Math.ceil(Math.max(0, game.deadline() - now) / 1000.0);
            if (left != counted && big != null) {
                counted = left;
                Ui.put(big, left > 0 ? String.valueOf(left) : "");
            }
        }
        return done;
    }

    /**
     * Maps the one-letter message kind to a game action: 'u' pulls, 'n' renames, 'r' chooses with
     * the given place, 'b' marks ready. Any other kind is ignored and reports false.
     */
    @Override boolean message(int player, GameWire.In message, long now) {
        if (message.kind == 'u') return game.pull(player, message.place, now);
        if (message.kind == 'n') return game.rename(player, message.name);
        if (message.kind == 'r') return game.choose(player, message.place);
        if (message.kind == 'b') return game.ready(player, now);
        return false;
    }

    @Override String state(int player, long now) {
        return GameWire.tug(game, host.party, player, now);
    }

    /**
     * An explicitly chosen name wins. Without teams mode the side is named after its captain, or
     * left empty if that player is unknown. Otherwise a localised default is used.
     */
    private String teamName(int team) {
        String chosen = game.name(team);
        if (!chosen.isEmpty()) return chosen;
        if (!game.teams()) {
            Party.Player captain = host.party.of(game.captain(team));
            return captain == null ? "" : captain.name;
        }
        boolean a = host.arabic;
        return team == 0 ? (a ? "الفريق الأحمر" : "Red team")
                         : (a ? "الفريق الأزرق" : "Blue team");
    }

    /**
     * Teams mode always uses the fixed side colour. Otherwise the captain's own colour is used,
     * falling back to the side colour when the captain is unknown.
     */
    private int colour(int team) {
        if (game.teams()) return SIDE[team];
        Party.Player captain = host.party.of(game.captain(team));
        return captain == null ? SIDE[team] : captain.colour;
    }

    @Override void show(LinearLayout into) {
        top = host.top(into);

        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int t = 0; t < 2; t++) {
            LinearLayout card = new LinearLayout(host);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(host.dp(18), host.dp(10), host.dp(18), host.dp(10));
            card.setBackground(Ui.roundRect(Ui.withAlpha(host.theme.surface, 205), host.dp(18)));

            names[t] = host.text("", 24, 0xffffffff);
            names[t].setTypeface(Typeface.DEFAULT_BOLD);
            names[t].setSingleLine(true);
            names[t].setEllipsize(TextUtils.TruncateAt.END);
            // The name takes the spare width of the card and ellipsizes, so the pressed count and
            // win dots keep their room.
            card.addView(names[t], new LinearLayout.LayoutParams(0, -2, 1f));

            pulled[t] = host.text("", 15, host.theme.textDim);
            pulled[t].setPaddingRelative(host.dp(10), 0, host.dp(10), 0);
            card.addView(pulled[t]);

            wins[t] = host.text("", 22, host.theme.text);
            card.addView(wins[t]);

            // Equal weights split the row evenly between the two cards.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (t > 0) cp.setMarginStart(host.dp(18));
            row.addView(card, cp);
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = host.dp(12);
        into.addView(row, rp);

        field = new FrameLayout(host);
        // Clipping cuts the oversized rope view down to the field's visible area.
        field.setClipChildren(true);
        ground = new Ground(host, host.arabic);
        field.addView(ground, new FrameLayout.LayoutParams(-1, -1));
        // A very wide lane, centred horizontally in the field and drawn from its own centre,
        // so the rope straddles the field's centre line. Translating it slides everything;
        // the extra width keeps the rope from running out wherever it has slid.
        rope = new Rope(host);
        field.addView(rope, new FrameLayout.LayoutParams(host.dp(2600), -1, Gravity.CENTER_HORIZONTAL));

        big = host.text("", 46, 0xffffffff);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setGravity(Gravity.CENTER);
        big.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        big.setSingleLine(true);
        big.setShadowLayer(host.dp(8), 0, 0, 0xcc000000);
        // The caption sits over the top of the field and shows countdown digits, the round winner
        // or a draw.
        field.addView(big, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, 0, 1f);
        fp.topMargin = host.dp(6);
        into.addView(field, fp);

        status = host.status(into);
        bar = host.countdown(into);
    }

    /**
     * The shift is the position times REACH of the field width. With a 1000 px field and position
     * 0.5 it is 75 px, so the rope moves to x = -75, or +75 in Arabic. At position +1 the centre
     * marker reaches team 0's line as Ground draws it, and at -1 team 1's.
     */
    private void slide(double position) {
        // Before the field has been laid out its width is 0, so nothing moves.
        if (rope == null || field.getWidth() == 0) return;
        // The direction of the shift is mirrored for right-to-left layouts.
        float shift = (float) position * (field.getWidth() * Ground.REACH);
        float x = (host.arabic ? 1 : -1) * shift;
        // Cancelling first stops overlapping slides from fighting; each new position restarts a
        // short linear move from wherever the rope is.
        rope.animate().cancel();
        rope.animate().translationX(x).setDuration(130).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * caption controls whether the countdown bar and sound are started; the labels are refreshed
     * either way.
     */
    @Override void render(boolean caption) {
        TugGame.Phase phase = game.phase();
        // Nothing is drawn once the game is over, or before show has created the views.
        if (phase == TugGame.Phase.OVER || names[0] == null) return;

        boolean arabic = host.arabic;
        Ui.put(top.head, arabic
                ? "الجولة " + game.round() + " · من يكسب جولتين يفوز"
                : "Round " + game.round() + " · first to two rounds wins");
        host.fillChips(top.chips, true, 0);
        ground.colours(colour(0), colour(1));
        rope.choosing = phase == TugGame.Phase.TEAMS;
        // Hide the name banners once the round is decided.
        rope.naming = phase != TugGame.Phase.WON;
        rope.invalidate();

        for (int t = 0; t < 2; t++) {
            Ui.put(names[t], teamName(t));
            names[t].setTextColor(colour(t));

            StringBuilder dots = new StringBuilder();
            // Always two dots, one filled per round won: one win gives "●○".
            for (int i = 0; i < 2; i++) dots.append(i < game.wins(t) ? "●" : "○");
            Ui.put(wins[t], dots.toString());
            wins[t].setTextColor(colour(t));

            boolean done = phase == TugGame.Phase.WON;
            // After a round the card shows each team's total presses. While teams are being chosen
            // it shows a ready tick, and otherwise it is blank.
            Ui.put(pulled[t], done
                    ? (arabic ? game.total(t) + " ضغطة" : game.total(t) + " presses")
                    : (phase == TugGame.Phase.TEAMS && game.ready(t)
                            ? (arabic ? "جاهز ✓" : "Ready ✓") : ""));
        }

        String hint;
        // The sound value passed to host.sound depends on the phase: -1 while choosing teams, 0
        // during the count, 3 while pulling, 1 for a win and 2 for a draw.
        int sound = 0;
        if (phase == TugGame.Phase.TEAMS) {
            // The rope snaps back to the centre without animating while teams are chosen and again
            // during the count.
            rope.animate().cancel();
            rope.setTranslationX(0);
            Ui.put(big, "");
            hint = game.teams()
                    ? (arabic
                        ? "كل لاعب يختار شخصيته من جواله ويضغط «جاهز»، وأول لاعب في كل فريق يسمّيه"
                        : "Everyone chooses a character on the phone and presses Ready; each team's first player names it")
                    : (arabic
                        ? "كل لاعب يختار شخصيته من جواله ويضغط «جاهز»"
                        : "Each player chooses a character on the phone and presses Ready");
            sound = -1;
        } else if (phase == TugGame.Phase.COUNT) {
            rope.animate().cancel();
            rope.setTranslationX(0);
            // Cleared so the first PULL tick compares against the centre and the first countdown
            // second is always written.
            lastPosition = 0;
            counted = -1;
            hint = arabic ? "استعدّوا…" : "Get ready…";
        } else if (phase == TugGame.Phase.PULL) {
            Ui.put(big, "");
            sound = 3;
            hint = arabic
                    ? "اسحبوا! اضغطوا بإصبع واحد بأسرع ما تقدرون"
                    : "Pull! Press with one finger as fast as you can";
        } else {
            // A negative side means a draw. The rope is sent to the winner's end with the same
            // mapping tick uses: team 0 goes to +1, team 1 to -1, and a draw to the centre.
            int side = game.won();
            Ui.put(big, side < 0 ? (arabic ? "تعادل!" : "A draw!") : teamName(side));
            big.setTextColor(side < 0 ? 0xffffffff : colour(side));
            slide(side < 0 ? 0 : (side == 0 ? 1 : -1));
            sound = side < 0 ? 2 : 1;
            hint = side < 0
                    ? (arabic ? "لا أحد سحب الحبل إليه" : "Nobody pulled the rope their way")
                    : (arabic ? "كسب الجولة!" : "takes the round!");
        }
        // Only the WON branch recolours the caption, so every other phase restores white.
        if (phase != TugGame.Phase.WON) big.setTextColor(0xffffffff);
        Ui.put(status, hint);

        if (!caption) return;
        // The countdown bar runs to the game's deadline, and the sound is keyed by phase and
        // round.
        host.run(bar, game.deadline());
        host.sound(phase + ":" + game.round(), sound);
    }

    /** The contested rope, and the figures bent over it. */
    final class Rope extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF box = new RectF();
        /** Alternates 0/1; neighbouring pullers use opposite strides. */
        int step;
        /** Show the name banners; false once a round is decided. */
        boolean naming = true;
        /** Show ready ticks and captains' stars while the teams are being chosen. */
        boolean choosing;

        Rope(Context c) {
            super(c);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void stride(int foot) {
            if (foot != step) {
                step = foot;
                invalidate();
            }
        }

        /**
         * Draws the rope along a line at 52% of the height, then its diagonal strands, the centre
         * marker and knot, and finally each team's pullers with their name banners, extending away
         * from the centre.
         */
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float mid = w / 2f;
            float waist = h * 0.52f;
            float density = getResources().getDisplayMetrics().density;

            // Sizes follow the playfield's width, not this much wider view's.
            View fieldView = (View) getParent();
            // Before the parent is laid out, a third of this view's width stands in for the field
            // width.
            float pitch = fieldView != null && fieldView.getWidth() != 0
                    ? fieldView.getWidth() : w / 3f;

            // The rope, with diagonal strands.
            float thick = 12f * density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeWidth(thick);
            paint.setColor(0xffc9a46a);
            canvas.drawLine(0, waist, w, waist, paint);
            paint.setStrokeWidth(2.2f * density);
            paint.setColor(0xff8a6a3a);
            // One diagonal strand every 12 dp, crossing the full rope thickness.
            for (float x = 0; x < w; x += 12f * density) {
                canvas.drawLine(x, waist + thick / 2f, x + 9f * density, waist - thick / 2f, paint);
            }

            // The centre marker and its knot.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffe23d3d);
            canvas.drawRect(mid - 5f * density, waist - thick, mid + 5f * density,
                    waist + thick * 2.6f, paint);
            paint.setColor(0xffffffff);
            canvas.drawCircle(mid, waist, 4f * density, paint);

            float planted = h * 0.86f;
            float stance = h * 0.62f;
            float hug = pitch * 0.20f; // distance of each team's first puller from the centre

            // Room for a team between its first puller and the screen's edge.
            float stageWidth;
            View stage = getRootView();
            if (stage != null && stage.getWidth() != 0) stageWidth = stage.getWidth();
            else stageWidth = pitch * 1.13f;
            // The width left for a team is half the root view's width, minus the rope's largest
            // slide (pitch × REACH), part of a figure's stance, a 10 dp margin and the first
            // puller's offset.
            float room = stageWidth / 2f - pitch * Ground.REACH - stance * 0.42f - 10f * density - hug;

            // The largest team picks the spacing, kept within fixed bounds.
            int most = Math.max(game.side(0).size(), game.side(1).size());
            float spacing;
            // With at most one puller per side, spacing is never used for placement.
            if (most < 2) spacing = 0;
            else spacing = Math.max(pitch * 0.045f, Math.min(pitch * 0.085f, room / (most - 1)));

            for (int end = 0; end < 2; end++) {
                // Team 0 extends left and team 1 right, swapped in Arabic, matching the sides of
                // Ground's lines.
                int toward = end == 0 ? (host.arabic ? 1 : -1) : (host.arabic ? -1 : 1);
                List<Integer> side = game.side(end);
                for (int slot = 0; slot < side.size(); slot++) {
                    int player = side.get(slot);
                    Party.Player who = host.party.of(player);
                    float weight = slot * spacing + hug;
                    float root = mid + toward * weight;
                    // The hands grip the rope 30% of a stance back toward the centre from where
                    // the feet are planted.
                    float hand = root - toward * stance * 0.30f;

                    canvas.save();
                    if (toward < 0) canvas.scale(-1, 1, root, 0);
                    // Leftward figures are drawn mirrored about their root. The hand is reflected
                    // beforehand so that, after the flip, it still lands on the centre side.
                    if (toward < 0) hand = root + root - hand;
                    Riders.puller(canvas, paint, path, box, game.look(player), root, planted,
                            stance, hand, waist, (step + slot) % 2);
                    canvas.restore();

                    // Unknown players get a figure but no banner, and no banner is drawn once the
                    // round is decided.
                    if (who == null || !naming) continue;
                    String mark = (choosing && game.isReady(player) ? "  ✓" : "")
                            + (choosing && game.teams() && player == game.captain(end) ? "  ★" : "");
                    label.setTextSize(13f * density);
                    // Cap the banner so it doesn't cross its neighbours when the team is large.
                    float tag = Math.min(pitch * 0.08f + 40f * density,
                            side.size() > 2 ? spacing * 2f - 8f * density : Float.MAX_VALUE);
                    float width = Math.min(tag, label.measureText(who.name + mark) + 14f * density);

                    // Stagger the banners so neighbours don't overlap.
                    float top = planted - stance * 1.06f - (20 + 22 * (slot % 2)) * density;
                    float centre = root + toward * stance * 0.12f;
                    box.set(centre - width / 2f, top, width / 2f + centre, 18f * density + top);
                    paint.setColor(who.colour);
                    // Faded for a player who is not present.
                    paint.setAlpha(who.here ? 255 : 110);
                    canvas.drawRoundRect(box, 9f * density, 9f * density, paint);
                    paint.setAlpha(255);
                    label.setColor(0xffffffff);
                    // Truncate the name to the space left beside the marks.
                    String shown = fit(who.name, width - 10f * density - label.measureText(mark));
                    canvas.drawText(shown + mark, centre, 13.5f * density + top, label);
                }
            }
        }

        /** The name, shortened until it fits the room left for it. */
        private String fit(String name, float room) {
            // A name that fits is returned unchanged. Otherwise characters are dropped from the
            // end until the name plus "…" fits, always keeping at least one character, even if
            // that still overflows.
            if (label.measureText(name) <= room) return name;
            while (name.length() > 1 && label.measureText(name + "…") > room) {
                name = name.substring(0, name.length() - 1);
            }
            return name + "…";
        }
    }

    /** The strip the teams stand on, with each team's line. */
    static final class Ground extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts with the side colours until render supplies the actual team colours.
         */
        private final int[] colours = {SIDE[0], SIDE[1]};
        private final boolean arabic;

        /** Distance of each team's line from the centre, as a fraction of the width; also how
         *  far the rope slides at full position. */
        static final float REACH = 0.15f;

        Ground(Context c, boolean arabic) {
            super(c);
            this.arabic = arabic;
            line.setStyle(Paint.Style.STROKE);
        }

        /**
         * render calls this on every refresh, so it redraws only when a colour actually changes.
         */
        void colours(int red, int blue) {
            if (colours[0] == red && colours[1] == blue) return;
            colours[0] = red;
            colours[1] = blue;
            invalidate();
        }

        /**
         * Draws a faint centre line, each team's dashed line at REACH of the width from the centre
         * (team 0 on the left, or on the right in Arabic), and a ground line at 86% of the height,
         * where Rope plants the figures' feet.
         */
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float mid = w / 2f;
            float density = getResources().getDisplayMetrics().density;

            // The paint is reused between draws, so the dash effect from the team lines is cleared
            // first.
            line.setPathEffect(null);
            line.setStrokeWidth(2f * density);
            line.setColor(0x55ffffff);
            canvas.drawLine(mid, h * 0.3f, mid, h * 0.7f, line);

            float[] dash = {9f * density, 7f * density};
            line.setPathEffect(new DashPathEffect(dash, 0));
            line.setStrokeWidth(3f * density);
            float red = arabic ? mid + w * REACH : mid - w * REACH;
            float blue = arabic ? mid - w * REACH : mid + w * REACH;
            line.setColor(colours[0]);
            canvas.drawLine(red, h * 0.22f, red, h * 0.86f, line);
            line.setColor(colours[1]);
            canvas.drawLine(blue, h * 0.22f, blue, h * 0.86f, line);
            line.setPathEffect(null);

            line.setStrokeWidth(2f * density);
            line.setColor(0x33ffffff);
            canvas.drawLine(0, h * 0.86f, w, h * 0.86f, line);
        }
    }
}
