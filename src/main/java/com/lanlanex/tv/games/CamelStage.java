package com.lanlanex.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Camel Race stage: a painted desert track with one lane per rider, the starting gate,
 * two cars driving along the road beside the leaders, and a winners' banner on the results
 * step. Everything is drawn by this class in proportion to the track size.
 */
final class CamelStage extends Stage {

    private final Map<Integer, Rider> riders = new HashMap<>();
    /** Last distance seen per rider, so a camel only strides while it moves. */
    private final Map<Integer, Integer> ran = new HashMap<>();
    private final Car[] cars = new Car[2];
    /** Frame counter driving the strides and the cheer rotation. */
    private int tick;
    private final CamelGame game;
    private GamesActivity.Top top;
    private FrameLayout track;
    private TextView big;
    private TextView status;
    private View bar;
    /** The gate that holds the camels before the start; it lifts on GO. */
    private Gate gate;
    private boolean gateUp;
    private TextView crown;

    /** Start and finish x of a rider cell, lane height, rider cell width and car view width. */
    private float startX, finishX, laneH, riderW, carViewW;
    /** Countdown last drawn, so the same digit isn't set again every frame. */
    private int counted = -1;

    CamelStage(GamesActivity host, CamelGame game) {
        super(host); this.game = game;
    }

    @Override boolean over() { return game.phase() == CamelGame.Phase.OVER; }

    @Override boolean tick(long now) {
        boolean flipped = game.tick(now);
        tick++;
        CamelGame.Phase phase = game.phase();
        if (phase == CamelGame.Phase.RUN)
            for (Rider rider : riders.values()) {
                int cell = game.distance(rider.id);
                Integer was = ran.get(rider.id);
                // was is unboxed for this test, so the cell values are compared, not Integer
                // identities. With no earlier entry, the rider counts as moved.
                boolean moved = was == null || was != cell;
                ran.put(rider.id, cell);
                slide(rider, game.progress(rider.id));
                // A moving camel alternates its stride every frame; a still one holds its pose.
                rider.stride(moved ? tick % 2 : rider.step);
            }
        if (phase == CamelGame.Phase.RUN || phase == CamelGame.Phase.FINISH) drive(true);
        // Paint the countdown only when the shown second changes.
        if (phase == CamelGame.Phase.COUNT && big != null) {
            // The second is rounded up. Example: 2300 ms left shows 3, and any time at or past the
            // deadline shows an empty string.
            int left = (int) Math.ceil(Math.max(0, game.deadline() - now) / 1000.0);
            if (left != counted) {
                counted = left;
                Ui.put(big, left > 0 ? String.valueOf(left) : "");
            }
        }
        return flipped;
    }

    @Override boolean message(int player, GameWire.In in, long now) {
        switch (in.kind) {
            case 'u': return game.run(player, in.place, now);
            case 'r': return game.choose(player, in.place);
            case 'b': return game.ready(player, now);
            default: return false;
        }
    }

    // ---- the board ----------------------------------------------------------------------

    @Override String state(int player, long now) { return GameWire.camel(game, host.party, player, now); }

