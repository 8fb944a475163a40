/*
 * Draws an animated banquet scene onto a Canvas on each call to draw: drifting glow blobs and
 * sparks, a sagging wire of flickering bulbs, a gold tray, a teapot, two cups and rising steam.
 * Geometry, gradients and random positions are built once by build and cached in fields, and they
 * are rebuilt only when the size or direction changes or the glow bitmap is missing. build must
 * set k, potX and baseY before buildPot, because px and py read them. One Paint is reconfigured
 * step by step, so each drawing step relies on the style, shader and cap left by the step before
 * it.
 */
package com.lanlanex.tv.theme.scenes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

import java.util.Random;

/**
 * Hospitality banquet: a string of warm bulbs sagging in swags across the top
 * of the wall, and below, a fluted teapot on a tray beside two teacups,
 * their steam curling into the air. Hand-drawn vector art through reused Paths.
 */
public final class GuestsScene implements Scene {

    private static final int WARM = 0xFFFFE2B0;
    private static final int GOLD = 0xFFD8A24A;
    private static final int GOLD_LIGHT = 0xFFF5D88E;
    private static final int GOLD_DARK = 0xFF8E5E1C;
    private static final int BULB = 0xFFFFCB78;
    private static final int PORCELAIN = 0xFFF8F2E8;

    /**
     * SWAGS times PER_SWAG gives 28 bulbs, which sets the size of the bulb arrays.
     */
    private static final int SWAGS = 4;
    private static final int PER_SWAG = 7;
    private static final int LIGHTS = 8;
    private static final int SPARKS = 20;

    private final Context ctx;
    /**
     * Shared by every step in draw and drawSteam. Style, color, alpha, shader and cap carry over
     * between steps, so the order of the setters matters.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path wire = new Path();
    private final Path pot = new Path();
    private final Path spout = new Path();
    private final Path handle = new Path();
    private final Path cups = new Path();
    private final Path rims = new Path();
    private final Path steam = new Path();
    /**
     * Scratch rectangle reused for glow blits and the highlight oval, so draw allocates nothing
     * per frame.
     */
    private final RectF dst = new RectF();
    private final RectF tray = new RectF();

    /**
     * Parallel arrays indexed by bulb number; bulbP holds a random phase in [0,1) that
     * desynchronizes the flicker.
     */
    private final float[] bulbX = new float[SWAGS * PER_SWAG];
    private final float[] bulbY = new float[SWAGS * PER_SWAG];
    private final float[] bulbP = new float[SWAGS * PER_SWAG];
    private final float[] lightX = new float[LIGHTS];
    private final float[] lightY = new float[LIGHTS];
    private final float[] lightR = new float[LIGHTS];
    private final float[] lightP = new float[LIGHTS];
    private final float[] sparkX = new float[SPARKS];
    private final float[] sparkY = new float[SPARKS];
    private final float[] sparkP = new float[SPARKS];

    /**
     * A 96 by 96 ALPHA_8 radial falloff. Because it holds only alpha, drawBitmap tints it with the
     * paint color, so one bitmap serves warm, accent and bulb glows.
     */
    private Bitmap glow;
    private Shader potShade;
    private Shader steamShade;

    /**
     * Cache keys for build. They start at zero, which is why the null check on glow also forces
     * the first build.
     */
    private int builtW, builtH;
    private boolean builtRtl;
    /**
     * k is the scene's drawing unit (0.86 dp), and all teapot and cup coordinates are multiples of
     * it.
     */
    private float k, potX, baseY, cup1X, cup2X;

    public GuestsScene(Context ctx) { this.ctx = ctx; }

    @Override
    public void draw(Canvas c, int w, int h, float time, boolean t, boolean rtl, Theme th) {
        if (w != builtW || h != builtH || rtl != builtRtl || glow == null) build(w, h, rtl);
        // When animation is off, time is pinned at 6 so every frame draws the same still image.
        if (!t) time = 6f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);

        // warm background glow
        for (int i = 0; i < LIGHTS; i++) {
            // Each blob wanders on an ellipse up to 40 dp sideways and 26 dp vertically, with
            // speed and start set by its phase.
            float cx = lightX[i] + dp(40) * (float) Math.sin(time * 0.05f * (1 + lightP[i])
                    + lightP[i] * 9f);
            float cy = lightY[i] + dp(26) * (float) Math.cos(time * 0.04f * (1 + lightP[i])
                    + lightP[i] * 5f);
            paint.setColor(i % 2 == 0 ? WARM : th.accent);
            // setAlpha must come after setColor, which replaces alpha. This gives 20 ± 16, so
            // alpha stays between 4 and 36.
            paint.setAlpha((int) (20 + 16 * Math.sin(time * 0.25f + lightP[i] * 12f)));
            dst.set(cx - lightR[i], cy - lightR[i], cx + lightR[i], cy + lightR[i]);
            c.drawBitmap(glow, null, dst, paint);
        }

