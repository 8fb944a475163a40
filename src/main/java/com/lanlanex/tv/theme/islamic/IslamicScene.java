/*
 * Draws an animated night skyline of mosques, domes, an arcade, a town or the Kaaba, with a
 * crescent moon, stars, hanging lanterns and, when Ramadan is on, a garland. Every draw entry
 * point first calls ensure, which reruns build only when the size, layout direction, Ramadan flag
 * or theme face differs from the cached values; build turns the face into pixel-space Paths,
 * shaders and star and lantern positions. The still layer draws a lattice bitmap from the static
 * Lattice cache and then the silhouettes, glows and moon, while the moving layer redraws stars,
 * bulbs, window light and swinging lanterns from the time value it is given. Lattice bitmaps are
 * shared by all instances and can be filled later through Background.draw, which then runs the
 * setOnStillChanged callback so the still layer can be redrawn. All passes share one Paint, so
 * each one sets its own style, color and shader before drawing.
 */
package com.lanlanex.tv.theme.islamic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.scenes.Scene;
import com.lanlanex.tv.ui.Background;
import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Mosque silhouettes for the {@code islamic} theme (five faces: mosque, domes, arcade, town, Kaaba) with
 * hanging lanterns, a crescent moon and a starfield.
 *
 * <p>The skyline, glow, windows and moon form the still layer over a cached lattice bitmap; stars, window
 * light and swinging lanterns are drawn in the moving layer. During Ramadan a garland with pennants and
 * bulbs is added, more lanterns hang, and the crescent gets a star.</p>
 */
public final class IslamicScene implements Scene.Layered {
    /** Lattice patterns. */
    private static final int STARS = 0, ROSETTES = 1, TRELLIS = 2;

    /** Scene faces. */
    private static final int MOSQUE = 0, DOMES = 1, ARCADE = 2, TOWN = 3, KAABA = 4;

    /**
     * Capacity of the lantern position arrays; lanternPhase and GLASS also hold five entries, and
     * lanternCount never goes above this.
     */
    private static final int LANTERNS = 5;
    /** Pennants per garland swag. */
    private static final int PENNANTS = 7;
    /** Garland swags across the width. */
    private static final int SWAGS = 4;

    /**
     * Window, lantern glass and glow color; drawLantern compares the glass color against it by
     * value to choose a lower glass alpha.
     */
    private static final int AMBER = 0xFFF4CE73;
    private static final int KISWAH = 0xFF0F0E0C, KISWAH_SIDE = 0xFF070606;

    /** Window alpha in the still layer. */
    private static final int WINDOWS_LOW = 130;
    /** Window alpha when not animating. */
    private static final int WINDOWS_REST = 185;
    /** Ramadan lantern glass colors. */
    private static final int[] GLASS = {0xFFF4CE73, 0xFFE8604F, 0xFF55C990, 0xFF5FA8EA, 0xFFDD74B6};
    /** Garland pennant colors. */
    private static final int[] FLAGS = {0xFFCBA14A, 0xFFC8524A, 0xFFF1E4BF, 0xFF3E9E8F};

    /**
     * Ground line in dp from the top edge, which also sets the moving band height; CELL_DP is half
     * the lattice cell size.
     */
    private static final float GROUND_DP = 198f, CELL_DP = 37f;
    /**
     * Arcade sizes in skyline units: wall half-width and arch height here, then pillar width and
     * bay pitch, then wall top.
     */
    private static final float ARCADE_HALF = 1.3f, ARCADE_ARCH = 0.7f;
    private static final float ARCADE_PILLAR = 0.07f, ARCADE_BAY = 0.52f;
    private static final float ARCADE_TOP = 0.84f;

    /** Peak window alpha while animating. */
    private static final int WINDOWS_HIGH = 200;

    /** Skyline unit: scene coordinates are multiples of this. */
    private static final float MOSQUE_UNIT_DP = 132f;
    /**
     * One Paint for every pass; each block resets shader, style and color because an earlier block
     * may have left them changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context ctx;
    /**
     * Seeded once and never reseeded in build, so each rebuild continues the sequence and scatters
     * the stars differently.
     */
    private final Random rnd = new Random(7);

    /**
     * Geometry in pixel coordinates, rewound and refilled by build; drawing only reads these
     * paths.
     */
    private final Path far = new Path(), near = new Path(), rim = new Path(), windows = new Path();
    private final Path finials = new Path(), moon = new Path();
    private final Path lanternGlass = new Path(), lanternFrame = new Path(), garland = new Path();
    private final Path cloth = new Path(), clothSide = new Path(), gold = new Path(), wall = new Path();
    /**
     * One path per FLAGS color; buildGarland deals pennants to these four round-robin, so each
     * color forms a repeating stripe.
     */
    private final Path[] pennants = {new Path(), new Path(), new Path(), new Path()};

    /**
     * 24 bulbs is SWAGS times (PENNANTS - 1): four swags with one bulb between each of the six
     * pairs of neighbouring pennants.
     */
    private final float[] bulbX = new float[24], bulbY = new float[24];
    /** Precomputed starfield, spread over the upper sky. */
    private final float[] starX = new float[30], starY = new float[30], starR = new float[30], starPhase = new float[30];
    /**
     * Filled for all five lanterns on every build, even when only three are drawn, so switching
     * Ramadan needs no resize.
     */
    private final float[] lanternX = new float[LANTERNS], lanternDrop = new float[LANTERNS];
    /**
     * Per-lantern phase offsets in radians, so swing and glow do not move in step.
     */
    private final float[] lanternPhase = {0f, 2.1f, 4.0f, 1.2f, 5.1f};
    /**
     * Three normally and five in Ramadan; set by build and used as the loop bound in drawMoving.
     */
    private int lanternCount = 3;
    /**
     * Requested state; geometry only follows it once ensure sees that it differs from
     * builtRamadan.
     */
    private boolean ramadan;

    // State -------------------------------------------------------------------
    private boolean built;
    private int builtW, builtH;
    private boolean builtRtl, builtRamadan;
    /**
     * Starts at -1 so no real face matches before the first build.
     */
    private int builtFace = -1;
    private int pattern;
    /**
     * unit is the skyline unit in pixels; groundY is the ground line in pixels from the top; cx is
     * the horizontal center every lx() is measured from.
     */
    private float unit, groundY, cx;
    private float lanternSize, moonR, moonX, moonY;
    /** Vertical scale of the dome glow; below 1 it flattens into a low ellipse. */
    private float glowSquash = 1f;
    /**
     * Gradients built in pixel coordinates in build, because their centers and spans depend on the
     * size and on the face.
     */
    private Shader domeGlow, mist, windowsLight;
    private Shader lanternGlow, moonGlow;

