/*
 * Paints an animated night-sky illustration with dots, drifting confetti, a moon, two planets, an
 * orbiting rocket and accent stars. `draw` first calls `build` whenever the size or direction
 * changes. `build` stores pixel positions, the moon and clip paths, the glow shader, and
 * unit-sized shapes that are scaled onto the canvas at draw time. Each frame then paints in a
 * fixed back-to-front order. The rocket is drawn before or after the planet depending on its orbit
 * side, and the ring is drawn in two halves around the planet body. All steps share one `Paint`,
 * and each step sets its own colour and style.
 */
package com.lanlanex.tv.theme.scenes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

import java.util.Random;

/**
 * The Kids scene: a night sky with twinkling dots, star/plus confetti drifting
 * upwards, a crescent moon, a small striped planet, a ringed planet with a
 * rocket orbiting it (passing behind the planet on the far side), and
 * twinkling accent stars. The layout is RTL-aware and rebuilt on resize or
 * direction change.
 */
public final class KidsScene implements Scene {

    private static final int LILAC = 0xFFB9A6F5;
    private static final int TEAL = 0xFF5CE1E6;
    private static final int CORAL = 0xFFFF8FA3;
    private static final int WHITE = 0xFFFDFBFF;

    private final Context ctx;
    /**
     * Shared by every drawing step, so `draw` clears the shader and restores fill style before it
     * starts.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Night-sky field. */
    private final float[] dotX = new float[46], dotY = new float[46],
            dotR = new float[46], dotP = new float[46];
    private final float[] starX = new float[9], starY = new float[9],
            starS = new float[9], starP = new float[9];

    /** Confetti (circles, stars and pluses) that drifts up into the sky. */
    private final float[] floatX = new float[16], floatP = new float[16], floatS = new float[16];
    private final int[] floatKind = new int[16]; // 0 accent·1 teal·2 coral·3 lilac

    /**
     * `star`, `plus` and the rocket parts are built around the origin at roughly unit size and get
     * their pixel size from `Canvas.scale`; `planetClip` and `moon` are built in pixel
     * coordinates.
     */
    private final Path star = new Path();
    private final Path plus = new Path();
    private final Path rocketBody = new Path();
    private final Path rocketNose = new Path();
    private final Path rocketFins = new Path();
    private final Path flame = new Path();
    private final Path planetClip = new Path();
    private final Path moon = new Path();

    private final RectF ring = new RectF();
    private Shader planetGlow;
    /**
     * Big planet centre and radius in px, set by `build`; the ring, glow, clip and orbit all
     * derive from them.
     */
    private float px, py, pr;
    private float smallX, smallY, smallR;
    private float moonX, moonY, moonR;

    /**
     * Size and direction of the last layout; `draw` compares against these to decide whether
     * `build` must run.
     */
    private int builtW, builtH;
    private boolean builtRtl;

