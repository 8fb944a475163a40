package com.lanlanex.tv.theme.islamic;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lanlanex.tv.ui.Ui;

/**
 * A small gold-barrelled cannon on a wooden carriage. Firing plays a
 * 2.8-second shot: recoil, muzzle flash and drifting smoke, then it settles
 * at rest.
 */
public final class CannonView extends View {

    private static final long SHOT_MS = 2800;

    // Art box in px at unit scale; everything below is in these units.
    private static final float BOX_W = 260f, BOX_H = 190f;
    private static final float AXLE_X = 52f, AXLE_Y = 158f;
    private static final float PIVOT_X = 58f, PIVOT_Y = 140f; // barrel mounts on the carriage
    private static final float ANGLE = -24f;
    private static final float BREECH = -34f, MUZZLE = 92f; // along-axis, from pivot
    private static final float WHEEL_R = 26f;
    private static final float GROUND = 186f;

    // Smoke puffs: start time after the shot, angle offset from the barrel
    // (deg), travel distance and final radius.
    private static final float[] PUFF_AT = { 0f, .01f, .03f, .04f, .06f, .08f, .10f };
    private static final float[] PUFF_OFF = { 0, -11f, 9f, -4f, 15f, -16f, 4f };
    private static final float[] PUFF_FAR = { 96f, 78f, 84f, 112f, 64f, 58f, 100f };
    private static final float[] PUFF_BIG = { 30f, 24f, 27f, 33f, 22f, 20f, 28f };
    /**
     * Must equal the length of every PUFF_ array.
     */
    private static final int PUFFS = 7;

    private final boolean faceRight;
    private final int gold, goldLight, goldDark, wood, woodDark, smoke;
    private final Shader barrelShade;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path barrel = new Path(), trail = new Path();
    private final RectF oval = new RectF();

    private ValueAnimator running;
    /**
     * Shot state: -1 means never fired, 0 to 1 is progress through a live shot, and 2 means
     * settled at rest. Only values from 0 up to (but not including) 2 animate.
     */
    private float shot = -1f;

    public CannonView(Context ctx, int accent, boolean right) {
        super(ctx);
        faceRight = right;
        gold = accent;
        goldLight = Ui.mix(accent, 0xFFFFFFFF, .38f);
        goldDark = Ui.mix(accent, 0xFF000000, .52f);
        wood = 0xFF7A4E2A;
        woodDark = 0xFF3B2412;
        smoke = 0xFFE9E4D8;

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);

        // Barrel outline in axis units (x along | y ⟂), tapered to the ring.
        barrel.moveTo(BREECH, -13f);
        barrel.lineTo(84f, -8.5f);
        barrel.lineTo(84f, -11.5f);
        barrel.lineTo(MUZZLE, -11.5f);
        barrel.lineTo(MUZZLE, 11.5f);
        barrel.lineTo(84f, 11.5f);
        barrel.lineTo(84f, 8.5f);
        barrel.lineTo(BREECH, 13f);
        barrel.quadTo(BREECH - 9f, 0f, BREECH, -13f);
        barrel.close();

        // Trail, in box units.
        trail.moveTo(66f, 136f);
        trail.lineTo(70f, 148f);
        trail.lineTo(10f, GROUND);
        trail.lineTo(0f, GROUND);
        trail.lineTo(2f, 178f);
        trail.close();