        // fine sparks
        for (int i = 0; i < SPARKS; i++) {
            float tw = 0.5f + 0.5f * (float) Math.sin(time * (0.7f + sparkP[i])
                    + sparkP[i] * 30f);
            // tw runs from 0 to 1, so spark alpha runs from 18 to 108.
            paint.setColor(Ui.withAlpha(WARM, (int) (18 + tw * 90)));
            c.drawCircle(sparkX[i], sparkY[i], dp(0.8f + sparkP[i]), paint);
        }
        paint.setAlpha(255);

        // string: a drooping cord, one swag at a time
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(Ui.withAlpha(0xFF6B4A33, 170));
        c.drawPath(wire, paint);

        // bulbs with flicker
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < bulbX.length; i++) {
            // Animated flicker ranges from 0.24 to 1.0. When animation is off, every bulb holds
            // 0.9.
            float flick = t ? 0.62f + 0.38f * (float) Math.sin(time * (0.9f + bulbP[i] * 0.8f)
                    + bulbP[i] * 40f) : 0.9f;
            float btw = dp(10);
            paint.setColor(BULB);
            // The halo fades with flicker; for example, flick 0.5 gives alpha 60.
            paint.setAlpha((int) (120 * flick));
            dst.set(bulbX[i] - btw, bulbY[i] - btw, bulbX[i] + btw, bulbY[i] + btw);
            c.drawBitmap(glow, null, dst, paint);
            paint.setAlpha(255);
            paint.setColor(Ui.mix(0xFF9C6B2E, BULB, flick));
            c.drawCircle(bulbX[i], bulbY[i], dp(2.3f), paint);
            // a tiny metal cap
            paint.setColor(Ui.withAlpha(0xFF3A2A1E, 220));
            // The cap spans 2.2 to 4.2 dp above the bulb center, so it sits just above the 2.3 dp
            // core.
            c.drawRect(bulbX[i] - dp(1.2f), bulbY[i] - dp(4.2f),
                    bulbX[i] + dp(1.2f), bulbY[i] - dp(2.2f), paint);
        }

        // serving tray with a faint aura
        paint.setColor(Ui.withAlpha(GOLD, 70));
        c.drawOval(tray, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * k);
        paint.setColor(Ui.withAlpha(GOLD_LIGHT, 150));
        c.drawOval(tray, paint);

        // steam from the cups, animated
        drawSteam(c, cup1X, baseY - 13 * k, time, 0f);
        drawSteam(c, cup2X, baseY - 13 * k, time, 1.7f);

        // teapot: spout + body + lid + handle
        paint.setColor(GOLD);
        c.drawPath(spout, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.5f * k);
        // Rounds the handle's open ends. The cap is reset to BUTT at the end so the wire starts
        // the next frame with butt caps.
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawPath(handle, paint);
        paint.setShader(potShade);
        paint.setStyle(Paint.Style.FILL);
        c.drawPath(pot, paint);
        paint.setShader(null);
        // engraved bands
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * k);
        paint.setColor(Ui.withAlpha(GOLD_DARK, 200));
        // Band half-widths follow the POT profile: at −40 the outline is 13 units out and the band
        // reaches 12.6; at −5 the outline is about 21 and the band 20.5; at −61 the outline is 8.5
        // and the band 8.4.
        c.drawLine(potX - 12.6f * k, baseY - 40 * k, potX + 12.6f * k, baseY - 40 * k, paint);
        c.drawLine(potX - 20.5f * k, baseY - 5 * k, potX + 20.5f * k, baseY - 5 * k, paint);
        c.drawLine(potX - 8.4f * k, baseY - 61 * k, potX + 8.4f * k, baseY - 61 * k, paint);
        // lid knob
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GOLD_LIGHT);
        // The knob sits 3 units above the outline's top point at −90.
        c.drawCircle(potX, baseY - 93 * k, 3.6f * k, paint);
        // glossy highlight
        paint.setColor(Ui.withAlpha(0xFFFFFFFF, 70));
        dst.set(potX - 19 * k, baseY - 30 * k, potX - 13 * k, baseY - 13 * k);
        c.drawOval(dst, paint);

        // porcelain cups
        paint.setColor(PORCELAIN);
        // The style is still FILL from the knob step, so cups and rims are filled.
        c.drawPath(cups, paint);
        paint.setColor(GOLD);
        c.drawPath(rims, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /** Curling steam wisps rising from a cup rim. */
    private void drawSteam(Canvas c, float x, float yTop, float time, float phase) {
        paint.setShader(steamShade);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * k);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Each cup gets two wisps, 2.2k left and 2.6k right of center. Each wisp is a 10-segment
        // polyline rising 30k.
        for (int wisp = 0; wisp < 2; wisp++) {
            steam.rewind();
            float sx = x + (wisp == 0 ? -2.2f : 2.6f) * k;
            float h = 30f * k;
            steam.moveTo(sx, yTop);
            int segs = 10;
            for (int s = 1; s <= segs; s++) {
                float f = s / (float) segs;
                // The wobble grows linearly with height. For example, halfway up (f = 0.5) the
                // amplitude is 1.7k, and the phase argument offsets the second cup.
                float wob = 3.4f * k * f
                        * (float) Math.sin(time * 1.3f + phase + wisp * 1.9f + f * 5.5f);
                steam.lineTo(sx + wob, yTop - f * h);
            }
            c.drawPath(steam, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fixed seed 23 yields the same layout for a given size. Random values are drawn in order:
     * bulb phases first, then lights, then sparks, so changing one count shifts the values the
     * later items receive.
     */
    private void build(int w, int h, boolean rtl) {
        builtW = w; builtH = h; builtRtl = rtl;
        Random r = new Random(23);

        // Frees the old bitmap's pixels before a new one replaces it.
        if (glow != null) glow.recycle();
        final int GS = 96;
        glow = Bitmap.createBitmap(GS, GS, Bitmap.Config.ALPHA_8);
        Canvas gc = new Canvas(glow);
        Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        gp.setShader(new RadialGradient(GS / 2f, GS / 2f, GS / 2f,
                new int[]{0xFFFFFFFF, 0x88FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        gc.drawCircle(GS / 2f, GS / 2f, GS / 2f, gp);

        // quadratic swags across the top
        float topY = dp(4);
        float dip = dp(30);
        // Four spans cover w plus 40 dp, starting 20 dp off-screen, so the swags overrun both
        // edges. For example, w = 1920 at density 2 gives spans of 500 px.
        float spanW = (w + dp(40)) / (float) SWAGS;
        float startX = -dp(20);
        wire.rewind();
        wire.moveTo(startX, topY);
        int bi = 0;
        for (int s = 0; s < SWAGS; s++) {
            float x0 = startX + s * spanW;
            float x1 = x0 + spanW;
            // A control point at 2·dip below the anchors puts the curve's midpoint (0.25·start +
            // 0.5·control + 0.25·end) exactly dip below topY.
            wire.quadTo((x0 + x1) / 2f, topY + 2 * dip, x1, topY);
            for (int i = 0; i < PER_SWAG; i++) {
                // Samples at segment centers (1/14, 3/14 … 13/14), so no bulb lands on a joint
                // between swags.
                float f = (i + 0.5f) / PER_SWAG;
                // sample the same quadratic
                float bx = (1 - f) * (1 - f) * x0 + 2 * (1 - f) * f * ((x0 + x1) / 2f)
                        + f * f * x1;
                float by = (1 - f) * (1 - f) * topY + 2 * (1 - f) * f
                        * (topY + 2 * dip) + f * f * topY;
                bulbX[bi] = bx;
                // Bulbs hang 5 dp below the cord.
                bulbY[bi] = by + dp(5);
                bulbP[bi] = r.nextFloat();
                bi++;
            }
        }

        // teapot arrangement
        float mx = w / 2f + (rtl ? -1 : 1) * (w * 0.01f);
        k = dp(0.86f);
        baseY = dp(132);
        potX = mx - 22 * k;
        cup1X = mx + 36 * k;
        cup2X = mx + 56 * k;
        tray.set(mx - 66 * k, baseY - 4 * k, mx + 72 * k, baseY + 8 * k);

        potShade = new LinearGradient(potX - 30 * k, 0, potX + 30 * k, 0,
                new int[]{GOLD_DARK, GOLD_LIGHT, GOLD, GOLD_DARK},
                new float[]{0f, 0.36f, 0.64f, 1f}, Shader.TileMode.CLAMP);
        // Vertical fade from alpha 120 at 16k above the base to 0 at 50k. Wisps end at 43k, so
        // their tops reach about alpha 25.
        steamShade = new LinearGradient(0, baseY - 16 * k, 0, baseY - 50 * k,
                new int[]{Ui.withAlpha(WARM, 120), Ui.withAlpha(WARM, 0)}, null,
                Shader.TileMode.CLAMP);

        // Must follow the assignments to k, potX and baseY above, which px and py read.
        buildPot();

        // spout (pours toward the right)
        spout.rewind();
        spout.moveTo(potX + 17 * k, baseY - 21 * k);
        spout.cubicTo(potX + 33 * k, baseY - 24 * k, potX + 43 * k, baseY - 50 * k,
                potX + 51 * k, baseY - 77 * k);
        spout.lineTo(potX + 57 * k, baseY - 85 * k);
        spout.cubicTo(potX + 42 * k, baseY - 64 * k, potX + 34 * k, baseY - 39 * k,
                potX + 14 * k, baseY - 31 * k);
        // The outer curve runs up and out, and the inner curve runs back, so the spout closes into
        // one filled sliver.
        spout.close();
        // handle on the left
        handle.rewind();
        // An open curve that is only ever stroked, never filled.
        handle.moveTo(potX - 15 * k, baseY - 56 * k);
        handle.cubicTo(potX - 37 * k, baseY - 61 * k, potX - 41 * k, baseY - 17 * k,
                potX - 21 * k, baseY - 10 * k);

        // cups
        cups.rewind();
        rims.rewind();
        // Each cup spans 16k at the rim and curves down to a single point at baseY.
        for (float cx : new float[]{cup1X, cup2X}) {
            cups.moveTo(cx - 8 * k, baseY - 13 * k);
            cups.lineTo(cx + 8 * k, baseY - 13 * k);
            cups.cubicTo(cx + 7.5f * k, baseY - 4 * k, cx + 5 * k, baseY,
                    cx, baseY);
            cups.cubicTo(cx - 5 * k, baseY, cx - 7.5f * k, baseY - 4 * k,
                    cx - 8 * k, baseY - 13 * k);
            cups.close();
            // The rim strip is 1.6k tall and the band below it is 1k tall. Both are filled with
            // the rims path in gold.
            rims.addRect(cx - 8 * k, baseY - 13 * k, cx + 8 * k, baseY - 11.4f * k,
                    Path.Direction.CW);
            // thin decorative band around the cup
            rims.addRect(cx - 7 * k, baseY - 7.5f * k, cx + 7 * k, baseY - 6.5f * k,
                    Path.Direction.CW);
        }

        // Glow blobs can land anywhere in the view, with radii from 50 to 130 dp.
        for (int i = 0; i < LIGHTS; i++) {
            lightX[i] = r.nextFloat() * w;
            lightY[i] = r.nextFloat() * h;
            lightR[i] = dp(50 + r.nextFloat() * 80);
            lightP[i] = r.nextFloat();
        }
        for (int i = 0; i < SPARKS; i++) {
            sparkX[i] = r.nextFloat() * w;
            // Spark y values start 40 dp below the top edge.
            sparkY[i] = dp(40) + r.nextFloat() * (h - dp(40));
            sparkP[i] = r.nextFloat();
        }
    }

    // teapot outline: right profile then mirrored
    private static final float[][] POT = {
            {24, 0},
            {21, -5},
            {31, -13, 28, -31, 13, -40},
            {19, -45, 19.5f, -52, 15, -56},
            {8.5f, -59.5f},
            {8.5f, -64},
            {12.5f, -66},
            {12.5f, -68.5f},
            {7, -70.5f},
            {7, -79, 3.5f, -85, 2.6f, -87.5f},
            {2.6f, -90}
    };

    /**
     * Each POT entry is either a point for lineTo (2 values) or control1, control2 and end for
     * cubicTo (6 values), in k units relative to potX and baseY. The method walks the right
     * profile upward, crosses the top, then retraces each segment with x negated to draw the left
     * side.
     */
    private void buildPot() {
        pot.rewind();
        float[] p = POT[0];
        pot.moveTo(px(p[0]), py(p[1]));
        for (int i = 1; i < POT.length; i++) {
            float[] s = POT[i];
            if (s.length == 2) pot.lineTo(px(s[0]), py(s[1]));
            else pot.cubicTo(px(s[0]), py(s[1]), px(s[2]), py(s[3]), px(s[4]), py(s[5]));
        }
        float[] last = POT[POT.length - 1];
        // Bridges the top, from (2.6, −90) to (−2.6, −90).
        pot.lineTo(px(-last[0]), py(last[1]));
        for (int i = POT.length - 1; i >= 1; i--) {
            float[] s = POT[i];
            float[] t = POT[i - 1];
            // A reversed segment ends where the previous entry ended, which is always that entry's
            // last two values.
            float ex = t[t.length - 2], ey = t[t.length - 1];
            if (s.length == 2) pot.lineTo(px(-ex), py(ey));
            else pot.cubicTo(px(-s[2]), py(s[3]), px(-s[0]), py(s[1]), px(-ex), py(ey));
        }
        pot.close();
    }

    /**
     * Converts POT units to pixels; for example, x = 24 maps to potX + 24k.
     */
    private float px(float x) { return potX + k * x; }
    private float py(float y) { return baseY + k * y; }

    /**
     * Converts dp to pixels; for example, at density 2, dp(30) returns 60.
     */
    private float dp(float v) { return v * ctx.getResources().getDisplayMetrics().density; }
}
