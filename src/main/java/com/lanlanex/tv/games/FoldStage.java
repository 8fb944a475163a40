/*
 * Runs the TV side of a two-player fold game. Each seat's network input goes to FoldGame, and
 * render rebuilds the view from the game's phase, players, wins and shot list. show must run
 * first: it builds two mirrored paper pages, a name tag above each page, a centre banner, a status
 * line and a countdown bar, and render returns early until it has. A new shot makes its shooter's
 * page swing about the fold before the dot appears on the other page. render and onDraw coordinate
 * this through Page.hidden, and the pages draw straight from game state whenever they are
 * invalidated.
 */
package com.lanlanex.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.List;

final class FoldStage extends Stage {
    private static final int PAPER = 0xFFF4EFE6, RULE = 0xFFE4DCCD, INK_DOWN = 0xFF9A938A;

    private final FoldGame game;
    private final Page[] pages = new Page[2];
    private final TextView[] tags = new TextView[2];
    private TextView status, veil;
    private View bar;
    private GamesActivity.Top top;
    /**
     * Count of shots already animated; each render compares it with the game's shot list to detect
     * a new shot or a new board.
     */
    private int shotsShown;

    FoldStage(GamesActivity host, FoldGame game) { super(host); this.game = game; }
    @Override boolean over() { return game.phase() == FoldGame.Phase.OVER; }
    @Override boolean tick(long now) { return game.tick(now); }
    /**
     * Routes input by kind: 'f' places with all the points, 't' shoots at the first two points,
     * 'b' is a press. The game's result is returned unchanged, and any other kind gives false.
     */
    @Override boolean message(int seat, GameWire.In in, long now) {
        if (in.kind == 'f') return game.place(seat, in.points, now);
        if (in.kind == 't') return game.shoot(seat, in.points[0], in.points[1], now);
        if (in.kind == 'b') return game.press(seat, now);
        return false;
    }
    @Override String state(int seat, long now) { return GameWire.fold(game, host.party, seat, now); }

    /**
     * Falls back to TugStage's fixed colour for the seat when the seat's player is not found in
     * the party.
     */
    private int colour(int seat) {
        Party.Player p = host.party.of(game.player(seat));
        return p == null ? TugStage.SIDE[seat] : p.colour;
    }