    @Override void show(LinearLayout column) {
        top = host.top(column);

        track = new FrameLayout(host);
        track.setClipChildren(true);
        track.addView(new Desert(host), new FrameLayout.LayoutParams(-1, -1));
        for (int i = 0; i < 2; i++) {
            cars[i] = new Car(host, i);
            track.addView(cars[i], new FrameLayout.LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP));
        }
        for (int rider : game.riders()) {
            Rider saw = new Rider(host, rider);
            riders.put(rider, saw);
            track.addView(saw, new FrameLayout.LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP));
        }
        gate = new Gate(host);
        track.addView(gate, new FrameLayout.LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP));

        big = host.text("", 46, 0xFFFFFFFF);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setGravity(Gravity.CENTER);
        big.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        big.setSingleLine(true);
        big.setShadowLayer(host.dp(10), 0, 0, 0xDD000000); // lettering that floats over the sky
        track.addView(big, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // The winners' banner, shown only on the results step: lettering on a dark rounded
        // panel with a gold outline.
        crown = host.text("", 44, 0xFFFFFFFF);
        crown.setTypeface(Typeface.DEFAULT_BOLD);
        crown.setGravity(Gravity.CENTER);
        crown.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        crown.setMaxLines(3); crown.setShadowLayer(host.dp(8), 0, 0, 0xCC000000);
        crown.setBackground(Ui.roundStroke(0xC0101418, 0xFFFFC83D, host.dp(2), host.dp(26)));
        crown.setPadding(host.dp(44), host.dp(10), host.dp(44), host.dp(14));
        crown.setVisibility(View.GONE);
        track.addView(crown, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        track.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // The listener can also fire on layouts that keep the size, including the one place()
            // itself requests by setting the children's layout params; re-running place() only on
            // a real size change keeps that from repeating.
            if (r - l != orr - ol || b - t != ob - ot) place();
        });

        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(-1, 0, 1f); tp.topMargin = host.dp(10);
        FrameLayout wrap = new FrameLayout(host);
        wrap.addView(track, new FrameLayout.LayoutParams(-1, -1));
        column.addView(wrap, tp);
        status = host.status(column); status.setTextSize(19);
        bar = host.countdown(column);
    }

    /** Where the lanes start: below the sky and road bands and the upper rail. */
    private float laneTop(float h) { return 0.22f * h + host.dp(14); }
    private float laneBottom(float h) { return h - host.dp(15); }

    /** Position the lanes, the gate and the cars for the current track size. */
    private void place() {
        int w = track.getWidth(), h = track.getHeight();
        if (w == 0 || h == 0) return;
        // At least three lanes, so one or two riders don't get oversized lanes. Desert and Gate
        // compute the lane count the same way and must stay in step with this.
        int lanes = Math.max(3, game.riders().size());
        float top = laneTop(h), bottom = laneBottom(h);
        laneH = (bottom - top) / lanes;
        // Cells are taller than a lane, and taller still when there are more than four lanes.
        // Example: a 600 px lane area with 4 riders gives laneH 150, cell 187 and width 215; with
        // 5 riders laneH is 120, cell 174 and width 200.
        int cell = (int) (laneH * (lanes > 4 ? 1.45f : 1.25f));
        int wide = (int) (cell * 1.15f);
        riderW = wide;
        float pad = host.dp(14);
        // In Arabic the race runs right to left: the start is on the right and the finish on the
        // left, so finishX - startX is negative and translations go left. The finish is pulled a
        // further 10 dp in from the edge.
        startX = host.arabic ? w - pad - riderW : pad;
        finishX = host.arabic ? pad + host.dp(10) : w - pad - riderW - host.dp(10);
        List<Integer> order = game.riders();
        for (int i = 0; i < order.size(); i++) {
            Rider rider = riders.get(order.get(i));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    wide, cell, Gravity.LEFT | Gravity.TOP);
            lp.leftMargin = (int) startX;
            // Each cell's bottom sits on its own lane's bottom edge, so a cell taller than its
            // lane reaches up into the lane above.
            lp.topMargin = (int) (top + i * laneH + laneH - cell);
            rider.setLayoutParams(lp);
            // On a relayout mid-race, riders jump straight to their share of the course with no
            // glide. Outside the race they sit on the start.
            rider.setTranslationX(running() ? (float) (game.progress(rider.id) * (finishX - startX)) : 0);
        }
        // The gate stands on the cells' front line and spans all lanes.
        float lineX = host.arabic ? startX + riderW * 0.03f : startX + riderW * 0.97f;
        int gw = host.dp(22), gh = (int) (bottom - top) + host.dp(14);
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(gw, gh, Gravity.LEFT | Gravity.TOP);
        gp.leftMargin = (int) (host.arabic ? lineX - gw : lineX);
        // The gate starts 14 dp above the lanes and is 14 dp taller than them. Gate.onDraw offsets
        // its lane bars by the same 14 dp, so the bars line up with the lanes.
        gp.topMargin = (int) top - host.dp(14);
        gate.setLayoutParams(gp);
        // The cars cover the sky and road bands.
        int carH = (int) (h * 0.11f * 2);
        int carW = Math.min(w, host.dp(250));
        carViewW = carW;
        for (Car body : cars) body.setLayoutParams(
                new FrameLayout.LayoutParams(carW, carH, Gravity.LEFT | Gravity.TOP));
        drive(false);
        // Child 0 is the Desert, because show() adds it first.
        track.getChildAt(0).invalidate(); // the desert lines depend on the size too
    }

    private boolean running() {
        CamelGame.Phase phase = game.phase();
        return phase == CamelGame.Phase.RUN || phase == CamelGame.Phase.FINISH;
    }

    /** Glide a rider to its share of the course. */
    private void slide(Rider rider, double progress) {
        if (track == null || track.getWidth() == 0) return;
        float x = (float) (progress * (finishX - startX));
        // The old glide is cancelled so the new target replaces it rather than queueing.
        rider.animate().cancel();
        rider.animate().translationX(x).setDuration(130).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Drive the two cars along the road beside the leading riders: each follows its rider,
     * keeps a car's length plus a gap from the car ahead and stays inside the track. Each
     * car's target is remembered so it only shows motion when it really moves.
     */
    private void drive(boolean order) {
        if (track == null || track.getWidth() == 0 || cars[0] == null || carViewW == 0) return;
        final boolean running = running();
        // On the results step the cars follow the final ranking.
        final List<Integer> lineup = game.phase() == CamelGame.Phase.FINISH
                && !game.ranking().isEmpty() ? game.ranking() : game.order();
        // lineup.get below needs at least one entry.
        if (lineup.isEmpty()) return;
        float w = track.getWidth();
        float sign = host.arabic ? -1f : 1f;
        float carWidth = cars[0].carWidth();
        float drawArm = riderW * 0.35f + carWidth * 0.2f, gap = host.dp(18);
        float occupied = Float.NaN;
        for (int slot = 0; slot < cars.length; slot++) {
            Car car = cars[slot];
            // With a single rider, both cars follow that rider.
            int self = lineup.get(Math.min(slot, lineup.size() - 1));
            // The car's centre sits drawArm ahead of the rider cell's centre, in the direction of
            // the race.
            float follow = startX + (running ? (float) game.progress(self) : 0)
                    * (finishX - startX) + riderW / 2 + sign * drawArm;
            // Stay behind the car ahead.
            if (!Float.isNaN(occupied)) {
                // The second car must stay a car's length plus 18 dp behind the first. Example:
                // with the first car at 900, a 202 px car and a 36 px gap, the second is capped at
                // 662 in a left-to-right race.
                float clear = occupied - sign * (carWidth + gap);
                follow = sign < 0 ? Math.max(follow, clear) : Math.min(follow, clear);
            }
            // Keep the car inside the track.
            follow = sign < 0
                    ? Math.max(follow, carWidth * 0.6f)
                    : Math.min(follow, w - carWidth * 0.6f);
            occupied = follow;
            float carX = follow - carViewW / 2;
            // A car shows motion only on the animated path, only after it has a previous target,
            // and only when it moves more than half a pixel. The first placement and relayouts
            // stay still.
            boolean glide = order && !Float.isNaN(car.target)
                    && Math.abs(carX - car.target) > 0.5f;
            car.target = carX;
            car.animate().cancel();
            if (order) car.animate().translationX(carX).setDuration(130)
                    .setInterpolator(new LinearInterpolator()).start();
            else car.setTranslationX(carX);
            car.motion(glide);
            car.stride(glide ? tick % 2 : car.step);
            // The cars take turns cheering for their rider while the race runs.
            Party.Player who = host.party.of(self);
            // Every 22 frames the speaking car changes. The index passed to Cheers.line differs
            // per period, per car and per race, and an empty string clears the bubble.
            car.say(running && tick / 22 % cars.length == slot && who != null
                    ? Cheers.line(tick / 22 + slot * 4 + game.race() * 3, who.name, host.arabic)
                    : "");
        }
    }

    /** On GO the gate lifts out of the riders' way. */
    private void lift() {
        // This is a no-op once the gate is up, so render() calling it every time doesn't restart
        // the animation.
        if (gateUp || gate == null) return;
        gateUp = true;
        gate.animate().cancel();
        // The gate rises past the track's top edge by 4 dp, out of view, since the track clips its
        // children.
        gate.animate().translationY(-(gate.getTop() + gate.getHeight() + host.dp(4)))
                .setDuration(700).setInterpolator(EASE).start();
    }

    private void lower() {
        // Like lift(), this is a no-op when the gate is already down.
        if (!gateUp || gate == null) return;
        gateUp = false;
        gate.animate().cancel();
        gate.animate().translationY(0).setDuration(450).setInterpolator(EASE).start();
    }

    private static final PathInterpolator EASE = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    /** The winners' banner for the results step. */
    private void crown() {
        StringBuilder names = new StringBuilder();
        // Only first places are named, so tied winners are joined into one line.
        for (int rider : game.ranking()) if (game.place(rider) == 1) {
            if (names.length() > 0) names.append(host.arabic ? " و" : " & ");
            names.append(GamesActivity.name(host.party.of(rider)));
        }
        // A gold title with the winners' names beneath it.
        String title = Cheers.namous(host.arabic);
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        text.setSpan(new ForegroundColorSpan(0xFFFFC83D), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (names.length() > 0) {
            int from = text.length();
            text.append('\n').append(names);
            text.setSpan(new RelativeSizeSpan(0.66f), from, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        crown.setText(text);
    }

    @Override void render(boolean first) {
        CamelGame.Phase phase = game.phase();
        if (phase == CamelGame.Phase.OVER || track == null) return;
        boolean arabic = host.arabic;
        Ui.put(top.head, arabic ? "السباق " + game.race() + " من 3"
                : "Race " + game.race() + " of 3");
        host.fillChips(top.chips, true, 0);

        for (Rider rider : riders.values()) {
            rider.look = game.look(rider.id);
            // The ready tick shows only while riders are being chosen.
            rider.ready = phase == CamelGame.Phase.CHOOSE && game.ready(rider.id);
            // Uses the same encoding as Rider.place.
            rider.place = phase == CamelGame.Phase.FINISH ? game.place(rider.id) // final place
                    : game.crossed(rider.id) ? -1 : 0;                           // crossed the line
            Party.Player who = host.party.of(rider.id);
            rider.setAlpha(who == null || who.here ? 1f : 0.45f); // a player who left is dimmed
            rider.invalidate();
        }
        if (running()) lift(); else lower(); // the gate is up only while the race runs
        crown.setVisibility(phase == CamelGame.Phase.FINISH ? View.VISIBLE : View.GONE);

        String line;
        int cue;
        if (phase == CamelGame.Phase.CHOOSE) {
            Ui.put(big, "");
            line = arabic ? "كل لاعب يختار شخصيته من جواله ويضغط «جاهز»"
                    : "Each player chooses a rider on the phone and presses Ready";
            cue = -1;
        } else if (phase == CamelGame.Phase.COUNT) {
            // Clearing ran makes every rider count as moving on the first run frame of the new
            // race.
            counted = -1; ran.clear(); // a new race starts again from the line
            for (Rider rider : riders.values()) { rider.animate().cancel(); rider.setTranslationX(0); }
            drive(false);
            line = arabic ? "استعدّوا… اضغطوا بإصبع واحد أول ما ترتفع البوابة"
                    : "Get ready… press with one finger as soon as the gate lifts";
            cue = 0;
        } else if (phase == CamelGame.Phase.RUN) {
            Ui.put(big, "");
            StringBuilder cleared = new StringBuilder();
            for (int rider : game.riders()) if (game.crossed(rider)) {
                if (cleared.length() > 0) cleared.append(arabic ? "، " : ", ");
                cleared.append(GamesActivity.name(host.party.of(rider)));
            }
            line = cleared.length() == 0
                    ? (arabic ? "اركضوا! اضغطوا بإصبع واحد بأسرع ما تقدرون"
                        : "Run! Press with one finger as fast as you can")
                    : (arabic ? "وصل: " : "In: ") + cleared;
            cue = cleared.length() == 0 ? 3 : 1;
        } else {
            Ui.put(big, "");
            crown();
            StringBuilder gains = new StringBuilder();
            for (int rider : game.ranking()) if (game.gained(rider) > 0) {
                if (gains.length() > 0) gains.append("  ·  ");
                // The Unicode isolate marks keep "+N" reading left to right inside Arabic text.
                gains.append(GamesActivity.name(host.party.of(rider)))
                        .append(' ').append("\u2066+").append(game.gained(rider)).append("\u2069");
            }
            line = gains.toString();
            cue = 4;
            // On the results step, riders glide to their final position.
            for (Rider rider : riders.values()) slide(rider, game.progress(rider.id));
        }
        Ui.put(status, line);
        if (first) {
            host.run(bar, game.deadline());
            // The sound key includes, during the run, how many riders have crossed the line.
            int placed;
            if (phase == CamelGame.Phase.RUN) {
                int in = 0;
                for (int rider : game.riders()) if (game.crossed(rider)) in++;
                placed = in;
            } else placed = 0;
            host.sound(phase + ":" + game.race() + ":" + placed, cue);
        }
    }

    /**
     * Measure-and-truncate for text painted on the board, which has no layout pass to
     * ellipsize against.
     */
    private static String fit(Paint paint, String text, float maxWidth) {
        // Text is cut one character at a time until it fits with an ellipsis. At least one
        // character is kept, so a very narrow width can still overflow.
        if (paint.measureText(text) <= maxWidth) return text;
        while (text.length() > 1 && paint.measureText(text + "…") > maxWidth)
            text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    // ---- the painting ---------------------------------------------------------------------

    /**
     * The desert backdrop for the track: sky, dune, the road, the sand with its lane marks,
     * the start and finish lines, and the rails above and below the lanes.
     */
    final class Desert extends View {

        /**
         * These are height fractions. ground (0.22) is SKY plus ROAD, and laneTop() and Car use
         * the same shares, so they must change together.
         */
        static final float SKY = 0.11f, ROAD = 0.11f;

        /** Insets of the lane area, in dp, from the road band and from the bottom. */
        static final int RAIL_TOP = 14, RAIL_BOTTOM = 15;

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Desert(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
            float sky = h * SKY, ground = h * 0.22f;

            // Sky: a gradient band with the sun and the dune on the horizon.
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, 0, sky, 0xFF8CC8E8, 0xFFF6E3B8, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, sky, p); p.setShader(null);
            p.setColor(0xFFFFE08A); // the sun
            canvas.drawCircle(host.arabic ? w * 0.9f : w * 0.1f, sky * 0.42f, sky * 0.24f, p);
            p.setColor(0xFFE2B26E); // the dune on the horizon
            path.rewind(); path.moveTo(0, sky);
            path.quadTo(w * 0.18f, sky * 0.5f, w * 0.38f, sky * 0.9f);
            path.quadTo(w * 0.6f, sky * 0.4f, w * 0.82f, sky * 0.88f);
            path.quadTo(w * 0.93f, sky * 0.66f, w, sky * 0.8f);
            path.lineTo(w, sky); path.close(); canvas.drawPath(path, p);

            // The road: a sand edge, asphalt with centre dashes and a white kerb.
            p.setColor(0xFFD7B47A); canvas.drawRect(0, sky, w, sky + 3 * d, p);
            p.setColor(0xFF5D6167); canvas.drawRect(0, sky + 3 * d, w, ground, p);
            p.setColor(0x70FFFFFF);
            // The centre dashes sit midway between the top of the asphalt and the kerb: 22 dp
            // long, one every 44 dp.
            float rail = (3 * d + sky + ground) / 2;
            for (float x = 0; x < w; x += 44 * d) canvas.drawRect(x, rail - d, x + 22 * d, rail + d, p);
            p.setColor(0xD9FFFFFF);
            canvas.drawRect(0, ground - 2 * d, w, ground, p);

            // The sand where the riders run.
            p.setShader(new LinearGradient(0, ground, 0, h, 0xFFEDCB8F, 0xFFE0B271, Shader.TileMode.CLAMP));
            canvas.drawRect(0, ground, w, h, p); p.setShader(null);

            // Dashed lines between the lanes.
            int lanes = Math.max(3, game.riders().size());
            // Must equal laneH from place(), so the marks fall between the rider cells.
            float grow = (laneBottom(h) - laneTop(h)) / lanes;
            p.setColor(0x40FFFFFF);
            for (int i = 1; i < lanes; i++) {
                float y = laneTop(h) + i * grow;
                for (float x = 0; x < w; x += 22 * d) canvas.drawRect(x, y - d, x + 12 * d, y + d, p);
            }

            // The finish line: a checkered band just ahead of the riders.
            float finish = host.arabic ? finishX + riderW * 0.03f : finishX + riderW * 0.97f;
            float check = 8 * d;
            // The 8 dp checks come in two columns straddling the line, and the last row is cut at
            // the lanes' bottom.
            for (int i = 0; i * check + laneTop(h) < laneBottom(h); i++)
                for (int j = 0; j < 2; j++) {
                    p.setColor((i + j) % 2 == 0 ? 0xFF1E1E1E : 0xFFFFFFFF);
                    canvas.drawRect(finish + (j - 1) * check, laneTop(h) + i * check,
                            finish + j * check, Math.min(laneBottom(h), (i + 1) * check + laneTop(h)), p);
                }

            // The starting line at the cells' front edge.
            float begin = host.arabic ? startX + riderW * 0.03f : startX + riderW * 0.97f;
            p.setColor(0xCCFFFFFF); canvas.drawRect(begin - 2 * d, laneTop(h), begin + 2 * d, laneBottom(h), p);

            // Rails above and below the riders' lanes.
            rail(canvas, ground + d, laneTop(h) - d, w, d);
            rail(canvas, laneBottom(h) + 2 * d, h - d, w, d);
        }

        /** One rail fence with its posts and two bars, between two y bounds. */
        private void rail(Canvas canvas, float top, float bottom, float w, float d) {
            float band = bottom - top;
            p.setColor(0xFF8B949C);
            for (float x = 8 * d; x < w; x += 46 * d) canvas.drawRect(x, top, x + 3.5f * d, bottom, p);
            for (int j = 0; j < 2; j++) {
                float y = top + (j == 0 ? 0.12f : 0.58f) * band;
                p.setColor(0xFFF1F4F6);
                canvas.drawRect(0, y, w, y + 3 * d, p);        // the bar
                p.setColor(0x809AA3AD);
                canvas.drawRect(0, y + 3 * d, w, y + 4.2f * d, p); // its shadow
            }
        }
    }

    /**
     * The starting gate at the cells' front line: a hatched panel spanning all lanes, with
     * a bar at each lane's top edge, red and white posts, and a top and bottom beam.
     */
    final class Gate extends View {

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Gate(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
            // The posts are 20% of the gate's width but never under 3 dp. With the 22 dp gate from
            // place(), that is 4.4 dp.
            float inset = Math.max(3 * d, w * 0.2f);    // width of the posts
            float top = host.dp(14);                    // the gate reaches above the lanes
            // The hatched panel between the posts.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f * d); p.setColor(0xFFD5DCE2);
            canvas.save();
            canvas.clipRect(inset, inset, w - inset, h - inset);
            // The step equals the width, so both line sets run at 45 degrees. Starting one width
            // above the top lets the diagonals reach the corners.
            float grid = w, step = 8 * d;
            for (float o = -grid; o < h + grid; o += step) {
                canvas.drawLine(0, o, w, o + grid, p);
                canvas.drawLine(0, o + grid, w, o, p);
            }
            canvas.restore();
            // Bars at each lane's top edge.
            p.setStyle(Paint.Style.FILL); int lanes = Math.max(3, game.riders().size());
            // Lane height, taken after the 14 dp that place() adds above the lanes.
            float laneTop = (h - top) / lanes;
            p.setColor(0xFF8E979F);
            for (int i = 0; i < lanes; i++) {
                float y = i * laneTop + top;
                canvas.drawRect(inset, y - d, w - inset, y + d, p);
            }
            // Red and white posts.
            float cell = 12 * d;
            for (int i = 0; i * cell < h; i++) {
                p.setColor(i % 2 == 0 ? 0xFFD8342A : 0xFFF4F4F2);
                float y = i * cell;
                canvas.drawRect(0, y, inset, Math.min(h, y + cell), p);
                canvas.drawRect(w - inset, y, w, Math.min(h, y + cell), p);
            }
            p.setColor(0xFF4F575F);
            canvas.drawRect(0, 0, w, inset * 0.8f, p); canvas.drawRect(0, h - 0.8f * inset, w, h, p);
        }
    }

    /**
     * One rider cell: the rider painted in the player's colour, the name ribbon above, and
     * a place badge once decided. Cells slide along the track.
     */
    final class Rider extends View {

        final int id;
        int step, look, place; // place: final place > 0, -1 once crossed, 0 not yet
        boolean ready;

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF box = new RectF();

        Rider(Context context, int id) {
            super(context);
            this.id = id;
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void stride(int which) { if (which != step) { step = which; invalidate(); } }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float d = getResources().getDisplayMetrics().density;
            Party.Player who = host.party.of(id);
            int colour = who == null ? 0xFF888888 : who.colour;
            // The name ribbon is at least 16 dp tall, or 20% of the cell if that is more.
            float banner = Math.max(16 * d, h * 0.2f);
            // The rider is painted below the name ribbon.
            float ride = h - banner;

            canvas.save();
            // Mirrored only for left-to-right races, about the cell's centre.
            if (!host.arabic) canvas.scale(-1, 1, w / 2, 0); // the rider faces the way it races
            Riders.ride(canvas, p, path, box, w * 0.04f, banner, w * 0.92f, ride, step, look, colour);
            canvas.restore();

            // The name ribbon across the top, with a tick once the player is ready.
            String text = who == null ? "" : who.name + (ready ? "  ✓" : "");
            label.setTextSize(Math.min(15 * d, banner * 0.62f));
            // The ribbon fits the text plus 16 dp, but never exceeds 98% of the cell.
            float tag = Math.min(w * 0.98f, label.measureText(text) + 16 * d);
            p.setStyle(Paint.Style.FILL); p.setColor(colour);
            box.set(w / 2 - tag / 2, 1, w / 2 + tag / 2, banner - 2);
            canvas.drawRoundRect(box, banner / 2, banner / 2, p);
            label.setColor(0xFFFFFFFF);
            canvas.drawText(fit(label, text, tag - 12 * d), w / 2, banner * 0.7f, label);

            if (place != 0) { // the badge: the place once ranked, a tick once crossed
                float r = banner * 0.62f;
                // The badge sits on the ribbon's trailing side and is clamped so the whole circle
                // stays inside the cell.
                float sx = Math.max(r, Math.min(w - r, host.arabic ? box.left - r * 0.6f : box.right + r * 0.6f));
                // Places 1 to 3 and the crossed tick each get their own colour, and any other
                // place is grey. Place 2 gets dark lettering.
                p.setColor(place == 1 ? 0xFFFFC83D : place == 2 ? 0xFFD7DCE2 : place == 3 ? 0xFFD08A4E
                        : place < 0 ? 0xFF2FB36D : 0xFF6B6B6B);
                canvas.drawCircle(sx, banner / 2, r, p);
                label.setColor(place == 2 ? 0xFF333333 : 0xFFFFFFFF);
                canvas.drawText(place < 0 ? "✓" : String.valueOf(place), sx, banner / 2 + r * 0.38f, label);
            }
        }
    }

    /**
     * One car driving along the road: body, cabin, windows, driver, bumpers, lights and two
     * spoked wheels, with dust behind it while it moves and a speech bubble for cheers.
     */
    final class Car extends View {

        final int index;

        int step;
        float target = Float.NaN;
        /** What this car is calling out right now, or empty. */
        String says = "";
        /** Body colours, one per car. */
        private final int[] bodies = { 0xFFF5F5F2, 0xFFCDD2D7 };

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF box = new RectF();

        boolean moving;

        Car(Context context, int index) {
            super(context);
            this.index = index;
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /** Body height: 80% of the road band of the track. */
        float carHeight() { View up = (View) getParent(); return up == null ? 0 : up.getHeight() * 0.11f * 0.8f; }
        float carWidth() { return carHeight() * 2.3f; }

        void stride(int frame) { if (frame != step) { step = frame; invalidate(); } }

        void motion(boolean driving) { if (driving != moving) { moving = driving; invalidate(); } }

        void say(String text) { if (!text.equals(says)) { says = text; invalidate(); } }

        @Override protected void onDraw(Canvas canvas) {
            View up = (View) getParent();
            if (up == null) return;                     // not attached yet
            float w = getWidth(), h = up.getHeight(), d = getResources().getDisplayMetrics().density;
            // Geometry comes from the track (parent), with the wheels on the road line.
            float cb = carHeight(), cw = carWidth(), cx = w / 2f;
            // The wheels' road line is at 92% down the road band, measured from the track's top.
            float roadY = 0.11f * h + 0.11f * h * 0.92f;
            float l = cx - cw / 2f, t = roadY - cb;

            canvas.save();
            // The body is drawn front-left, with the headlight at the left end and the tail light
            // at the right. Mirroring turns it for left-to-right races, and the dust starts at the
            // rear.
            if (!host.arabic) canvas.scale(-1, 1, cx, 0); // face the way it drives
            if (moving) dust(canvas, l + cw, roadY, cb);
            body(canvas, l, t, cw, cb);
            canvas.restore();

            // Speech bubble above the car, kept inside the track.
            if (!says.isEmpty()) bubble(canvas, cx, t - 2 * d, w, d);
        }

        /** Dust kicked up behind the car while it moves, bobbing with the stride. */
        private void dust(Canvas canvas, float rear, float ground, float size) {
            float lift = step == 0 ? 0 : size * 0.12f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x60E8D3A6); canvas.drawCircle(rear + size * 0.10f + lift, ground - size * 0.12f, size * 0.16f, p);
            p.setColor(0x45E8D3A6); canvas.drawCircle(rear + size * 0.38f + lift, ground - size * 0.20f, size * 0.22f, p);
            p.setColor(0x2CE8D3A6); canvas.drawCircle(rear + size * 0.72f + lift, ground - size * 0.28f, size * 0.27f, p);
        }

        /** The car body with its wheels, in the given box. */
        private void body(Canvas canvas, float left, float top, float width, float height) {
            p.setStyle(Paint.Style.FILL);
            // Wheel centres sit one wheel radius above the box bottom, so the tyres rest on its
            // lower edge.
            float wheel = height * 0.19f, roadY = top + height - wheel;
            // Shadow on the road.
            p.setColor(0x38000000);
            box.set(left + width * 0.02f, top + height - wheel * 0.35f,
                    left + width * 0.98f, top + height + wheel * 0.25f);
            canvas.drawOval(box, p);
            // Lower body.
            p.setColor(bodies[index % bodies.length]);
            box.set(left, top + height * 0.4f, left + width, top + height * 0.80f);
            canvas.drawRoundRect(box, height * 0.1f, height * 0.1f, p);
            // Cabin.
            path.rewind();
            path.moveTo(left + width * 0.20f, top + height * 0.42f);
            path.lineTo(left + width * 0.32f, top + height * 0.06f);
            path.lineTo(left + width * 0.94f, top + height * 0.06f);
            path.lineTo(left + width * 0.97f, top + height * 0.42f);
            path.close(); canvas.drawPath(path, p);
            // Windows.
            p.setColor(0xFF6E97B8);
            path.rewind();
            path.moveTo(left + width * 0.255f, top + height * 0.40f);
            path.lineTo(left + width * 0.345f, top + height * 0.13f);
            path.lineTo(left + width * 0.56f, top + height * 0.13f);
            path.lineTo(left + width * 0.56f, top + height * 0.4f);
            path.close(); canvas.drawPath(path, p);
            box.set(left + width * 0.60f, top + height * 0.13f, left + width * 0.91f, top + height * 0.40f);
            canvas.drawRect(box, p);
            // Driver.
            p.setColor(0xFFF4F4F2);
            canvas.drawCircle(left + width * 0.46f, top + height * 0.27f, height * 0.09f, p);
            p.setColor(0xFFC68B59);
            canvas.drawCircle(left + width * 0.44f, top + height * 0.29f, height * 0.055f, p);
            // Bumpers.
            p.setColor(0xFF3A3F45);
            box.set(left - width * 0.01f, top + height * 0.66f, left + width * 0.10f, top + height * 0.80f);
            canvas.drawRoundRect(box, height * 0.04f, height * 0.04f, p);
            box.set(left + width * 0.92f, top + height * 0.66f, left + width * 1.01f, top + height * 0.80f);
            canvas.drawRoundRect(box, height * 0.04f, height * 0.04f, p);
            p.setColor(0xFFFFF4C2); // headlight
            canvas.drawCircle(left + width * 0.035f, top + height * 0.52f, height * 0.05f, p);
            // Tail light.
            p.setColor(0xFFD9342B);
            canvas.drawRect(left + width * 0.965f, top + height * 0.46f,
                    left + width * 0.99f, top + height * 0.58f, p);
            // Door line.
            p.setColor(0x30000000);
            canvas.drawRect(left + width * 0.575f, top + height * 0.42f,
                    left + width * 0.582f, top + height * 0.74f, p);
            // Wheels with two spokes that turn with the stride.
            float[] strides = { 0.21f, 0.79f };
            for (float where : strides) {
                float cx = left + where * width;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x50000000);
                canvas.drawCircle(cx, roadY, wheel * 1.14f, p);
                p.setColor(0xFF22252A);
                canvas.drawCircle(cx, roadY, wheel, p);
                p.setColor(0xFFB9C0C7);
                canvas.drawCircle(cx, roadY, wheel * 0.52f, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(wheel * 0.14f);
                p.setColor(0xFF6B737B);
                // The spoke pose alternates between 0 and 45 degrees. With two spokes at right
                // angles, that reads as turning.
                double pose = step == 0 ? 0 : Math.PI / 4;
                for (int j = 0; j < 2; j++) {
                    double ang = pose + j * Math.PI / 2;
                    float dx = wheel * (float) Math.cos(ang) * 0.48f, dy = wheel * (float) Math.sin(ang) * 0.48f;
                    canvas.drawLine(cx - dx, roadY - dy, cx + dx, roadY + dy, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        private void bubble(Canvas canvas, float cx, float byparam, float w, float d) {
            // The bubble is at most 30 dp tall and shrinks with the room above the car.
            float pad = 6 * d, h = Math.min(30 * d, byparam - pad - 2 * d);
            if (h < 14 * d) return;                     // no room for a readable bubble
            label.setTextSize(0.5f * h);
            View up = (View) getParent();
            // Keep the bubble inside the track, whatever this view's current translation.
            float under = Float.isNaN(target) ? 0 : target;
            float reach = up != null ? up.getWidth() : w;
            float left = Math.max(2 * d, -under + 2 * d), right = Math.min(w - 2 * d, reach - under - 2 * d);
            // The bubble is as wide as the text plus 0.9 of its height, but never wider than the
            // room allowed.
            float ill = Math.min(right - left, label.measureText(says) + 0.9f * h);
            float bx = Math.max(left, Math.min(right - ill, cx - ill / 2));
            box.set(bx, byparam - pad - h, bx + ill, byparam - pad);
            p.setStyle(Paint.Style.FILL); p.setColor(0xF7FFFFFF);
            canvas.drawRoundRect(box, h / 2, h / 2, p);
            path.rewind();                              // the little tail towards the car
            path.moveTo(cx - 6 * d, box.bottom - 1);
            path.lineTo(cx + 6 * d, box.bottom - 1);
            path.lineTo(cx, byparam);
            path.close(); canvas.drawPath(path, p);
            label.setColor(0xFF1F2328);
            canvas.drawText(fit(label, says, ill - 0.6f * h), box.centerX(), box.centerY() + h * 0.18f, label);
        }
    }
}