    public KidsScene(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void draw(Canvas c, int w, int h, float t, boolean animate, boolean rtl, Theme theme) {
        if (w != builtW || h != builtH || rtl != builtRtl) {
            build(w, h, rtl, theme);
        }

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        // Sky dots
        for (int i = 0; i < dotX.length; i++) {
            // `twinkle` runs from 0 to 1, so alpha ranges from 26 to 126; with animation off it is
            // 0.8, giving alpha 106.
            float twinkle = animate ? 0.5f + 0.5f * (float) Math.sin(t * (0.6f + dotP[i]) + dotP[i] * 30f) : 0.8f;
            paint.setColor(Ui.withAlpha(WHITE, (int) (26 + 100 * twinkle)));
            c.drawCircle(dotX[i], dotY[i], dotR[i], paint);
        }

        // Drifting confetti (twirl while they climb)
        float climb = dp(230);
        for (int i = 0; i < floatX.length; i++) {
            float raw = animate ? t * floatS[i] + floatP[i] * 200f : floatP[i] * 200f;
            // The wrap range is `h + dp(60) - climb`, so each piece climbs from `h + dp(30)` and
            // then jumps back. At density 1 with `h` = 400, the range is 230 and `y` runs from 430
            // down to 200.
            float y = (h + dp(30)) - (raw * dp(1)) % (h + dp(60) - climb);
            float x = floatX[i] + (float) Math.sin(raw * 0.02f + floatP[i] * 6f) * dp(14);
            // Sizes run from `dp(7)` to `dp(16)`; `s` scales the unit shape directly.
            float s = dp(7 + floatP[i] * 9);
            int color = floatKind[i] == 0 ? theme.accent : floatKind[i] == 1 ? TEAL : floatKind[i] == 2 ? CORAL : LILAC;
            paint.setColor(Ui.withAlpha(color, 58));
            c.save();
            c.translate(x, y);
            c.rotate(raw * 0.6f + i * 40f);
            c.scale(s, s);
            // The shape comes from `i % 3` and the colour from `floatKind`, so the two vary
            // independently.
            if (i % 3 == 0) c.drawCircle(0, 0, 0.7f, paint);
            else c.drawPath(i % 3 == 1 ? star : plus, paint);
            c.restore();
        }

        // Crescent moon
        paint.setColor(Ui.mix(theme.accent, WHITE, 0.35f));
        c.drawPath(moon, paint);

        // A small striped planet
        paint.setColor(TEAL);
        c.drawCircle(smallX, smallY, smallR, paint);
        paint.setColor(Ui.withAlpha(WHITE, 90));
        c.drawRect(smallX - smallR * 0.93f, smallY - smallR * 0.34f, smallX + smallR * 0.93f, smallY - smallR * 0.12f, paint);
        paint.setColor(Ui.withAlpha(0xFF0E8C96, 150));
        c.drawRect(smallX - smallR * 0.86f, smallY + smallR * 0.26f, smallX + smallR * 0.86f, smallY + smallR * 0.5f, paint);

        // The planet, then the rocket (behind when it's on the far side of its orbit)
        float tiltDeg = -16f;
        // With animation off, the rocket sits at a fixed 0.9 rad on the orbit.
        float orbitA = animate ? t * 0.19f : 0.9f;
        // The orbit is an ellipse with semi-axes `2.9*pr` and `0.78*pr`, rotated by `tiltDeg`,
        // which is the same -16° the ring uses.
        float ox = (float) Math.cos(orbitA) * pr * 2.9f;
        float oy = (float) Math.sin(orbitA) * pr * 0.78f;
        float tilt = (float) Math.toRadians(tiltDeg);
        float rx = px + ox * (float) Math.cos(tilt) - oy * (float) Math.sin(tilt);
        float ry = py + ox * (float) Math.sin(tilt) + oy * (float) Math.cos(tilt);
        // This is the derivative of the orbit position, i.e. the direction of travel. Its tilted
        // angle becomes `rotation`, so the rocket's nose, which points along +x, follows the
        // motion.
        float tx = -(float) Math.sin(orbitA) * pr * 2.9f;
        float ty = (float) Math.cos(orbitA) * pr * 0.78f;
        float rxr = tx * (float) Math.cos(tilt) - ty * (float) Math.sin(tilt);
        float rotation = (float) Math.toDegrees(Math.atan2(tx * (float) Math.sin(tilt) + ty * (float) Math.cos(tilt), rxr));
        // A negative sine puts the rocket above the centre before tilting, which is the far half
        // of the orbit. There it is drawn first, hidden by the planet, and shrunk to 0.78.
        boolean behind = Math.sin(orbitA) < 0;
        float scale = behind ? 0.78f : 1f;

        if (behind) drawRocket(c, rx, ry, rotation, scale, t, animate, theme);

        // planet glow + striped body
        paint.setShader(planetGlow);
        c.drawCircle(px, py, pr * 2.6f, paint);
        paint.setShader(null);
        // With Android's clockwise angles, 180° to 360° is the upper half. Drawing it before the
        // body lets the planet cover it, while the half drawn after crosses in front.
        drawRing(c, 180f, theme); // back half of the ring
        paint.setColor(CORAL);
        c.drawCircle(px, py, pr, paint);
        c.save();
        // Keeps the stripes and shadow inside the planet's disc.
        c.clipPath(planetClip);
        paint.setColor(Ui.withAlpha(WHITE, 70));
        c.drawRect(px - pr, py - pr * 0.52f, px + pr, py - pr * 0.3f, paint);
        c.drawRect(px - pr, py + pr * 0.1f, px + pr, py + pr * 0.22f, paint);
        paint.setColor(Ui.withAlpha(0xFFC2456A, 120));
        c.drawRect(px - pr, py + pr * 0.46f, px + pr, py + pr * 0.74f, paint);
        paint.setColor(Ui.withAlpha(0xFF3A1250, 70));
        // The shadow sits on the left in LTR and on the right in RTL, mirroring the layout.
        c.drawCircle(px + (rtl ? 1 : -1) * pr * 0.55f, py + pr * 0.3f, pr * 1.05f, paint); // lit-side shadow
        c.restore();
        drawRing(c, 0f, theme); // front half of the ring

        if (!behind) drawRocket(c, rx, ry, rotation, scale, t, animate, theme);

        // Twinkling accent stars
        for (int i = 0; i < starX.length; i++) {
            // Here `twinkle` spans -1 to 1, giving alpha 100 to 240 and scale 0.88 to 1.12; when
            // still, the 0.3 value gives alpha 191.
            float twinkle = animate ? (float) Math.sin(t * (0.8f + starP[i]) + starP[i] * 20f) : 0.3f;
            paint.setColor(Ui.withAlpha(theme.accent, (int) (170 + 70 * twinkle)));
            c.save();
            c.translate(starX[i], starY[i]);
            c.rotate(animate ? twinkle * 12f : 0);
            float as = starS[i] * (1f + 0.12f * twinkle);
            c.scale(as, as);
            c.drawPath(star, paint);
            c.restore();
        }
    }

    private void drawRing(Canvas c, float startDeg, Theme theme) {
        c.save();
        c.rotate(-16f, px, py);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pr * 0.17f);
        paint.setColor(Ui.withAlpha(theme.accent, 235));
        c.drawArc(ring, startDeg, 180f, false, paint);
        paint.setStrokeWidth(pr * 0.05f);
        paint.setColor(Ui.withAlpha(WHITE, 150));
        // A negative inset widens the oval for the thin white outline. The matching positive inset
        // undoes it, because `ring` is a field reused by the next call and would otherwise grow
        // each time.
        ring.inset(-pr * 0.2f, -pr * 0.05f);
        c.drawArc(ring, startDeg, 180f, false, paint);
        ring.inset(pr * 0.2f, pr * 0.05f);
        paint.setStyle(Paint.Style.FILL);
        c.restore();
    }

