package com.lanlanex.tv.theme.scenes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

import java.util.Random;

/** A synthwave vista: seeded starfield, striped sunset sun with glow, mountain ridgeline,
 *  perspective floor grid in magenta and a glowing horizon line. */
public final class GamingScene implements Scene {

    private static final int MAGENTA = 0xffff2e97, VIOLET = 0xff1b0b2e;
    private static final float HORIZON_DP = 196f;

    private final Context ctx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path hills = new Path(), hillEdges = new Path();
    private final float[] starX = new float[40], starY = new float[40], starR = new float[40], starP = new float[40];

    private Bitmap sun;                           // gradient sun disc, rebuilt on size change
    private Shader sunGlow, horizonGlow, floorFade;
    private int builtW, builtH;
    private float horizon, sunCy, sunR, cx;

    public GamingScene(Context c) { ctx = c; }

    private float dp(float v) { return v * ctx.getResources().getDisplayMetrics().density; }

    /**
     * Everything here derives from w, h and th. Draw calls this only when the size changes or sun
     * is null, so horizonGlow keeps the accent of the theme seen at that call.
     */
    private void build(int w, int h, Theme th) {
        builtW = w; builtH = h;
        horizon = dp(HORIZON_DP);
        cx = w / 2f;
        sunR = dp(84);
        // This puts 58% of the radius below the horizon. With sunR at 84dp, the disc bottom is
        // about 48.7dp under the horizon, hidden by the clip in draw.
        sunCy = horizon - sunR * 0.42f;           // sun partly below the horizon

        // Sun: disc with a vertical warm gradient.
        int d = Math.round(sunR * 2f);
        // Frees the previous disc's pixels before a new size replaces it.
        if (sun != null) sun.recycle();
        sun = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas sc = new Canvas(sun);
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setShader(new LinearGradient(0, 0, 0, d,
                new int[] {0xffffe066, 0xffff9e3d, 0xffff4d7e, 0xffff2e97},
                new float[] {0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        sc.drawCircle(sunR, sunR, sunR, sp);
        sunGlow = new RadialGradient(cx, sunCy, sunR * 2.4f,
                new int[] {Ui.withAlpha(MAGENTA, 78), Ui.withAlpha(MAGENTA, 22), 0x00000000},
                new float[] {0.3f, 0.62f, 1f}, Shader.TileMode.CLAMP);

        horizonGlow = new LinearGradient(0, horizon - dp(7), 0, horizon + dp(7),
                new int[] {0x00000000, Ui.withAlpha(th.accent, 70), 0x00000000}, null, Shader.TileMode.CLAMP);
        floorFade = new LinearGradient(0, horizon, 0, horizon + dp(120),
                Ui.withAlpha(VIOLET, 150), 0x00000000, Shader.TileMode.CLAMP);

        // Mountain ridgeline (one seeded range) + its accent edge stroke.
        hills.rewind();
        hillEdges.rewind();
        // The fixed seed gives the same ridge on every rebuild. One generator feeds both sides, so
        // the right side continues the left side's sequence.
        Random hr = new Random(21);
        for (int side = -1; side <= 1; side += 2) {
            // Each side starts 0.86 radius from the center, leaving a gap below the sun. It walks
            // at least 10dp past the screen edge, so the closed shape ends offscreen.
            float x = cx + side * sunR * 0.86f;
            float end = side < 0 ? -dp(10) : (w + dp(10));
            hills.moveTo(x, horizon);
            hillEdges.moveTo(x, horizon);
            boolean peak = true;
            while (side < 0 ? x > end : x < end) {
                float sx = dp(22 + hr.nextFloat() * 40);
                x += side * sx;
                // Peaks shrink toward the center and reach full height 0.2w away; valleys are not
                // tapered.
                float taper = Math.min(1f, Math.abs(x - cx) / (w * 0.2f));
                float sy = peak ? horizon - dp(18 + hr.nextFloat() * 32) * taper
                                : horizon - dp(4 + hr.nextFloat() * 10);
                hills.lineTo(x, sy);
                hillEdges.lineTo(x, sy);
                if (peak) {
                    hillEdges.lineTo(x + side * sx * 0.28f, horizon);  // valley foot
                    // Jump back to the peak so the next edge segment starts there.
                    hillEdges.moveTo(x, sy);
                }
                peak = !peak;
            }
            hills.lineTo(x, horizon);
            hills.close();
        }

        // Seeded starfield, sparse, upper sky only.
        Random r = new Random(3);
        for (int i = 0; i < starX.length; i++) {
            starX[i] = r.nextFloat() * w;
            starY[i] = r.nextFloat() * (horizon - dp(30));
            starR[i] = dp(0.5f + r.nextFloat() * 0.9f);
            starP[i] = r.nextFloat();
        }
    }

    @Override
    public void draw(Canvas c, int w, int h, float t, boolean anim, boolean rtl, Theme th) {
        if (w != builtW || h != builtH || sun == null) build(w, h, th);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        // Stars twinkle softly.
        for (int i = 0; i < starX.length; i++) {
            // Twinkle runs at 0.7 to 1.7 rad per unit of t. Alpha ranges from 30 to 150, or is 126
            // when static.
            float tw = anim ? 0.5f + 0.5f * (float) Math.sin(t * (0.7f + starP[i]) + starP[i] * 50f) : 0.8f;
            paint.setColor(Ui.withAlpha(th.text, (int) (30 + tw * 120)));
            c.drawCircle(starX[i], starY[i], starR[i], paint);
        }

        // Sun glow, plus the disc with moving bands, clipped to the sky above the horizon.
        paint.setShader(sunGlow);
        c.drawRect(cx - sunR * 2.6f, sunCy - sunR * 2.2f, cx + sunR * 2.6f, horizon, paint);
        paint.setShader(null);
        // Opaque white so the bitmap is drawn at full alpha.
        paint.setColor(0xffffffff);
        c.save();
        c.clipRect(0, 0, w, horizon);
        c.drawBitmap(sun, cx - sunR, sunCy - sunR, paint);
        // Overpainted bands in dark violet over the lower disc = classic stripes.
        paint.setColor(Ui.mix(th.bg, VIOLET, 0.55f));
        float drift = anim ? (t * 0.07f) % 1f : 0.35f;   // bands drift slowly toward the horizon
        // Bands run from 0.22 radius above the sun center down to the horizon; the clip hides
        // anything lower.
        float bandTop = sunCy - sunR * 0.22f, bandSpan = horizon - bandTop;
        // As drift wraps from 1 to 0, each band takes the previous band's slot, so the loop shows
        // no jump.
        for (int i = 0; i < 6; i++) {
            float f = (i + drift) / 6f;                  // wraps → restarts at the top
            float y = bandTop + f * bandSpan;
            float bh = (0.012f + 0.062f * f) * sunR;     // bands grow toward the horizon
            c.drawRect(cx - sunR, y, cx + sunR, y + bh, paint);
        }
        c.restore();

        // Mountain ridgeline: dark mass with the single accent edge, drawn over the sun.
        paint.setColor(Ui.mix(th.bg, VIOLET, 0.8f));
        c.drawPath(hills, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.1f));
        paint.setColor(Ui.withAlpha(th.accent, 150));
        c.drawPath(hillEdges, paint);
        paint.setStyle(Paint.Style.FILL);

        // Perspective grid floor: verticals converge to the vanishing point, horizontals
        // crawl downward with accelerating spacing. Magenta lines over a violet fade.
        Shader ff = floorFade;
        paint.setShader(ff);
        c.drawRect(0, horizon, w, h, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Ui.withAlpha(MAGENTA, 74));
        float below = h - horizon;
        // This gives 29 verticals, 7dp apart at the horizon and 120dp apart at the bottom, so the
        // outer lines run off the screen.
        int v = 14;
        for (int i = -v; i <= v; i++) {
            float bx = cx + i * dp(7), ex = cx + i * dp(120);
            c.drawLine(bx, horizon, ex, h, paint);
        }
        // Horizontals march: phase scrolls the grid toward us like driving forward.
        int hcount = 11;
        // Phase 1 puts row j where row j+1 sat at phase 0, so wrapping does not jump.
        float phase = anim ? (t * 0.22f) % 1f : 0.4f;
        for (int j = 0; j < hcount; j++) {
            float f = (j + phase) / hcount;          // 0..1 across the rows
            // Cubic easing packs rows near the horizon: f 0.5 lands 16.9% of the way down, and f 1
            // lands at the bottom.
            float y = horizon + below * f * f * (0.35f + 0.65f * f);
            paint.setColor(Ui.withAlpha(MAGENTA, (int) (30 + 70 * f)));
            c.drawLine(0, y, w, y, paint);
        }

        // Horizon line on top of everything: soft glow + crisp accent.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(horizonGlow);
        c.drawRect(0, horizon - dp(7), w, horizon + dp(7), paint);
        paint.setShader(null);
        paint.setColor(Ui.withAlpha(th.accent, 215));
        c.drawRect(0, horizon - dp(0.75f), w, horizon + dp(0.75f), paint);
    }
}