    @Override void show(LinearLayout root) {
        top = host.top(root);
        FrameLayout table = new FrameLayout(host);
        LinearLayout pair = new LinearLayout(host);
        pair.setOrientation(LinearLayout.HORIZONTAL);
        pair.setGravity(Gravity.CENTER);
        // Always left-to-right, whatever the reading direction.
        pair.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        pair.setClipChildren(false);
        for (int s = 0; s < 2; s++) {
            LinearLayout col = new LinearLayout(host);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setClipChildren(false);
            tags[s] = host.text("", 20, 0xFFFFFFFF);
            tags[s].setTypeface(Typeface.DEFAULT_BOLD);
            tags[s].setSingleLine(true);
            tags[s].setEllipsize(TextUtils.TruncateAt.END);
            tags[s].setGravity(Gravity.CENTER);
            tags[s].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tags[s].setLayoutDirection(host.arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            tags[s].setPadding(host.dp(4), 0, host.dp(4), host.dp(6));
            col.addView(tags[s], new LinearLayout.LayoutParams(host.dp(240), ViewGroup.LayoutParams.WRAP_CONTENT));
            pages[s] = new Page(host, s);
            // A large, density-scaled camera distance keeps the rotationY swing in render from
            // being stretched by perspective.
            pages[s].setCameraDistance(9000 * host.getResources().getDisplayMetrics().density);
            col.addView(pages[s], new LinearLayout.LayoutParams(host.dp(240), host.dp(320)));
            pair.addView(col);
            if (s == 0) {                              // the fold, between the halves
                View fold = new View(host);
                fold.setBackground(Ui.roundRect(0xFF6E5F4E, host.dp(2)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(host.dp(4), host.dp(320));
                // Bottom gravity lines the 320dp fold up with the pages, because each column also
                // holds a tag above its page.
                lp.gravity = Gravity.BOTTOM;
                pair.addView(fold, lp);
            }
        }
        table.addView(pair, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Centre banner over the pages.
        veil = host.text("", 30, 0xFFFFFFFF);
        veil.setTypeface(Typeface.DEFAULT_BOLD);
        veil.setGravity(Gravity.CENTER);
        veil.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        veil.setPadding(host.dp(30), host.dp(16), host.dp(30), host.dp(16));
        table.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 lets the table take the height left over by root's other rows.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        tlp.topMargin = host.dp(6);
        root.addView(table, tlp);
        status = host.status(root);
        status.setTextSize(19);
        bar = host.countdown(root);
    }

    @Override void render(boolean tick) {
        FoldGame.Phase phase = game.phase();
        // pages[0] stays null until show has run; once the game is over, the screen is left as it
        // last was.
        if (phase == FoldGame.Phase.OVER || pages[0] == null) return;

        boolean ar = host.arabic;
        Party.Player turner = host.party.of(game.player(game.turn()));
        Party.Player early = game.first() < 0 ? null : host.party.of(game.player(game.first()));
        Ui.put(top.head, ar
                ? "اللوح " + game.board() + " · من يكسب لوحين يفوز"
                : "Board " + game.board() + " · first to two boards wins");
        // The chips get the turning player's id only during TURN; every other phase passes 0.
        int face = phase == FoldGame.Phase.TURN && turner != null ? turner.id : 0;
        host.fillChips(top.chips, true, face);

        // Until placement ends, each tag shows whether that player has hidden their targets. After
        // that it shows one filled pip per board won, so one win gives ●○.
        boolean open = phase != FoldGame.Phase.PLACE;
        for (int s = 0; s < 2; s++) {
            Party.Player p = host.party.of(game.player(s));
            StringBuilder pips = new StringBuilder();
            for (int b = 0; b < 2; b++) pips.append(b < game.wins(s) ? "●" : "○");
            String boards = !open
                    ? (game.placed(s) ? (ar ? "  ✓ خبّأ أهدافه" : "  ✓ hidden")
                    : (ar ? "  يخبّئ أهدافه…" : "  hiding…"))
                    : "  " + pips;
            Ui.put(tags[s], (p == null ? "" : GamesActivity.name(p)) + boards);
            tags[s].setTextColor(colour(s));
            pages[s].lit = phase == FoldGame.Phase.TURN && game.turn() == s;
        }

        // a new shot: it prints on the other page, the fold turns, it lands
        List<int[]> shots = game.shots();
        // A list shorter than the count already shown means it restarted, so counting starts over
        // and the board's first shot still animates.
        if (shots.size() < shotsShown) shotsShown = 0;   // a new board begins
        if (shots.size() > shotsShown) {
            int[] s = shots.get(shots.size() - 1);
            final Page from = pages[s[0]], onto = pages[1 - s[0]];
            // Holds back the newest dot on the receiving page until the swing peaks; earlier dots
            // stay drawn.
            onto.hidden = shots.size() - 1;
            // The pivot sits on the fold edge: the right edge of seat 0's page and the left edge
            // of seat 1's. Each page therefore swings 78 degrees about the fold and back, 300 ms
            // each way.
            from.setPivotX(s[0] == 0 ? from.getWidth() : 0);
            from.setPivotY(from.getHeight() / 2f);
            // Cancelling first stops a swing still running from an earlier shot from fighting this
            // one.
            from.animate().cancel();
            // At the peak of the swing the dot is revealed on the other page and this page turns
            // back flat.
            from.animate().rotationY(s[0] == 0 ? 78 : -78).setDuration(300).withEndAction(() -> {
                onto.hidden = -1;
                onto.invalidate();
                from.animate().rotationY(0).setDuration(300).start();
            }).start();
            shotsShown = shots.size();
        }
        // Every page redraws on each render, because the targets, dots and lit frames are read
        // from game state in onDraw.
        for (Page page : pages) page.invalidate();

        String line = "", center = "";
        int centerBg = 0;
        // Selects the sound passed on tick; PLACE, WAIT and TURN leave it at -1.
        int cue = -1;
        switch (phase) {
            case PLACE -> {
                line = ar ? "كل لاعب يخبّئ أهدافه الثلاثة على صفحته في جواله، بلا أن يرى الآخر"
                        : "Each player hides three targets on their page, on their phone, unseen";
            }
            case SHOW -> {
                line = ar ? "هذه أماكن الأهداف! النقطة تنطبع على الصفحة الأخرى"
                        + " بنفس بُعدها عن الطيّة"
                        : "Here are the targets! A dot prints on the other page as far from the fold";
                cue = 0;
            }
            case WAIT -> {
                center = ar ? "استعدّوا… من يضغط أولاً بعد الأخضر يبدأ" : "Get ready… first to press on green starts";
                centerBg = 0xFFC0392B;
                line = ar ? "لا تضغطوا قبل الأخضر" : "Do not press before green";
            }
            case GO -> {
                center = ar ? "اضغطوا!" : "Press!";
                centerBg = 0xFF2FB36D;
                cue = 3;
            }
            case FIRST -> {
                Party.Player hasty = game.early() < 0 ? null : host.party.of(game.player(game.early()));
                center = (early == null ? "" : GamesActivity.name(early))
                        + (ar ? " يبدأ!" : " starts!");
                centerBg = colour(game.first());
                cue = 1;
                line = hasty == null ? "" : (ar
                        ? GamesActivity.name(hasty) + " تسرّع"
                        : GamesActivity.name(hasty) + " pressed too soon");
            }
            case TURN -> line = turner == null ? "" : (ar
                    ? "دور " + GamesActivity.name(turner) + ": يضع نقطة على صفحته"
                    : GamesActivity.name(turner) + "'s turn: a dot on their own page");
            case SHOT -> {
                int[] s = game.last();
                Party.Player other = host.party.of(game.player(1 - s[0]));
                // A non-negative s[3] marks a hit. The downed target belongs to the seat opposite
                // the shooter, so that player is named.
                if (s[3] >= 0) {
                    line = ar ? "أصاب! سقط هدف من أهداف " + GamesActivity.name(other)
                            : "A hit! One of " + GamesActivity.name(other) + "'s targets is down";
                    cue = 1;
                } else {
                    line = ar ? "طاشت النقطة" : "The dot missed";
                    cue = 2;
                }
            }
            // Every phase not listed above is shown as a board just won, naming the player of
            // game.won().
            default -> {
                Party.Player puller = host.party.of(game.player(game.won()));
                center = (puller == null ? "" : GamesActivity.name(puller))
                        + (ar ? " كسب اللوح!" : " takes the board!");
                centerBg = colour(game.won());
                cue = 4;
                line = "";
            }
        }

        Ui.put(veil, center);
        // An empty centre text hides the banner, and its background is replaced only when there is
        // text to show.
        veil.setVisibility(center.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if (!center.isEmpty()) veil.setBackground(Ui.roundRect(centerBg, host.dp(22)));
        Ui.put(status, line);
        // Countdown and sound update only on timer ticks. The sound key joins phase, board number
        // and shot count, so each shot and each board gets a distinct key.
        if (tick) {
            host.run(bar, game.deadline());
            host.sound(phase + ":" + game.board() + ":" + game.shots().size(), cue);
        }
    }

    /** One player's page: ruled paper, the targets and the dots. */
    final class Page extends View {
        private final int side;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set by render when it is this side's turn; onDraw then frames the page in the player's
         * colour.
         */
        boolean lit;
        int hidden = -1;    // shots from this index on are not drawn yet on this page

        Page(Context context, int side) {
            super(context);
            this.side = side;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /** Game coordinates, mirrored on the left page. */
        private float x(int u) {
            // Game u runs 0..750 outward from the fold on both pages, so on the left page u = 0
            // lands at its right edge. On a 480px page, u = 150 gives x = 480·600/750 = 384 on the
            // left and 96 on the right.
            int g = side == 0 ? 750 - u : u;
            return getWidth() * g / 750.0F;
        }
        /**
         * v runs 0..1000 from top to bottom. 750:1000 matches the 240:320 dp page, so both axes
         * share one scale.
         */
        private float y(int v) { return getHeight() * v / 1000.0F; }

        @Override protected void onDraw(Canvas canvas) {
            // s converts game units to pixels. A 480px-wide page gives s = 0.64, so a dot radius
            // of 17 units is about 10.9px.
            float w = getWidth(), h = getHeight(), s = w / 750.0F;
            float density = getResources().getDisplayMetrics().density;

            // The sheet, shaded toward the fold.
            paint.setStyle(Paint.Style.FILL);
            // The darker tone starts at the fold edge and blends into PAPER over the nearest 18%
            // of the width; CLAMP keeps the rest plain paper.
            paint.setShader(new LinearGradient(side == 0 ? w : 0, 0,
                    side == 0 ? w * 0.82f : w * 0.18f, 0,
                    0xFFD9D1C2, PAPER, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            paint.setColor(RULE);
            paint.setStrokeWidth(1.2f * density);
            // Rules start at 10% of the height and repeat every 8%, inset 4% from each side.
            for (float ly = h * 0.1f; ly < h; ly += h * 0.08f) canvas.drawLine(w * 0.04f, ly, w * 0.96f, ly, paint);

            // Whose turn it is.
            if (lit) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4 * density);
                paint.setColor(colour(side));
                canvas.drawRect(2 * density, 2 * density, w - 2 * density, h - 2 * density, paint);
            }

            // The three targets, once placement is over.
            boolean showMen = game.phase() != FoldGame.Phase.PLACE;
            // Targets stay undrawn during PLACE so neither player's choices appear on the TV while
            // they are being made.
            if (showMen) for (int i = 0; i < 3; i++) {
                float cx = x(game.manU(side, i)), cy = y(game.manV(side, i));
                man(canvas, cx, cy, s, game.down(side, i));
            }

            // Every shot: own dots solid, the other side's printed dots with a ring.
            List<int[]> shots = game.shots();
            for (int i = 0; i < shots.size(); i++) {
                int[] dot = shots.get(i);
                float dx = x(dot[1]), dy = y(dot[2]);
                float sick = 17 * s;
                paint.setStyle(Paint.Style.FILL);
                if (dot[0] == side) { paint.setColor(colour(side)); canvas.drawCircle(dx, dy, sick, paint); }
                else if (hidden < 0 || i < hidden) {
                    paint.setColor(Ui.withAlpha(colour(1 - side), 150));
                    canvas.drawCircle(dx, dy, sick, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * density);
                    paint.setColor(colour(1 - side));
                    canvas.drawCircle(dx, dy, sick + 4 * s, paint);
                }
            }
        }

        /** A stick figure; greyed and crossed out in red once down. */
        private void man(Canvas canvas, float x, float y, float s, boolean down) {
            int ink = down ? INK_DOWN : colour(side);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke never drops below 2px, so figures stay visible on small pages.
            paint.setStrokeWidth(Math.max(2f, 8 * s));
            paint.setColor(ink);
            canvas.drawCircle(x, y - 44 * s, 17 * s, paint);            // head
            canvas.drawLine(x, y - 27 * s, x, y + 18 * s, paint);       // body
            canvas.drawLine(x - 30 * s, y - 8 * s, x + 30 * s, y - 8 * s, paint);   // arms
            canvas.drawLine(x, y + 18 * s, x - 22 * s, y + 60 * s, paint);
            canvas.drawLine(x, y + 18 * s, x + 22 * s, y + 60 * s, paint);
            if (down) {
                paint.setColor(0xFFD9534F);
                paint.setStrokeWidth(Math.max(2.5f, 9 * s));
                // The red cross reaches 34 units to each side and 50 above and below the figure's
                // centre point.
                canvas.drawLine(x - 34 * s, y - 50 * s, x + 34 * s, y + 50 * s, paint);
                canvas.drawLine(x + 34 * s, y - 50 * s, x - 34 * s, y + 50 * s, paint);
            }
        }
    }
}