        barrelShade = new LinearGradient(0, -13f, 0, 13f,
                new int[] { goldLight, gold, goldDark }, new float[] { 0f, .45f, 1f },
                Shader.TileMode.CLAMP);
    }

    /** Whether the shot has started or the cannon was put at rest. */
    public boolean fired() {
        return shot >= 0f;
    }

    /** Puts the cannon at rest without animating. */
    public void rest() {
        // Stops the animator from writing shot again after it is set to 2.
        if (running != null) running.cancel();
        shot = 2f;
        invalidate();
    }

    public void fire(boolean soundOn) {
        // Firing is one-time only. Once the cannon has fired or been put at rest, later calls do
        // nothing.
        if (fired()) return;
        // Without sound, or when not attached, it skips straight to the settled pose and never
        // animates.
        if (!soundOn || !isAttachedToWindow()) {
            rest();
            return;
        }
        shot = 0f;
        running = ValueAnimator.ofFloat(0f, 1f);
        running.setDuration(SHOT_MS);
        running.setInterpolator(new LinearInterpolator());
        running.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // The last frame maps to 2 rather than 1, so it draws the rest pose with no smoke or
            // recoil left over.
            shot = t >= 1f ? 2f : t;
            invalidate();
        });
        running.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (running != null) running.cancel();
        // Only an in-flight shot is settled here; a cannon that never fired stays unfired.
        if (shot >= 0f && shot < 2f) shot = 2f; // resume lands settled
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // Uniform fit of the art box. A 520×190 view gives min(2, 1) = 1.
        float s = Math.min(w / BOX_W, h / BOX_H);
        c.save();
        // Mirror so the cannon faces left.
        if (!faceRight) c.scale(-1f, 1f, w / 2f, 0f);
        c.translate(0f, h - BOX_H * s); // bottom-left anchor
        c.scale(s, s);

        boolean live = shot >= 0f && shot < 2f;
        float t = live ? shot : 0f;
        // Recoil: kicks 15 units along the axis the instant of the shot,
        // then eases back (t² settle).
        float recoil = live && t < .36f ? 15f * (1f - t / .36f) * (1f - t / .36f) : 0f;

        double r = Math.toRadians(ANGLE);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        // At rest, cos(-24°) ≈ .914 and sin ≈ -.407, so the muzzle sits near (142, 103).
        float muzX = PIVOT_X + MUZZLE * cos - recoil * cos;
        float muzY = PIVOT_Y + MUZZLE * sin - recoil * sin * .4f;

        // Smoke is drawn first so the cannon covers it.
        if (live) drawSmoke(c, t, muzX, muzY);

        // The carriage slides back under the recoil.
        c.save();
        // The carriage moves back only 55% of the barrel's recoil.
        c.translate(-recoil * .55f, 0f);

        // Trail.
        fill.setShader(null);
        fill.setColor(wood);
        c.drawPath(trail, fill);
        line.setColor(woodDark);
        line.setStrokeWidth(2f);
        c.drawPath(trail, line);

        // Barrel, rotated about the pivot.
        c.save();
        c.translate(PIVOT_X - .45f * recoil * cos, PIVOT_Y - .45f * recoil * sin);
        c.rotate(ANGLE);
        // The gradient spans -13 to 13 in barrel units, so its shading turns with the rotated
        // barrel.
        fill.setShader(barrelShade);
        c.drawPath(barrel, fill);
        // The paint is shared, so the shader must be cleared before solid fills.
        fill.setShader(null);
        // Three reinforcing bands and the knob at the breech.
        fill.setColor(goldDark);
        c.drawRect(BREECH + 12f, -12.6f, BREECH + 16f, 12.6f, fill);
        c.drawRect(BREECH + 46f, -11.1f, BREECH + 49.5f, 11.1f, fill);
        c.drawRect(BREECH + 80f, -9.9f, BREECH + 83f, 9.9f, fill);
        fill.setColor(gold);
        c.drawCircle(BREECH - 9f, 0f, 5f, fill);
        // Muzzle ring, dark bore.
        fill.setColor(0xFF120C06);
        oval.set(MUZZLE - 2.5f, -7.5f, MUZZLE + 2.5f, 7.5f);
        c.drawOval(oval, fill);
        c.restore(); // barrel

        // Wheel — 8 spokes, spinning a touch with each shot.
        fill.setColor(woodDark);
        c.drawCircle(AXLE_X, AXLE_Y, WHEEL_R, fill);
        fill.setColor(wood);
        c.drawCircle(AXLE_X, AXLE_Y, WHEEL_R - 4f, fill);
        fill.setColor(woodDark);
        c.drawCircle(AXLE_X, AXLE_Y, WHEEL_R - 9f, fill);
        line.setColor(wood);
        line.setStrokeWidth(3.2f);
        // The spin is in degrees, up to 33° at the peak of the recoil.
        float spin = recoil * 2.2f;
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45 + spin);
            c.drawLine(AXLE_X, AXLE_Y, AXLE_X + (float) Math.cos(a) * (WHEEL_R - 6f),
                    AXLE_Y + (float) Math.sin(a) * (WHEEL_R - 6f), line);
        }
        fill.setColor(gold);
        c.drawCircle(AXLE_X, AXLE_Y, 5.5f, fill);
        fill.setColor(goldDark);
        c.drawCircle(AXLE_X, AXLE_Y, 2.2f, fill);

        c.restore(); // carriage

        // The flash is drawn last so it sits on top, for the first 11% of the shot (about 308 ms).
        // p runs from 0 to 1.
        if (live && t < .11f) drawFlash(c, t / .11f, muzX, muzY, cos, sin);

        c.restore();
    }

    /** Muzzle flash: an expanding glow ahead of the muzzle plus short rays. */
    private void drawFlash(Canvas c, float p, float mx, float my, float cos, float sin) {
        // Centred half the flash size ahead of the muzzle.
        float family = 12f + 26f * p;
        // Alpha goes from 255 to 0 while the size grows from 12 to 38.
        int a = (int) (255 * (1f - p));
        float cx = mx + cos * family * .5f, cy = my + sin * family * .5f;
        fill.setShader(null);
        fill.setColor(Ui.withAlpha(0xFFFF9A2E, a / 3));
        c.drawCircle(cx, cy, family * 1.5f, fill);
        fill.setColor(Ui.withAlpha(0xFFFFC65A, a * 2 / 3));
        c.drawCircle(cx, cy, family, fill);
        fill.setColor(Ui.withAlpha(0xFFFFF6DC, a));
        c.drawCircle(cx, cy, family * .55f, fill);
        // Rays fanned around the barrel axis.
        line.setColor(Ui.withAlpha(0xFFFFE2A0, a));
        line.setStrokeWidth(2.4f);
        for (int i = -2; i <= 2; i++) {
            // Five rays, from 26° below to 26° above the barrel angle.
            double enough = Math.toRadians(ANGLE + i * 13);
            float cx2 = (float) Math.cos(enough), cy2 = (float) Math.sin(enough);
            float in = family * .9f, out = 6f + family * 1.7f;
            c.drawLine(mx + cx2 * in, my + cy2 * in, mx + cx2 * out, my + cy2 * out, line);
        }
    }

    /** Smoke puffs drifting out from the muzzle and rising as they fade. */
    private void drawSmoke(Canvas c, float t, float mx, float my) {
        // Clears any shader left over from the barrel fill.
        fill.setShader(null);
        for (int i = 0; i < PUFFS; i++) {
            // Each puff's own 0 to 1 life, running from its start to the end of the shot. With
            // PUFF_AT .10 and t = .55, life is .5.
            float life = (t - PUFF_AT[i]) / (1f - PUFF_AT[i]);
            if (life <= 0f) continue;
            float ease = 1f - (1f - life) * (1f - life) * (1f - life); // spread early
            double r = Math.toRadians(ANGLE + PUFF_OFF[i]);
            float cx = mx + (float) Math.cos(r) * PUFF_FAR[i] * ease;
            float cy = my + (float) Math.sin(r) * PUFF_FAR[i] * ease - 26f * life * life; // drifts up
            float rad = 7f + (PUFF_BIG[i] - 7f) * ease;
            // fade in fast, dissolve slow
            float fade = life < .12f ? life / .12f : 1f - (life - .12f) / .88f;
            int a = (int) (fade * 150);
            // Skips puffs whose alpha has rounded down to nothing.
            if (a <= 0) continue;
            fill.setColor(Ui.withAlpha(smoke, a / 3));
            c.drawCircle(cx, cy, rad, fill);
            fill.setColor(Ui.withAlpha(smoke, a / 2));
            c.drawCircle(cx, cy, rad * .72f, fill);
            fill.setColor(Ui.withAlpha(smoke, a * 2 / 3));
            c.drawCircle(cx, cy, rad * .42f, fill);
        }
    }
}