    private void drawRocket(Canvas c, float x, float y, float rotation, float scale, float t,
                            boolean animate, Theme theme) {
        // The unit rocket spans from the flame tip at -2.2 to the nose at 1.5, so it is about 3.7
        // × `s` long.
        float s = dp(15) * scale;
        c.save();
        c.translate(x, y);
        c.rotate(rotation);
        c.scale(s, s);
        float flicker = animate ? 0.8f + 0.2f * (float) Math.sin(t * 22) : 0.9f;
        c.save();
        // The pivot (-1, 0) is the body's tail, so the flicker stretches the flame lengthwise
        // while its base stays attached.
        c.scale(flicker, 1f, -1f, 0f);
        paint.setColor(0xFFFFB347);
        c.drawPath(flame, paint);
        c.restore();
        paint.setColor(CORAL);
        c.drawPath(rocketFins, paint);
        paint.setColor(WHITE);
        c.drawPath(rocketBody, paint);
        paint.setColor(CORAL);
        c.drawPath(rocketNose, paint);
        paint.setColor(TEAL);
        c.drawCircle(0.15f, 0f, 0.26f, paint);
        c.restore();
    }

    private void build(int w, int h, boolean rtl, Theme theme) {
        builtW = w;
        builtH = h;
        builtRtl = rtl;
        // The fixed seed makes each rebuild for the same size and direction give the same layout.
        // Values depend on the order of the `rng` calls, so reordering the loops below changes
        // where everything lands.
        Random rng = new Random(9L);
        // Horizontal offsets from the centre are multiplied by `dir`, mirroring the layout in RTL.
        float dir = rtl ? -1f : 1f;

        pr = dp(38);
        px = w / 2f + dir * w * 0.015f;
        py = dp(104);
        ring.set(px - pr * 1.85f, py - pr * 0.46f, px + pr * 1.85f, py + pr * 0.46f);
        planetClip.rewind();
        planetClip.addCircle(px, py, pr, Path.Direction.CW);
        // The radius `2.6*pr` matches the glow circle drawn in `draw`, and the gradient fades to
        // transparent at its edge.
        planetGlow = new RadialGradient(px, py, pr * 2.6f,
                new int[]{Ui.withAlpha(CORAL, 60), Ui.withAlpha(CORAL, 16), Color.TRANSPARENT},
                new float[]{0.3f, 0.6f, 1f}, Shader.TileMode.CLAMP);

        smallR = dp(13);
        smallX = w / 2f + dir * w * 0.215f;
        smallY = dp(44);

        moonR = dp(15);
        moonX = w / 2f - dir * w * 0.175f;
        moonY = dp(46);
        Path a = new Path();
        Path b = new Path();
        a.addCircle(moonX, moonY, moonR, Path.Direction.CW);
        // Subtracting a smaller circle shifted toward `dir` and upward leaves a crescent on the
        // opposite side.
        b.addCircle(moonX + dir * moonR * 0.45f, moonY - moonR * 0.2f, moonR * 0.84f, Path.Direction.CW);
        moon.rewind();
        moon.op(a, b, Path.Op.DIFFERENCE);

        // 5-point star, shared by the accent stars and the confetti
        star.rewind();
        for (int i = 0; i < 10; i++) {
            // There are ten vertices, 36° apart, starting at the top. They alternate between outer
            // radius 1 and inner radius 0.45.
            double ang = Math.PI * i / 5 - Math.PI / 2;
            float r = (i % 2 == 0) ? 1f : 0.45f;
            float sx = (float) Math.cos(ang) * r;
            float sy = r * (float) Math.sin(ang);
            if (i == 0) star.moveTo(sx, sy); else star.lineTo(sx, sy);
        }
        star.close();
        plus.rewind();
        // Two overlapping rounded bars form the plus.
        plus.addRoundRect(new RectF(-0.9f, -0.28f, 0.9f, 0.28f), 0.28f, 0.28f, Path.Direction.CW);
        plus.addRoundRect(new RectF(-0.28f, -0.9f, 0.28f, 0.9f), 0.28f, 0.28f, Path.Direction.CW);

        // Rocket parts centred on the origin (nose to the right)
        rocketBody.rewind();
        rocketBody.addRoundRect(new RectF(-1.0f, -0.46f, 0.72f, 0.46f), 0.44f, 0.44f, Path.Direction.CW);
        rocketNose.rewind();
        rocketNose.moveTo(0.62f, -0.44f);
        rocketNose.quadTo(1.35f, -0.2f, 1.5f, 0f);
        rocketNose.quadTo(1.35f, 0.2f, 0.62f, 0.44f);
        rocketNose.close();
        rocketFins.rewind();
        rocketFins.moveTo(-0.5f, -0.4f); rocketFins.lineTo(-1.25f, -0.95f); rocketFins.lineTo(-1.05f, -0.3f); rocketFins.close();
        rocketFins.moveTo(-0.5f, 0.4f); rocketFins.lineTo(-1.25f, 0.95f); rocketFins.lineTo(-1.05f, 0.3f); rocketFins.close();
        flame.rewind();
        flame.moveTo(-1.0f, -0.3f);
        flame.quadTo(-1.7f, -0.2f, -2.2f, 0f);
        flame.quadTo(-1.7f, 0.2f, -1.0f, 0.3f);
        flame.close();

        for (int i = 0; i < dotX.length; i++) {
            dotX[i] = rng.nextFloat() * w;
            dotY[i] = rng.nextFloat() * h;
            dotR[i] = dp(0.6f + rng.nextFloat() * 1.1f);
            dotP[i] = rng.nextFloat();
        }
        for (int i = 0; i < starX.length; i++) {
            // The fraction `xf` lies between 0.32 and 0.68 of the width, and RTL mirrors each
            // star's position.
            float xf = 0.32f + rng.nextFloat() * 0.36f;
            starX[i] = rtl ? xf * w : w - xf * w;
            starY[i] = dp(16) + rng.nextFloat() * dp(160);
            starS[i] = dp(4.5f + rng.nextFloat() * 5f);
            starP[i] = rng.nextFloat();
        }
        for (int i = 0; i < floatX.length; i++) {
            floatX[i] = rng.nextFloat() * w;
            floatP[i] = rng.nextFloat();
            // Climb speeds range from 5 to 14 units per second, and `draw` multiplies them by
            // `dp(1)`.
            floatS[i] = 5 + rng.nextFloat() * 9;
            floatKind[i] = rng.nextInt(4);
        }
    }

    /**
     * Converts density-independent units to px; at density 2, `dp(38)` is 76 px.
     */
    private float dp(float v) {
        return v * ctx.getResources().getDisplayMetrics().density;
    }
}