    /**
     * The context is only read for the display density used by dp().
     */
    public IslamicScene(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Has no effect on its own; the next draw call sees the change in ensure and rebuilds.
     */
    public void setRamadan(boolean on) {
        ramadan = on;
    }

    /**
     * Passed to Lattice.makeLater so that a lattice finished later can trigger a redraw of the
     * still layer.
     */
    private Runnable stillChanged;

    @Override
    public void setOnStillChanged(Runnable onChanged) {
        stillChanged = onChanged;
    }

    /**
     * Drops the cached bitmaps for all instances; the next draw rasterizes them again.
     */
    public static void forgetPatterns() {
        Lattice.forget();
    }

    /**
     * Moving content stays above the ground line plus 4dp; at density 2 this is ceil(396 + 8) =
     * 404 pixels.
     */
    @Override
    public int movingBand(int w, int h) { return (int) Math.ceil(dp(GROUND_DP) + dp(4)); }

    /**
     * Frame interval of 66 ms, about 15 frames per second.
     */
    @Override
    public long frameMs() { return 66; }

    /** Rebuilds the cached geometry whenever size, direction, Ramadan or face changed. */
    private void ensure(int w, int h, boolean rtl, Theme theme) {
        // Theme colors are not part of the key, so gradients baked from theme.accent and theme.bg
        // stay until one of these values changes.
        if (!built || w != builtW || h != builtH || rtl != builtRtl || ramadan != builtRamadan
                || theme.face != builtFace) {
            build(w, h, rtl, theme);
        }
    }

    /**
     * Single-pass path that rasterizes the lattice at once if it is missing, then draws the still
     * and moving layers into the same canvas.
     */
    @Override
    public void draw(Canvas canvas, int w, int h, float t, boolean animating, boolean rtl, Theme theme) { ensure(w, h, rtl, theme); still(canvas, w, theme, Lattice.make(w, h, density(), pattern)); drawMoving(canvas, w, h, t, animating, rtl, theme); }

    @Override
    public void drawStill(Canvas canvas, int w, int h, boolean rtl, Theme theme) {
        // Unlike draw, this never rasterizes on the calling thread; a missing lattice is queued
        // and the still layer is drawn without it for now.
        ensure(w, h, rtl, theme);
        Bitmap lattice = Lattice.ready(w, h, pattern);
        // The stillChanged callback is queued so it runs once the bitmap exists and the still
        // layer can then be redrawn with it.
        if (lattice == null) Lattice.makeLater(w, h, density(), pattern, stillChanged);
        else if ("islamic".equals(theme.id)) {
            // Prepare the next face's lattice ahead of time.
            int next = patternOf((builtFace + 1) % 5);
            // Prefetch without a callback; the next face is (face + 1) % 5, so after KAABA (4) it
            // is MOSQUE and its STARS pattern.
            if (next != pattern && Lattice.ready(w, h, next) == null) Lattice.makeLater(w, h, density(), next, null);
        }
        still(canvas, w, theme, lattice);
    }

    /**
     * Draw order sets what covers what: lattice, garland, dome glow, far row, wall, near
     * silhouette, kiswah, windows, rim strokes, finials, mist, then moon glow and moon.
     */
    private void still(Canvas canvas, int w, Theme theme, Bitmap lattice) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // An ALPHA_8 bitmap is drawn in the paint's color, so the lattice appears in the accent
        // color at the alpha stored in the bitmap.
        paint.setColor(theme.accent);
        if (lattice != null) canvas.drawBitmap(lattice, 0, 0, paint);
        // Uses builtRamadan rather than ramadan so the garland is drawn only when its paths were
        // built.
        if (builtRamadan) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(Ui.withAlpha(theme.accent, 130));
            canvas.drawPath(garland, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < pennants.length; i++) {
                // Pennant path i gets FLAGS[i]; both arrays have four entries.
                paint.setColor(Ui.withAlpha(FLAGS[i], 205));
                canvas.drawPath(pennants[i], paint);
            }
        }
        paint.setShader(domeGlow);
        canvas.save();
        // The clip is set before the scale, so it cuts in unscaled pixels at 4dp below the ground.
        canvas.clipRect(0, 0, w, groundY + dp(4));
        // Scaling about (cx, groundY) flattens the glow toward the ground; with squash 0.46 the
        // top at 2.6 units above the ground ends up about 1.2 units above it.
        canvas.scale(1f, glowSquash, cx, groundY);
        // The bottom edge is divided by glowSquash so that after scaling it still lies 0.40 units
        // below the ground, where the clip cuts it.
        canvas.drawRect(cx - unit * 2.6f, groundY - unit * 2.6f, cx + unit * 2.6f, groundY + 0.40f * unit / glowSquash, paint);
        canvas.restore();
        paint.setShader(null);
        // Silhouette color mixes 13% of the accent into the surface color; the far row is pulled
        // 55% of the way from the background toward it.
        int silhouette = Ui.mix(theme.surface, theme.accent, 0.13f);
        paint.setColor(Ui.mix(theme.bg, silhouette, 0.55f));
        canvas.drawPath(far, paint);            // distant row, closer to the sky color
        paint.setColor(silhouette);
        // wall is only filled by the arcade face; for the others it stays empty after the rewind
        // in build.
        if (!wall.isEmpty()) canvas.drawPath(wall, paint);
        canvas.drawPath(near, paint);
        // The Kaaba's kiswah: front face, darker side face, then the gold band and door.
        if (builtFace == KAABA) {
            paint.setColor(KISWAH);
            canvas.drawPath(cloth, paint);
            paint.setColor(KISWAH_SIDE);
            canvas.drawPath(clothSide, paint);
            paint.setColor(Ui.mix(theme.accent, 0xFFFFF2CC, 0.2f));
            canvas.drawPath(gold, paint);
        }
        // Base window light at alpha 130; drawMoving adds a gradient pass on top instead of
        // redrawing these windows.
        paint.setColor(Ui.withAlpha(AMBER, WINDOWS_LOW));
        canvas.drawPath(windows, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.1f));
        paint.setColor(Ui.withAlpha(theme.accent, 170));
        canvas.drawPath(rim, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.accent);
        canvas.drawPath(finials, paint);
        // Ground mist blends the silhouette's foot into the background.
        paint.setShader(mist);
        // The mist spans 22dp above the ground to 4dp below it, matching the mist gradient's ends.
        canvas.drawRect(cx - unit * 2.6f, groundY - dp(22), cx + unit * 2.6f, groundY + dp(4), paint);
        paint.setShader(null);
        paint.setShader(moonGlow);
        canvas.drawCircle(moonX, moonY, moonR * 4.2f, paint);
        paint.setShader(null);
        paint.setColor(Ui.mix(theme.accent, 0xFFFFF2CC, 0.45f));
        canvas.drawPath(moon, paint);
    }

    @Override
    public void drawMoving(Canvas canvas, int w, int h, float t, boolean animating, boolean rtl, Theme theme) {
        // Moving geometry depends on the same cached build, so it is checked here too in case this
        // layer is drawn alone.
        ensure(w, h, rtl, theme);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        int starLight = Ui.mix(theme.text, theme.accent, 0.35f);
        for (int i = 0; i < starX.length; i++) {
            // Each star twinkles at 0.5 to 0.7 radians per second with its own phase; tw runs from
            // 0.1 to 1.0 and rests at 0.8 when not animating.
            float tw = animating ? 0.55f + 0.45f * (float) Math.sin((0.5f + starPhase[i] * 0.2f) * t + starPhase[i] * 6.283f) : 0.8f;
            // Alpha 40 + tw * 120 spans 52 to 160; the resting tw of 0.8 gives 136.
            paint.setColor(Ui.withAlpha(starLight, (int) (40 + tw * 120f)));
            canvas.drawCircle(starX[i], starY[i], starR[i], paint);
        }

        if (builtRamadan) {
            for (int i = 0; i < bulbX.length; i++) {
                // Bulbs pulse with a phase step of 1.9 radians from one bulb to the next; val runs
                // from 0 to 1 and rests at 0.8.
                float val = animating ? 0.5f + 0.5f * (float) Math.sin(1.3f * t + i * 1.9f) : 0.8f;
                // Alpha 90 + val * 165 spans 90 to 255; at rest it is 90 + 132 = 222.
                paint.setColor(Ui.withAlpha(0xFFFFE9A8, (int) (90 + val * 165f)));
                canvas.drawCircle(bulbX[i], bulbY[i], dp(1.7f), paint);
            }
        }
        // Windows brighter than the still layer's base alpha get an extra gradient pass.
        int windowAlpha = animating ? (int) (165 + 35 * Math.sin(0.7f * t)) : WINDOWS_REST;
        // Animated alpha runs from 130 to 200, so extra runs from 0 to 70; at rest, 185 - 130 =
        // 55.
        int extra = windowAlpha - WINDOWS_LOW;
        // Rescales the extra to the 125 alpha steps left above the base: at rest round(55 * 255 /
        // 125) = 112, at the peak round(70 * 255 / 125) = 143.
        int scale = Math.round(extra * 255f / (255 - WINDOWS_LOW));
        // At the low point of the sine, scale is 0 and the pass is skipped, leaving only the still
        // layer's windows.
        if (scale > 0) {
            paint.setShader(windowsLight);
            // Set after the shader, so this alpha scales the gradient's own alpha.
            paint.setAlpha(scale);
            canvas.drawPath(windows, paint);
            paint.setShader(null);
        }

        // Small lanterns hanging in the arcade's bays.
        if (builtFace == ARCADE) {
            // One lantern per arcade bay, i from -2 to 2 at bay pitch 0.52; ly(0.70) is each
            // arch's apex, since the arches stand on -0.03 and are 0.73 units tall.
            for (int i = -2; i <= 2; i++) {
                float swing = animating ? 1.6f * (float) Math.sin(0.5f * t + i * 1.3f) : 0f;
                float glow = animating ? 0.78f + 0.22f * (float) Math.sin(0.8f * t + i * 2.1f) : 0.85f;
                canvas.save();
                canvas.translate(lx(i * 0.52f), ly(0.70f));
                // The 0.62 scale also shortens the 13dp string and the lantern body, but the swing
                // angle in degrees stays the same.
                canvas.scale(0.62f, 0.62f);
                drawLantern(canvas, 0, dp(13), swing, glow, AMBER, theme);
                canvas.restore();
            }
        }
        // Only the first lanternCount slots are drawn; in Ramadan, lantern i uses GLASS[i], so the
        // index stays within its five entries.
        for (int i = 0; i < lanternCount; i++) {
            // Swing is an angle in degrees, at most 2.4 either way; glow runs from 0.5 to 1.0 and
            // rests at 0.85.
            float swing = animating ? 2.4f * (float) Math.sin(0.55f * t + lanternPhase[i]) : 0f;
            float glow = animating ? 0.75f + 0.25f * (float) Math.sin(0.9f * t + lanternPhase[i] * 1.7f) : 0.85f;
            drawLantern(canvas, lanternX[i], lanternDrop[i], swing, glow,
                    builtRamadan ? GLASS[i] : AMBER, theme);
        }
    }

    /**
     * Rotates about (x, 0) so the string pivots at the top edge, then translates to the string's
     * end, where the lantern path's local origin hangs.
     */
    private void drawLantern(Canvas canvas, float x, float dropLen, float swing, float glow, int glass, Theme theme) {
        float s = lanternSize;
        canvas.save();
        canvas.rotate(swing, x, 0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Ui.withAlpha(theme.accent, 150));
        canvas.drawLine(x, 0f, x, dropLen, paint);
        canvas.translate(x, dropLen);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(lanternGlow);
        // Glow scales the shader alpha; at the resting 0.85 this is 216.
        paint.setAlpha((int) (255 * glow));
        canvas.drawCircle(0f, 0.52f * s, 1.7f * s, paint);
        paint.setShader(null);
        // Amber glass is kept lighter than the colored Ramadan glass, at 150 against 185 before
        // the glow factor.
        paint.setColor(Ui.withAlpha(glass, (int) ((glass == AMBER ? 150 : 185) * glow)));
        canvas.drawPath(lanternGlass, paint);
        paint.setColor(theme.accent);
        canvas.drawPath(lanternFrame, paint);
        canvas.restore();
    }

    /** Lattice pattern used behind each face. */
    private static int patternOf(int face) {
        // DOMES and TOWN get ROSETTES, ARCADE gets TRELLIS, and MOSQUE, KAABA and any other value
        // get STARS.
        return face == DOMES || face == TOWN ? ROSETTES : face == ARCADE ? TRELLIS : STARS;
    }

    /**
     * Records the cache key first, then rebuilds every path, shader and position for the current
     * face; ensure decides when this runs.
     */
    private void build(int w, int h, boolean rtl, Theme theme) {
        built = true;
        builtW = w;
        builtH = h;
        builtRtl = rtl;
        builtRamadan = ramadan;
        builtFace = theme.face;
        pattern = patternOf(builtFace);
        unit = dp(MOSQUE_UNIT_DP);
        groundY = dp(GROUND_DP);
        cx = w / 2f;
        // Rewound rather than replaced, so the same Path objects are refilled; each face builder
        // only appends to them.
        far.rewind();
        near.rewind();
        rim.rewind();
        windows.rewind();
        finials.rewind();
        cloth.rewind();
        clothSide.rewind();
        gold.rewind();
        wall.rewind();
        switch (builtFace) {
            case ARCADE:
                buildArcade();
                break;
            case KAABA:
                buildKaaba();
                break;
            case TOWN:
                buildTown();
                break;
            case DOMES:
                buildDomes();
                break;
            default:
                buildMosque();
                break;
        }

        // Lanterns hang from the top edge, counted from the end edge (mirrored under RTL).
        lanternSize = dp(30);
        // Non-Ramadan scenes use the first three slots, 84, 150 and 214 dp from the edge.
        lanternCount = ramadan ? 5 : 3;
        float[] bx = {dp(84), dp(150), dp(214), dp(34), dp(264)};
        float[] bl = {dp(18), dp(38), dp(10), dp(30), dp(24)};
        for (int i = 0; i < 5; i++) {
            // Without RTL the offsets are measured from the right edge (w - bx); with RTL from the
            // left, which mirrors the row.
            lanternX[i] = builtRtl ? bx[i] : w - bx[i];
            lanternDrop[i] = bl[i];
        }
        if (ramadan) buildGarland(w);

        // The lantern shape and its glow are rebuilt on every build because both scale with
        // lanternSize.
        buildLantern(lanternSize);
        lanternGlow = new RadialGradient(0, lanternSize * 0.52f, lanternSize * 1.7f,
                Ui.withAlpha(AMBER, 70), 0x00F4CE73, Shader.TileMode.CLAMP);

        // Crescent: a disc minus an offset disc.
        moonR = dp(ramadan ? 19f : 15f);
        // With unit at 132dp, the moon sits 163.28dp from center on most faces (1.04 units plus
        // 26dp), or 81.84dp on the arcade; it goes left under RTL.
        float moonSide = builtFace == ARCADE ? 0.62f * unit : 1.04f * unit + dp(26);
        moonX = rtl ? cx - moonSide : cx + moonSide;
        moonY = dp(builtFace == ARCADE ? 44 : 52);
        Path disc = new Path(), cut = new Path();
        disc.addCircle(moonX, moonY, moonR, Path.Direction.CW);
        // The cut disc sits toward the moon's side and slightly up, so the crescent opens outward,
        // away from center.
        cut.addCircle(moonX + (rtl ? -1 : 1) * moonR * 0.42f, moonY - moonR * 0.18f,
                moonR * 0.86f, Path.Direction.CW);
        moon.rewind();
        // moon now holds only the crescent; the optional star is appended below as a separate
        // closed contour.
        moon.op(disc, cut, Path.Op.DIFFERENCE);
        if (ramadan) {
            // Five-pointed star inside the crescent's opening.
            float sx = moonX + (rtl ? -1 : 1) * moonR * 0.60f, sy = moonY - moonR * 0.14f, rOut = moonR * 0.27f;
            // Ten vertices every 36 degrees from the top, with outer radius rOut on even steps and
            // 0.42 * rOut on odd ones, give a five-pointed star.
            for (int p = 0; p < 10; p++) {
                double a = -Math.PI / 2 + p * Math.PI / 5;
                float r = (p % 2 == 0 ? rOut : rOut * 0.42f);
                float px = sx + (float) Math.cos(a) * r, py = sy + (float) Math.sin(a) * r;
                if (p == 0) moon.moveTo(px, py);
                else moon.lineTo(px, py);
            }
            moon.close();
        }
        // The town gets a wide, flattened glow on the ground; the other faces a round glow above the domes.
        if (builtFace == TOWN) {
            // The town glow is centered on the ground and squashed vertically to 0.46 in still();
            // the other faces get an unsquashed glow centered 0.45 units above the ground.
            glowSquash = 0.46f;
            domeGlow = new RadialGradient(cx, groundY, 2.5f * unit,
                    new int[]{Ui.withAlpha(theme.accent, 170), Ui.withAlpha(theme.accent, 70),
                            0}, new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
        } else {
            glowSquash = 1f;
            // The Kaaba and arcade faces get a stronger center alpha (78 instead of 58) under
            // their wider silhouettes.
            boolean wide = builtFace == KAABA || builtFace == ARCADE;
            domeGlow = new RadialGradient(cx, groundY - 0.45f * unit, 1.9f * unit,
                    new int[]{Ui.withAlpha(theme.accent, wide ? 78 : 58), Ui.withAlpha(theme.accent, wide ? 24 : 18),
                            0}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        }
        moonGlow = new RadialGradient(moonX, moonY, moonR * 4.2f,
                Ui.withAlpha(theme.accent, 46), 0, Shader.TileMode.CLAMP);
        // Haze mixes bg and bg2 by the ground's share of the height; max(1, h) keeps a zero height
        // from dividing by zero.
        int haze = Ui.mix(theme.bg, theme.bg2, groundY / Math.max(1f, h));
        // The mist fades from transparent haze 22dp above the ground to opaque haze 4dp below it.
        mist = new LinearGradient(0, groundY - dp(22), 0, groundY + dp(4),
                Ui.withAlpha(haze, 0), haze, Shader.TileMode.CLAMP);
        windowsLight = new LinearGradient(0, groundY - dp(22), 0, groundY + dp(4),
                AMBER, 0x00F4CE73, Shader.TileMode.CLAMP);

        // Stars avoid the buildings and the moon (up to 12 tries each).
        Region clip = new Region(0, 0, w, (int) (groundY + dp(4))), occupied = new Region();
        // occupied collects the filled silhouettes, clipped to the sky band; setPath returns false
        // for an empty result, and that path is then skipped.
        Region shape = new Region();
        for (Path path : new Path[]{far, wall, near, cloth, clothSide})
            if (!path.isEmpty() && shape.setPath(path, clip)) occupied.op(shape, Region.Op.UNION);
        // Each star draws up to 12 spots in the top 176dp; if all of them hit a building or lie
        // within 1.5 moon radii of the moon, the last spot is kept.
        for (int i = 0; i < starX.length; i++) {
            for (int attempt = 0; attempt < 12; attempt++) {
                starX[i] = rnd.nextFloat() * w;
                starY[i] = rnd.nextFloat() * dp(176);
                if (!occupied.contains((int) starX[i], (int) starY[i])
                        && Math.hypot(starX[i] - moonX, starY[i] - moonY) > moonR * 1.5f) break;
            }
            // Radius from 0.6 to 1.5 dp; the phase in [0, 1) sets both twinkle offset and speed in
            // drawMoving.
            starR[i] = dp(0.6f + rnd.nextFloat() * 0.9f);
            starPhase[i] = rnd.nextFloat();
        }
    }

    /** Ramadan garland: sagging swags across the top edge with pennants and bulbs. */
    private void buildGarland(int w) {
        // Rewinds the garland and all pennants so repeated builds do not stack copies.
        garland.rewind();
        for (Path pennant : pennants) pennant.rewind();
        int bCount = SWAGS, pCount = PENNANTS;
        // The width is split into four swags, each sagging 16dp at its middle.
        float span = w / (float) bCount, sag = dp(16), pennantWide = dp(5.5f), pennantLen = dp(12);
        int b = 0;
        for (int s = 0; s < bCount; s++) {
            float x0 = s * span;
            garland.moveTo(x0, 0);
            // A quadratic with its control point at 2 * sag peaks at sag below the top edge, since
            // y(t) = 4 * sag * t * (1 - t).
            garland.quadTo(x0 + span / 2f, 2f * sag, x0 + span, 0);
            for (int p = 0; p < pCount; p++) {
                // Pennants sit at t = (p + 0.5) / 7, the middle of seven equal slices of each
                // swag.
                float t = (p + 0.5f) / pCount;
                // Point on the wire from the same curve formula; at t = 0.5 this is sag below the
                // top.
                float px = x0 + t * span, py = 4f * sag * t * (1f - t);
                // The derivative of the curve gives the tangent (span, 4 * sag * (1 - 2t)); it is
                // normalized below for the pennant base.
                float dx = span, dy = (1f - 2f * t) * (4f * sag);
                float len = (float) Math.hypot(dx, dy), ux = dx / len, uy = dy / len;
                // Index (s * 7 + p) % 4 deals consecutive pennants across the four color paths.
                Path pennant = pennants[(s * pCount + p) % pennants.length];
                // Triangle hanging from the wire, its base along the wire's tangent.
                pennant.moveTo(px - ux * pennantWide, py - uy * pennantWide);
                // The base runs along the tangent for pennantWide on each side of the point on the
                // wire.
                pennant.lineTo(px + ux * pennantWide, py + uy * pennantWide);
                // The tip lies along the normal (-uy, ux), which points down in canvas coordinates
                // since ux is positive.
                pennant.lineTo(px - uy * pennantLen, py + ux * pennantLen);
                pennant.close();
                // Six bulbs per swag at t = p / 7 for p from 1 to 6, which fills exactly 24 slots
                // over four swags.
                if (p > 0) {     // bulbs between neighboring pennants
                    float bq = (float) p / pCount;
                    bulbX[b] = x0 + bq * span;
                    // Same curve height at bq, placed 2.5dp below the wire.
                    bulbY[b] = (1f - bq) * (4f * sag * bq) + dp(2.5f);
                    b++;
                }
            }
        }
    }

    private float density() {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /** Lattice alpha: faint near the center, stronger toward the edges. */
    private static int strength(float x, float y, float cx, float cy, float maxR) {
        // Distance from the lattice center over the half diagonal, with vertical offsets stretched
        // by 1.35, so equal-alpha lines are flattened ellipses.
        float d = (float) Math.hypot(x - cx, (y - cy) * 1.35f) / maxR;
        // Maps d from 0.18 to 0.90 onto 0 to 1, clamped.
        float a = Math.max(0f, Math.min(1f, (d - 0.18f) / 0.72f));
        // Smoothstep easing, 3a² - 2a³, so the alpha ramps gently at both ends.
        float curve = (3f - 2f * a) * (a * a);
        // Alpha runs from 8 near the center to 50 past d = 0.9; d = 0.54 gives a = 0.5, curve 0.5
        // and alpha 29.
        return (int) (curve * 42f + 8f);
    }

    private float lx(float u) {
        return cx + unit * u;
    }

    private float ly(float v) {
        return groundY - unit * v;
    }

    /**
     * Row of distant roofs (some domed), mirrored to both sides.
     */
    private void farRoofs(float fromU, float toU, int seed) {
        // Seeded per face, so each face always gets the same roof row.
        Random rr = new Random(seed);
        float u = fromU;
        while (u < toU) {
            // Roof widths 0.13 to 0.30 units and heights 0.08 to 0.21; nextInt(3) == 0 domes about
            // one roof in three.
            float w = 0.13f + rr.nextFloat() * 0.17f;
            float v = 0.08f + rr.nextFloat() * 0.13f;
            boolean domed = rr.nextInt(3) == 0;
            for (int side = -1; side <= 1; side += 2) {
                // The right copy starts at u; the left copy ends at -u, so both sides mirror
                // around center.
                float bx = side > 0 ? u : -u - w;
                far.addRect(lx(bx), ly(v), lx(bx + w), ly(-0.02f), Path.Direction.CW);
                if (domed) {
                    dome(far, null, bx + w / 2f, v, w * 0.38f, w * 0.42f);
                }
            }
            // Only each roof's start is checked against toU, so the last roof may reach past it.
            u += w + 0.012f;
        }
    }

    /**
     * Mosque: prayer hall with a central drum and dome, two smaller side domes and two minarets.
     */
    private void buildMosque() {
        // Far roofs begin at 1.18 units, just outside the 1.2-unit far hall block.
        farRoofs(1.18f, 2.10f, 11);
        far.addRect(lx(-1.2f), ly(0.20f), lx(1.2f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(-0.86f), ly(0.30f), lx(0.86f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(-0.27f), ly(0.40f), lx(0.27f), ly(0.28f), Path.Direction.CW);
        near.addRect(lx(-0.36f), ly(0.45f), lx(0.36f), ly(0.38f), Path.Direction.CW);
        // Crenellations along the roof, left out behind the drum.
        for (float x = -0.84f; x < 0.84f; x += 0.070f)
            if (Math.abs(x + 0.0225f) < 0.30f) continue;
            else near.addRect(lx(x), ly(0.325f), lx(x + 0.045f), ly(0.29f),
                        Path.Direction.CW);
        // The main dome sits on the drum block whose top is at 0.45 units; the fill goes to near
        // and the curve alone to rim for the outline stroke.
        dome(near, rim, 0, 0.45f, 0.36f, 0.40f);          // main dome on its drum
        dome(near, rim, -0.60f, 0.30f, 0.17f, 0.19f);
        dome(near, rim, 0.60f, 0.30f, 0.17f, 0.19f);
        finial(0, 0.85f, 0.050f);
        finial(-0.60f, 0.49f, 0.030f);
        finial(0.60f, 0.49f, 0.030f);
        for (int side = -1; side <= 1; side += 2) {
            minaret(side * 1.04f);
        }
        // Windows: central portal, side arches, and small arches in the drum.
        arch(windows, 0, 0.0f, 0.24f, 0.27f);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) arch(windows, side * (0.42f + i * 0.14f), 0.07f, 0.065f, 0.15f);
        }
        for (int i = -2; i <= 2; i++) arch(windows, i * 0.12f, 0.395f, 0.040f, 0.045f);
    }

    /**
     * Domes: a large round dome with two smaller ones and four pencil minarets.
     */
    private void buildDomes() {
        // Roofs start at 1.52 units, beyond the outer pencil minarets at ±1.34.
        farRoofs(1.52f, 2.12f, 21);
        far.addRect(lx(-1.42f), ly(0.17f), lx(1.42f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(-0.84f), ly(0.260f), lx(0.84f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(-0.46f), ly(0.44f), lx(0.46f), ly(0.24f),
                Path.Direction.CW);
        // Round domes instead of onion domes; each finial is placed at the dome base plus its
        // height, for example 0.44 + 0.34 = 0.78.
        roundDome(near, rim, 0, 0.44f, 0.40f, 0.34f);
        roundDome(near, rim, -0.62f, 0.26f, 0.21f, 0.17f);
        roundDome(near, rim, 0.62f, 0.26f, 0.21f, 0.17f);
        finial(0, 0.78f, 0.045f);
        finial(-0.62f, 0.43f, 0.028f);
        finial(0.62f, 0.43f, 0.028f);
        for (int side = -1; side <= 1; side += 2) {
            pencil(near, side * 1.02f, 1.0f);
            pencil(near, side * 1.34f, 0.76f);
        }
        arch(windows, 0, 0.0f, 0.20f, 0.21f);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 4; i++) arch(windows, side * (0.24f + i * 0.15f), 0.06f, 0.060f, 0.13f);
        }
        for (int i = -3; i <= 3; i++) arch(windows, i * 0.11f, 0.30f, 0.045f, 0.09f);
    }

    /**
     * Arcade: a wall pierced by five tall arches, a cornice above, and a tower on each end; a small
     * mosque shows through the arches.
     */
    private void buildArcade() {
        // Near roofs here (0.30 to 1.24) show through the arch openings and at the sides of the
        // wall.
        farRoofs(0.30f, 1.24f, 5);
        // Distant dome and minaret seen through the arches.
        dome(far, null, -0.06f, 0.10f, 0.12f, 0.17f);
        far.addRect(lx(-0.20f), ly(0.10f), lx(0.20f), ly(-0.02f), Path.Direction.CW);
        far.addRect(lx(0.10f), ly(0.46f), lx(0.14f), ly(-0.02f), Path.Direction.CW);
        far.moveTo(lx(0.092f), ly(0.46f));
        far.lineTo(lx(0.120f), ly(0.54f));
        far.lineTo(lx(0.148f), ly(0.46f));
        far.close();
        // Wall minus the arch openings.
        Path gate = new Path(), arches = new Path();
        // Wall block from just below the ground to the arcade top, before the openings are cut
        // out.
        gate.addRect(lx(-ARCADE_HALF), ly(ARCADE_TOP), lx(ARCADE_HALF), ly(-0.02f), Path.Direction.CW);
        for (int i = -2; i <= 2; i++) {
            // Five openings at bay pitch 0.52, each 0.45 wide (bay minus pillar); the outermost
            // reaches 1.04 + 0.225 = 1.265, inside the 1.3 half-width.
            arch(arches, i * ARCADE_BAY, -0.03f, ARCADE_BAY - ARCADE_PILLAR, ARCADE_ARCH + 0.03f);
            arch(rim, i * ARCADE_BAY, -0.03f, ARCADE_BAY - ARCADE_PILLAR, ARCADE_ARCH + 0.03f);
        }
        // wall is drawn filled, so only the pillars and spandrels are left solid and the far layer
        // shows through the arches.
        wall.op(gate, arches, Path.Op.DIFFERENCE);
        // Capitals on the pillars, with a round window above each inner pillar.
        for (int i = -3; i <= 2; i++) {
            // x = (i + 0.5) * 0.52 gives the six pillar lines from -1.30 to 1.30, between and
            // outside the five openings.
            float x = (i + 0.5f) * ARCADE_BAY;
            near.addRect(lx(x - 0.052f), ly(0.385f), lx(x + 0.052f), ly(0.35f), Path.Direction.CW);
            // The i range -2..1 leaves out the two end pillars, so only the four inner pillars get
            // a round window.
            if (i > -3 && i < 2) windows.addCircle(lx(x), ly(0.63f), 0.024f * unit, Path.Direction.CW);
        }
        // Cornice and crenellations.
        near.addRect(lx(-ARCADE_HALF - 0.02f), ly(0.875f), lx(ARCADE_HALF + 0.02f), ly(ARCADE_TOP - 0.004f),
                Path.Direction.CW);
        // Merlons 0.05 wide every 0.085 units along the cornice.
        for (float x = -ARCADE_HALF + 0.01f; x < ARCADE_HALF - 0.04f; x += 0.085f)
            near.addRect(lx(x), ly(ARCADE_TOP + 0.075f), lx(x + 0.05f), ly(ARCADE_TOP + 0.03f), Path.Direction.CW);
        rim.moveTo(lx(-ARCADE_HALF), ly(0.82f));
        rim.lineTo(lx(ARCADE_HALF), ly(0.82f));
        // Domed towers at both ends.
        for (int side = -1; side <= 1; side += 2) {
            // Towers stand 0.08 units beyond each end of the wall.
            float x = side * (ARCADE_HALF + 0.08f);
            near.addRect(lx(x - 0.10f), ly(0.88f), lx(x + 0.10f), ly(-0.02f), Path.Direction.CW);
            near.addRect(lx(x - 0.120f), ly(0.905f), lx(x + 0.120f), ly(0.87f),
                    Path.Direction.CW);
            dome(near, rim, x, 0.905f, 0.085f, 0.120f);
            finial(x, 1.025f, 0.026f);
            arch(windows, x, 0.52f, 0.050f, 0.120f);          // upper window
            arch(windows, x, 0.20f, 0.050f, 0.120f);          // lower window
        }
    }

    /**
     * Town: houses, a small domed mosque with a minaret, a domed house and palms.
     */
    private void buildTown() {
        // Far row with two far pencil minarets; pencil() adds no finial or window for paths other
        // than near.
        farRoofs(1.30f, 2.12f, 33);
        far.addRect(lx(-1.35f), ly(0.13f), lx(1.35f), ly(-0.02f), Path.Direction.CW);
        pencil(far, -1.72f, 0.50f);
        pencil(far, 1.62f, 0.44f);
        dome(far, null, 0.02f, 0.13f, 0.13f, 0.15f);
        // Small mosque with dome and minaret.
        near.addRect(lx(-1.0f), ly(0.27f), lx(-0.22f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(-0.82f), ly(0.330f), lx(-0.40f), ly(0.250f),
                Path.Direction.CW);
        dome(near, rim, -0.61f, 0.33f, 0.24f, 0.30f);
        finial(-0.61f, 0.63f, 0.036f);
        minaret(-1.13f);
        for (int i = 0; i < 4; i++) arch(windows, -0.91f + i * 0.20f, 0.06f, 0.060f, 0.14f);
        // Flat-roofed houses.
        near.addRect(lx(-0.22f), ly(0.15f), lx(0.10f), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(0.10f), ly(0.22f), lx(0.34f), ly(-0.02f), Path.Direction.CW);
        roundDome(near, null, 0.22f, 0.22f, 0.09f, 0.07f);
        windows.addRect(lx(-0.14f), ly(0.10f), lx(-0.10f), ly(0.05f), Path.Direction.CW);
        windows.addRect(lx(0.16f), ly(0.15f), lx(0.20f), ly(0.09f), Path.Direction.CW);
        windows.addRect(lx(0.25f), ly(0.15f), lx(0.29f), ly(0.09f), Path.Direction.CW);
        // Larger domed building.
        near.addRect(lx(0.42f), ly(0.21f), lx(0.98f), ly(-0.02f), Path.Direction.CW);
        roundDome(near, rim, 0.70f, 0.21f, 0.19f, 0.17f);
        finial(0.70f, 0.38f, 0.028f);
        pencil(near, 1.1f, 0.74f);
        for (int i = 0; i < 3; i++) {
            arch(windows, 0.53f + i * 0.17f, 0.05f, 0.055f, 0.11f);
        }
        // The last argument sets which side the palm leans toward: 1 or -1.
        palm(0.38f, 0.40f, 1);
        palm(-1.40f, 0.34f, -1);
        palm(1.36f, 0.30f, 1);
    }

    /** Kaaba: the draped cube between colonnaded courtyard buildings and minarets. */
    private void buildKaaba() {
        // Courtyard buildings with two rows of arches, and minarets.
        for (int side = -1; side <= 1; side += 2) {
            // Courtyard blocks span 0.62 to 2.14 units on each side of center.
            float ox0 = side > 0 ? 0.62f : -2.14f, ox1 = side > 0 ? 2.14f : -0.62f;
            far.addRect(lx(ox0), ly(0.215f), lx(ox1), ly(-0.02f), Path.Direction.CW);
            far.addRect(lx(side > 0 ? 0.78f : -2.02f), ly(0.37f),
                    lx(side > 0 ? 2.02f : -0.78f), ly(0.20f), Path.Direction.CW);
            for (int i = 0; i < 9; i++)
                arch(windows, side * (0.72f + i * 0.165f), 0.035f, 0.070f, 0.13f);
            for (int i = 0; i < 8; i++)
                arch(windows, side * (0.86f + i * 0.150f), 0.240f, 0.050f, 0.085f);
            pencil(near, side * 0.98f, 0.94f);
            pencil(near, side * 1.60f, 0.74f);
        }
        final float faceL = -0.40f, faceR = 0.15f, sideR = 0.41f;
        final float base = 0.02f, top = 0.74f, sideTop = 0.69f, lift = 0.045f;
        // Heights on the side face: the front's, scaled so the top meets sideTop, raised by lift.
        final float slope = (sideTop - lift) / top;
        // The front face runs from -0.40 to 0.15 units and the side face continues to 0.41 in
        // perspective.
        near.addRect(lx(faceL - 0.03f), ly(0.03f), lx(faceR), ly(-0.02f), Path.Direction.CW);   // plinth
        cloth.moveTo(lx(faceL), ly(base));
        cloth.lineTo(lx(faceL), ly(top));
        cloth.lineTo(lx(faceR), ly(top));
        cloth.lineTo(lx(faceR), ly(base));
        cloth.close();
        clothSide.moveTo(lx(faceR), ly(base));
        clothSide.lineTo(lx(faceR), ly(top));
        clothSide.lineTo(lx(sideR), ly(sideTop));
        // Side-face heights are front heights times slope plus lift; slope = (0.69 - 0.045) /
        // 0.74, about 0.872, so the base moves up to about 0.062 and the top meets 0.69.
        clothSide.lineTo(lx(sideR), ly(base * slope + lift));
        clothSide.close();
        float bandT = 0.50f, bandB = 0.585f;
        gold.moveTo(lx(faceL), ly(bandT));
        gold.lineTo(lx(faceL), ly(bandB));
        gold.lineTo(lx(faceR), ly(bandB));
        // The gold band follows the same mapping on the side face: its bottom at 0.585 becomes
        // about 0.555 and its top at 0.50 about 0.481.
        gold.lineTo(lx(sideR), ly(bandB * slope + lift));
        gold.lineTo(lx(sideR), ly(bandT * slope + lift));
        gold.lineTo(lx(faceR), ly(bandT));
        gold.close();
        // Door curtain.
        gold.addRect(lx(faceR - 0.215f), ly(0.37f), lx(faceR - 0.075f), ly(0.10f), Path.Direction.CW);
        // Outline of both faces plus the shared front edge as a separate stroke, drawn by the rim
        // stroke in still().
        rim.moveTo(lx(faceL), ly(0.03f));
        rim.lineTo(lx(faceL), ly(top));
        rim.lineTo(lx(faceR), ly(top));
        rim.lineTo(lx(sideR), ly(sideTop));
        rim.lineTo(lx(sideR), ly(0.03f + lift));
        rim.moveTo(lx(faceR), ly(top));
        rim.lineTo(lx(faceR), ly(0.03f));
    }

    /** Half-round dome; {@code fill} is closed, {@code outline} (if given) gets only the curve. */
    private void roundDome(Path fill, Path outline, float x, float base, float rx, float ry) {
        // Appends the same two cubics to fill and, if given, to outline; only fill is closed, so
        // the outline stays an open arc.
        for (Path path : new Path[]{fill, outline}) {
            if (path != null) {
                path.moveTo(lx(x - rx), ly(base));
                // Control points at 0.56 of each radius approximate a quarter ellipse from the
                // base up to the apex.
                path.cubicTo(lx(x - rx), ly(0.56f * ry + base), lx(x - 0.56f * rx), ly(base + ry), lx(x), ly(base + ry));
                path.cubicTo(lx(0.56f * rx + x), ly(base + ry), lx(x + rx), ly(0.56f * ry + base), lx(x + rx), ly(base));
                if (path == fill) {
                    path.close();
                }
            }
        }
    }

    /** Slim pencil minaret with two balconies and a pointed cap reaching {@code tip}. */
    private void pencil(Path path, float x, float tip) {
        // Shaft top is 0.17 units below the tip; the two balconies sit at 62% and 88% of the shaft
        // height.
        float shaft = tip - 0.17f;
        path.addRect(lx(x - 0.05f), ly(0.1f), lx(x + 0.05f), ly(-0.02f), Path.Direction.CW);
        path.addRect(lx(x - 0.031f), ly(shaft), lx(x + 0.031f), ly(0.08f), Path.Direction.CW);
        path.addRect(lx(x - 0.058f), ly(0.62f * shaft + 0.03f), lx(x + 0.058f), ly(0.62f * shaft), Path.Direction.CW);
        path.addRect(lx(x - 0.05f), ly(0.88f * shaft + 0.028f), lx(x + 0.05f), ly(0.88f * shaft), Path.Direction.CW);
        path.moveTo(lx(x - 0.04f), ly(shaft));
        path.lineTo(lx(x), ly(tip));
        path.lineTo(lx(x + 0.04f), ly(shaft));
        path.close();
        // Finial and window are added only when building into near, so far minarets stay plain
        // silhouettes.
        if (path == near) {
            finial(x, tip, 0.026f);
            windows.addRect(lx(x - 0.01f), ly(0.5f * shaft), lx(x + 0.01f), ly(0.43f * shaft), Path.Direction.CW);
        }
    }

    /** Palm with a curved trunk leaning toward {@code lean} and seven fronds. */
    private void palm(float x, float top, int lean) {
        // The crown is shifted 0.05 units toward lean; the trunk narrows from 0.016 at its base to
        // 0.6 of that at the crown.
        float crown = x + lean * 0.05f;
        near.moveTo(lx(x - 0.016f), ly(-0.02f));
        near.quadTo(lx(x - 0.016f + lean * 0.01f), ly(0.55f * top), lx(crown - 0.6f * 0.016f), ly(top));
        near.lineTo(lx(0.6f * 0.016f + crown), ly(top));
        near.quadTo(lx(x + 0.016f + lean * 0.01f), ly(0.55f * top), lx(0.016f + x), ly(-0.02f));
        near.close();
        for (int i = 0; i < 7; i++) {
            // Seven fronds fanned from -78 to +78 degrees in 26-degree steps.
            double angle = Math.toRadians(i * 26 - 78);
            // The middle frond is 0.17 units long and the outer ones taper to 0.14.
            float len = 0.17f - 0.03f * Math.abs(i - 3) / 3.0f;
            float tipX = (float) Math.sin(angle) * len + crown;
            float tipY = 0.62f * len * (float) Math.cos(angle) + top - 0.075f;
            float ctrlX = 0.55f * len * (float) Math.sin(angle) + crown;
            float ctrlY = (float) Math.cos(angle) * (len * 0.75f) + top + 0.03f;
            near.moveTo(lx(crown), ly(top - 0.012f));
            near.quadTo(lx(ctrlX), ly(0.022f + ctrlY), lx(tipX), ly(tipY));
            near.quadTo(lx(ctrlX), ly(ctrlY - 0.012f), lx(crown), ly(0.012f + top));
            near.close();
        }
    }

    /** Onion-like dome; {@code fill} is closed, {@code outline} (if given) gets only the curve. */
    private void dome(Path fill, Path outline, float x, float base, float rx, float ry) {
        // Same fill/outline scheme as roundDome, but the first control point flares out to 1.2 *
        // rx before pinching in, which gives the onion bulge.
        for (Path path : new Path[]{fill, outline}) {
            if (path != null) {
                path.moveTo(lx(x - rx), ly(base));
                path.cubicTo(lx(x - 1.2f * rx), ly(0.52f * ry + base), lx(x - 0.28f * rx), ly(0.7f * ry + base), lx(x),
                        ly(base + ry));
                path.cubicTo(lx(0.28f * rx + x), ly(0.7f * ry + base), lx(1.2f * rx + x), ly(0.52f * ry + base),
                        lx(x + rx), ly(base));
                if (path == fill) {
                    path.close();
                }
            }
        }
    }

    /** Mast topped by a small crescent. */
    private void finial(float x, float y, float size) {
        // The mast rises 0.9 * size units above y and is drawn 1.4dp wide, whatever the unit.
        float mast = size * 0.9f;
        finials.addRect(lx(x) - dp(0.7f), ly(y + mast), lx(x) + dp(0.7f), ly(y - 0.01f), Path.Direction.CW);
        // Crescent radius in pixels, 0.42 * size units.
        float r = size * 0.42f * unit;
        float px = lx(x);
        // Center one radius above the mast top, so the disc rests on the mast.
        float py = ly(y + mast) - r;
        Path disc = new Path();
        Path cut = new Path();
        Path crescent = new Path();
        disc.addCircle(px, py, r, Path.Direction.CW);
        // The cut disc is offset straight up, so each finial crescent opens upward.
        cut.addCircle(px, py - r * 0.42f, r * 0.86f, Path.Direction.CW);
        crescent.op(disc, cut, Path.Op.DIFFERENCE);
        finials.addPath(crescent);
    }

    /** Minaret with base, two balconies, pointed cap and two windows. */
    private void minaret(float x) {
        // Fixed-height minaret: base to 0.13, shaft to 0.80 and cap tip at 0.95 units, with
        // balconies around 0.5 and 0.7.
        near.addRect(lx(x - 0.062f), ly(0.13f), lx(0.062f + x), ly(-0.02f), Path.Direction.CW);
        near.addRect(lx(x - 0.043f), ly(0.8f), lx(x + 0.043f), ly(0.12f), Path.Direction.CW);
        near.addRect(lx(x - 0.074f), ly(0.535f), lx(0.074f + x), ly(0.5f), Path.Direction.CW);
        near.addRect(lx(x - 0.064f), ly(0.725f), lx(0.064f + x), ly(0.695f), Path.Direction.CW);
        near.moveTo(lx(x - 0.05f), ly(0.8f));
        near.lineTo(lx(x), ly(0.95f));
        near.lineTo(lx(x + 0.05f), ly(0.8f));
        near.close();
        finial(x, 0.95f, 0.03f);
        windows.addRect(lx(x - 0.012f), ly(0.62f), lx(x + 0.012f), ly(0.56f), Path.Direction.CW);
        windows.addRect(lx(x - 0.012f), ly(0.42f), lx(x + 0.012f), ly(0.36f), Path.Direction.CW);
    }

    /** Closed pointed arch standing on {@code base}. */
    private void arch(Path path, float x, float base, float width, float height) {
        // The sides rise straight to the spring at 52% of the height, then two quadratics meet at
        // the apex at base + height.
        float half = width / 2f;
        // The control points at 90% of the height over each side give the arch its pointed
        // shoulders.
        float spring = 0.52f * height + base;
        path.moveTo(lx(x - half), ly(base));
        path.lineTo(lx(x - half), ly(spring));
        path.quadTo(lx(x - half), ly(height * 0.9f + base), lx(x), ly(base + height));
        path.quadTo(lx(x + half), ly(height * 0.9f + base), lx(x + half), ly(spring));
        path.lineTo(lx(half + x), ly(base));
        path.close();
    }

    /**
     * Lantern (fanous) around the local origin, hanging downward: glass body, cap, base pan, knobs
     * and two muntins. Built once; per frame it is only rotated and colored.
     */
    private void buildLantern(float s) {
        // Local coordinates with the hanging point at the origin and y growing downward, from the
        // top ring near 0 to the knob at about 1.06 * s.
        lanternGlass.rewind();
        lanternFrame.rewind();
        // Glass body from 0.20s to 0.84s, bulging to 0.42s on each side through the cubic
        // controls.
        lanternGlass.moveTo(-0.24f * s, 0.20f * s);
        lanternGlass.cubicTo(-0.42f * s, 0.36f * s, -0.42f * s, 0.66f * s, -0.20f * s, 0.84f * s);
        lanternGlass.lineTo(0.20f * s, 0.84f * s);
        lanternGlass.cubicTo(0.42f * s, 0.66f * s, 0.42f * s, 0.36f * s, 0.24f * s, 0.20f * s);
        lanternGlass.close();

        // The frame overlaps the glass edges (cap down to 0.21s, pan from 0.83s), so it covers the
        // glass seams when drawn over it.
        lanternFrame.addCircle(0, 0.03f * s, 0.035f * s, Path.Direction.CW); // top ring
        lanternFrame.moveTo(-0.07f * s, 0.07f * s);                       // cap
        lanternFrame.lineTo(0.07f * s, 0.07f * s);
        lanternFrame.lineTo(0.27f * s, 0.21f * s);
        lanternFrame.lineTo(-0.27f * s, 0.21f * s);
        lanternFrame.close();
        lanternFrame.moveTo(-0.22f * s, 0.83f * s);                       // base pan
        lanternFrame.lineTo(0.22f * s, 0.83f * s);
        lanternFrame.lineTo(0.11f * s, 0.95f * s);
        lanternFrame.lineTo(-0.11f * s, 0.95f * s);
        lanternFrame.close();
        lanternFrame.addCircle(0, 1.02f * s, 0.040f * s, Path.Direction.CW); // hanging knob

        // Muntins, at least one pixel wide.
        float muntin = Math.max(1f, dp(0.9f)) / 2f;
        // Two vertical muntins at ±0.13s span the full glass height; the half-width comes from
        // max(1, dp(0.9)) halved.
        lanternFrame.addRect(new RectF(-0.13f * s - muntin, 0.21f * s,
                -0.13f * s + muntin, 0.83f * s), Path.Direction.CW);
        lanternFrame.addRect(new RectF(0.13f * s - muntin, 0.21f * s,
                0.13f * s + muntin, 0.83f * s), Path.Direction.CW);
    }

    /**
     * Converts dp to pixels with the density read on each call.
     */
    private float dp(float v) {
        return v * density();
    }

    /**
     * Process-wide cache of the lattice bitmaps (ALPHA_8), one per pattern, built on demand or in the
     * background.
     */
    private static final class Lattice {
        /**
         * Indexed by pattern constant (0 to 2); forW and forH hold the size each bitmap was made
         * for, and making marks patterns with a queued job.
         */
        private static final Bitmap[] made = new Bitmap[3];
        private static final int[] forW = new int[3], forH = new int[3];
        private static final boolean[] making = new boolean[3];
        /**
         * Callbacks shared by all patterns: whichever job finishes next runs and clears all of
         * them.
         */
        private static final List<Runnable> waiting = new ArrayList<>();

        /**
         * A bitmap counts only for the exact size it was made for; after forget() the sizes match
         * but the slot is null, so this returns null.
         */
        static synchronized Bitmap ready(int w, int h, int pattern) {
            return w == forW[pattern] && h == forH[pattern] ? made[pattern] : null;
        }

        /** Returns the cached bitmap, rasterizing it first if needed; null if that fails. */
        static Bitmap make(int w, int h, float density, int pattern) {
            // Rasterizes outside the lock, so two callers may build the same bitmap at once; the
            // first one stored is kept.
            Bitmap hit = ready(w, h, pattern);
            if (hit != null) return hit;
            Bitmap built;
            // Any Throwable, such as an OutOfMemoryError while allocating, makes this return null,
            // and callers then draw without a lattice.
            try { built = rasterize(w, h, density, pattern); }
            catch (Throwable noMemory) { return null; }
            synchronized (Lattice.class) {
                // Stores the new bitmap only if the slot is empty or for another size; otherwise
                // the bitmap stored in the meantime is returned and this one is dropped.
                if (w != forW[pattern] || h != forH[pattern] || made[pattern] == null) {
                    made[pattern] = built;
                    forW[pattern] = w;
                    forH[pattern] = h;
                }
                return made[pattern];
            }
        }

        static void makeLater(final int w, final int h, final float density, final int pattern, final Runnable ready) {
            synchronized (Lattice.class) {
                // A callback already waiting, as judged by equals, is not added twice; null is
                // used for prefetches that need no cue.
                if (ready != null && !waiting.contains(ready)) waiting.add(ready);
                // At most one job per pattern is queued; later calls only register their callback,
                // which the running job will run.
                if (making[pattern]) return;
                making[pattern] = true;
            }
            // The job goes to Background.draw; the callbacks run on the thread that runs the job.
            Background.draw(new Runnable() {
                @Override
                public void run() {
                    try { make(w, h, density, pattern); }
                    catch (Throwable e) {
                        synchronized (Lattice.class) {
                            making[pattern] = false;
                            waiting.clear();
                        }
                        throw e;
                    }
                    // Copies and clears the waiting list under the lock, then runs the callbacks
                    // outside it so a callback can call back into Lattice.
                    List<Runnable> due;
                    synchronized (Lattice.class) {
                        making[pattern] = false;
                        due = new ArrayList<>(waiting);
                        waiting.clear();
                    }
                    for (Runnable cue : due) cue.run();
                }
            });
        }

        /**
         * Only the bitmaps are dropped; the sizes stay, and ready() returns null until make
         * refills the slot.
         */
        static synchronized void forget() {
            Arrays.fill(made, null);
        }

        private static Bitmap rasterize(int w, int h, float density, int pattern) {
            // One byte of alpha per pixel; the color is applied when still() draws it with the
            // accent paint.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bmp);   // only the paint's alpha ends up in an ALPHA_8 bitmap
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setStyle(Paint.Style.STROKE);
            // Line width is 0.8dp, but never thinner than one pixel.
            ink.setStrokeWidth(Math.max(1f, 0.8f * density));
            ink.setColor(0xFFFFFFFF);
            // Half the cell size in pixels: 37dp, for example 74 pixels at density 2.
            float inset = CELL_DP * density;
            float cx = w / 2f;
            // The pattern centers a little below mid-height, at 56% of the height, and the alpha
            // ramp is measured from there.
            float cy = h * 0.56f;
            // The half diagonal normalizes distances, so a corner of the view has d of about 1
            // before the vertical stretch.
            float maxR = (float) Math.hypot(w / 2f, h / 2f);
            if (pattern == ROSETTES) {
                // Overlapping circles on a hexagonal grid.
                float cell = inset * 2f * 0.52f;
                // Rows √3/2 of a cell apart, with odd rows offset by half a cell, form a hexagonal
                // grid; circles with radius equal to the spacing overlap into rosettes.
                float rowH = (float) Math.sqrt(3) * cell / 2f;
                // Two extra rows and columns, plus starting at -1, carry the pattern past every
                // edge.
                int rows = (int) Math.ceil(h / rowH) + 2;
                int cols = (int) Math.ceil(w / cell) + 2;
                for (int row = -1; row <= rows; row++) {
                    for (int col = -1; col <= cols; col++) {
                        // Java's % keeps the sign, so row -1 gives -1 and is offset like the other
                        // odd rows.
                        float x = col * cell + (row % 2 == 0 ? 0f : cell / 2f);
                        float y = row * rowH;
                        // Rosettes get three quarters of the edge-weighted alpha because their
                        // overlapping circles stack densely.
                        ink.setAlpha(strength(x, y, cx, cy, maxR) * 3 / 4);
                        canvas.drawCircle(x, y, cell, ink);
                    }
                }
            } else {
                Path cell = new Path();
                Path accent = new Path();
                // Full cell of 2 * inset, 74dp, between neighbouring motif centers.
                float cellSize = inset * 2f;
                if (pattern == TRELLIS) {
                    // The trellis diamond's tips reach half a cell, so neighbouring diamonds touch
                    // tip to tip; the accent is a half-size diamond at the same center.
                    float half = cellSize / 2f;
                    cell.moveTo(0, -half);
                    cell.lineTo(half, 0);
                    cell.lineTo(0, half);
                    cell.lineTo(-half, 0);
                    cell.close();
                    float dot = half * 0.50f;
                    accent.moveTo(0, -dot);
                    accent.lineTo(dot, 0);
                    accent.lineTo(0, dot);
                    accent.lineTo(-dot, 0);
                    accent.close();
                } else {
                    // Eight-pointed star: a square overlaid with the same square turned 45 degrees.
                    float half = cellSize / (2f * (float) Math.sqrt(2));
                    // A square of half-width cellSize / (2√2) with a diamond of radius cellSize /
                    // 2 has equal diagonals, forming a regular eight-pointed star whose tips reach
                    // the next cell.
                    float radius = half * (float) Math.sqrt(2);
                    cell.addRect(-half, -half, half, half, Path.Direction.CW);
                    cell.moveTo(0, -radius);
                    cell.lineTo(radius, 0);
                    cell.lineTo(0, radius);
                    cell.lineTo(-radius, 0);
                    cell.close();
                    // The small diamond, 0.11 of a cell in radius, fills the gap at the corner
                    // between four stars.
                    float dot = cellSize * 0.11f;
                    accent.moveTo(0, -dot);
                    accent.lineTo(dot, 0);
                    accent.lineTo(0, dot);
                    accent.lineTo(-dot, 0);
                    accent.close();
                }
                // Two extra cells in each direction keep the pattern past the edges after
                // centering.
                int cols = (int) Math.ceil(w / cellSize) + 2;
                int rows = (int) Math.ceil(h / cellSize) + 2;
                // Integer division puts a cell origin exactly on (cx, cy), so the motif sits at
                // the lattice center.
                float startX = cx - cellSize * (cols / 2);
                float startY = cy - cellSize * (rows / 2);
                for (int row = 0; row <= rows; row++) {
                    for (int col = 0; col <= cols; col++) {
                        float x = startX + col * cellSize;
                        float y = startY + row * cellSize;
                        ink.setAlpha(strength(x, y, cx, cy, maxR));
                        canvas.save();
                        canvas.translate(x, y);
                        canvas.drawPath(cell, ink);
                        canvas.restore();
                        // The star pattern puts its small diamond between the stars.
                        if (pattern != TRELLIS) x += cellSize / 2f;
                        if (pattern != TRELLIS) y += cellSize / 2f;
                        ink.setAlpha(strength(x, y, cx, cy, maxR));
                        canvas.save();
                        canvas.translate(x, y);
                        canvas.drawPath(accent, ink);
                        canvas.restore();
                    }
                }
            }
            // The caller owns the new bitmap; make stores it in the cache or drops it.
            return bmp;
        }
    }
}
