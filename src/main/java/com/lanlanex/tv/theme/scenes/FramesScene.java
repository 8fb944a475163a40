/*
 * Draws five tilted photo frames hanging from nails near the top of the canvas, then a centred
 * caption line below them. Each frame has a string, a layered border and a small silhouette. The
 * three silhouettes are unit-sized paths, built once on the first draw and reused. Each frame's
 * position and size come from the static table, converted to pixels with the display density, and
 * the horizontal layout is mirrored when rtl is false. With animation on, each frame swings a
 * little around its nail.
 */
package com.lanlanex.tv.theme.scenes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

/** Photo albums: five hanging photo frames with placeholder art and a caption. */
public final class FramesScene implements Scene {

    /** cx-offset dp, center y dp, width, height, tilt deg, art kind (0 heart, 1 hills, 2 house). */
    private static final float[][] FRAMES = {
        {-150, 62, 74, 58, -5, 0},
        { -66, 92, 62, 78,  4, 1},
        {  14, 58, 86, 64, -3, 2},
        { 104, 96, 60, 60,  6, 0},
        { 176, 56, 70, 86, -4, 1},
    };

    private final Context ctx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path heart = new Path();
    private final Path hills = new Path();
    private final Path house = new Path();
    /**
     * Makes sure the paths are filled only once, since each path call appends to the path rather
     * than replacing it.
     */
    private boolean built;

    public FramesScene(Context c) { ctx = c; }

    /**
     * Multiplies by the display density, so 10 dp at density 2 gives 20 px.
     */
    private float dp(float v) { return v * ctx.getResources().getDisplayMetrics().density; }

    private void build() {
        built = true;
        // All art is unit-sized; geometry is scaled to each frame when drawn.
        heart.moveTo(0, .85f);
        heart.cubicTo(-1.5f, -.1f, -.7f, -1.15f, 0, -.4f);
        heart.cubicTo(.7f, -1.15f, 1.5f, -.1f, 0, .85f);
        heart.close();

        hills.moveTo(-1.2f, .8f);
        hills.lineTo(-.45f, -.25f);
        hills.lineTo(.05f, .4f);
        hills.lineTo(.5f, -.05f);
        hills.lineTo(1.2f, .8f);
        hills.close();
        hills.addCircle(.7f, -.7f, .24f, Path.Direction.CW);

        house.moveTo(-.9f, .85f);
        house.lineTo(-.9f, -.1f);
        house.lineTo(0, -.9f);
        house.lineTo(.9f, -.1f);
        house.lineTo(.9f, .85f);
        house.close();
    }

    @Override
    public void draw(Canvas c, int w, int h, float t, boolean anim, boolean rtl, Theme th) {
        if (!built) build();
        float cx = w / 2f;
        // The table offsets are negated when rtl is false. For example, the first row gives
        // -150+16 = -134, which becomes 134 dp right of centre, or 134 dp left of it in RTL.
        int dir = rtl ? 1 : -1;

        for (int i = 0; i < FRAMES.length; i++) {
            float[] fr = FRAMES[i];
            float fcx = cx + dir * dp(fr[0] + 16);
            float centerY = dp(fr[1] + 8);
            float fw = dp(fr[2]), fh = dp(fr[3]);
            float tilt = fr[4], art = fr[5];
            // Sway is in degrees, within ±1.3. The 1.9 rad phase step per index keeps the frames
            // from swinging in unison.
            float sway = anim ? (float) Math.sin(t * 0.5f + i * 1.9f) * 1.3f : 0f;
            float top = centerY - fh / 2f;
            float nailY = top - dp(10);

            c.save();
            // Rotating about the nail keeps the string's apex fixed while the frame pivots beneath
            // it.
            c.rotate(sway + tilt, fcx, nailY);

            // String from the nail to the top corners.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(0.9f));
            paint.setColor(Ui.withAlpha(th.text, 70));
            c.drawLine(fcx - fw * 0.28f, top, fcx, nailY, paint);
            c.drawLine(fcx + fw * 0.28f, top, fcx, nailY, paint);
            // Fill stays set for the nail, the frame layers and the art.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.withAlpha(th.accent, 220));
            c.drawCircle(fcx, nailY, dp(1.8f), paint);

            // Frame body: accent band + inner margin + art panel.
            box.set(fcx - fw / 2f, top,
                    fcx + fw / 2f, centerY + fh / 2f);
            paint.setColor(Ui.withAlpha(th.accent, 215));
            c.drawRoundRect(box, dp(4), dp(4), paint);
            box.inset(dp(3.5f), dp(3.5f));
            paint.setColor(Ui.mix(th.text, th.surface, 0.12f));
            c.drawRoundRect(box, dp(2), dp(2), paint);
            // The two insets take 8.5 dp off each side, so a 74×58 dp frame leaves a 57×41 dp art
            // panel.
            box.inset(dp(5), dp(5));
            paint.setColor(Ui.mix(th.surface, th.bg, 0.35f));
            c.drawRect(box, paint);

            // Placeholder art, scaled to the panel and tinted by theme.
            float pix = Math.min(box.width(), box.height()) * 0.36f;
            // Translating to the panel centre and then scaling maps the path's unit origin onto
            // that centre. A 41 dp panel gives pix ≈ 14.8 dp, so the hills' 2.4-unit width spans
            // about 35 dp.
            c.translate(box.centerX(), box.centerY());
            c.scale(pix, pix);
            paint.setColor(Ui.withAlpha(th.accent, 170));
            c.drawPath(art == 0 ? heart : art == 1 ? hills : house, paint);
            // This undoes the rotate, translate and scale, so the transforms do not build up
            // across frames.
            c.restore();
        }

        // Caption.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.withAlpha(th.text, 150));
        paint.setTextSize(dp(13));
        paint.setTextAlign(Paint.Align.CENTER);
        // The caption text is chosen by the rtl flag and drawn centred at cx, with its baseline
        // fixed at 165 dp.
        c.drawText(rtl ? "أضف صورك من الإعدادات ← ألبوم الصور"
                       : "Add your photos in Settings → Photo album", cx, dp(165), paint);
    }
}
