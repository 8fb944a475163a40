package com.lanlanex.tv.theme;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.lanlanex.tv.theme.islamic.IslamicScene;
import com.lanlanex.tv.theme.scenes.FramesScene;
import com.lanlanex.tv.theme.scenes.GamingScene;
import com.lanlanex.tv.theme.scenes.GuestsScene;
import com.lanlanex.tv.theme.scenes.KidsScene;
import com.lanlanex.tv.theme.scenes.Scene;
import com.lanlanex.tv.ui.Ui;

/**
 * Plays the active Theme's scene behind everything else.
 *
 * A scene that knows which area moves ({@link Scene.Layered}) is drawn in
 * two halves:
 *
 *  - the STILL half, full screen, drawn on a hardware layer and repainted
 *    only when the scene reports that it changed;
 *  - the MOVING half, above it, sized to the band the scene asks for and
 *    redrawn at the current pace.
 *
 * Any other scene is drawn whole by the moving view, with the ground
 * gradient under it and the vignette over it.
 *
 * The pace adapts: frames that keep arriving late step it down, a long run
 * of punctual frames steps it back up, and a machine that is still late at
 * the slowest pace stops animating for a while.
 */
public final class SceneView extends FrameLayout {

    /** The frame intervals to step through, fastest first. */
    private static final long[] PACE_MS = {
            33, 50, 66, 100, 160
    };

    /** Where the pace starts for the next theme -- a measurement survives a theme change. */
    private static int keptPace;

    /**
     * Compared with the smoothed lateness, not one frame. At a 33 ms ask with frames every 83 ms,
     * each frame is 50 ms over. The smoothed value passes 30 after about nine frames, but the step
     * waits for more than 20.
     */
    private static final float LATE_MS = 30;    /** a frame later than the ask by this is struggling */
    private static final int HOPELESS_FRAMES = 60;  /** ...consistently, at the slowest pace */
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, half an hour of uptime.
     */
    private static final long STILL_MS = 30 * 60 * 1000;    /** ...and stays still this long */
    private static final long QUIET_MS = 900;   /** how long an owner move holds things back */
    /**
     * This is static, so a new theme or a new SceneView also stays still until uptime passes it.
     */
    private static long stillUntil;             /** kept across themes, like keptPace */

    private final long start = System.currentTimeMillis();

    private Theme theme;
    private Scene scene;
    private Scene.Layered layered;
    private Still still;
    private Moving moving;
    private boolean rtl = true; /** laid out right-to-left. */
    /* Whether the scene animates; decided again at every setTheme, and
     * switched off when this machine proves too slow. */
    private boolean animate = true;
    private long asked = PACE_MS[0];    /** the interval last asked for */

    /** Uptime of the last frame, 0 when there is none to measure from. */
    private long lastFrame;
    private int pace;
    private int steady;
    /** The measured lateness over the ask, smoothed. */
    private float late;

    /** Things hold still until this. */
    private long quietUntil;

    public SceneView(Context ctx) {
        super(ctx);
        setFocusable(false);
    }

    public void setRtl(boolean rtl) { this.rtl = rtl; }

    /** Only the Islamic scene reads this; every other scene ignores it. */
    public void setRamadan(boolean on) {
        if (scene instanceof IslamicScene) {
            ((IslamicScene) scene).setRamadan(on);
            if (still != null) still.invalidate();
            if (moving != null) moving.invalidate();
        }
    }

    public void setTheme(Theme t, boolean reduceMotion) {
        theme = t;
        scene = sceneFor(getContext(), t.scene);
        layered = (scene instanceof Scene.Layered) ? (Scene.Layered) scene : null;
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowRam = am != null && am.isLowRamDevice();
        // animate unless motion is reduced, the device is low on RAM, there
        // is no scene, or this machine was measured too slow a while ago.
        animate = !reduceMotion && !lowRam && scene != null
                && SystemClock.uptimeMillis() >= stillUntil;
        // Starts at the last measured pace rather than the fastest, so a slow machine is not
        // measured again from 33 ms.
        pace = keptPace;
        // Children draw in the order they are added: the still half goes in first so the moving
        // half sits above it.
        removeAllViews();
        still = null;
        if (layered != null) {
            still = new Still(getContext());
            addView(still, new LayoutParams(-1, -1));
            final Still s = still;
            // the scene reports a changed still half; posted, since the
            // report may come from another thread.
            layered.setOnStillChanged(new Runnable() {
                @Override public void run() { s.postInvalidate(); }
            });
        }
        moving = new Moving(getContext());
        addView(moving, new LayoutParams(-1, -1));
        // Before the first layout the size is 0 and this returns at once; onSizeChanged sizes the
        // band later.
        fitMoving(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fitMoving(w, h);
    }

    /** Size the moving view to the band the layered scene asks for. */
    private void fitMoving(int w, int h) {
        if (layered == null || moving == null || w == 0 || h == 0) return;
        // Clamped to 1..h, so a scene asking for 0 or more than the height still gets a visible
        // band no taller than the screen.
        final int band = Math.max(1, Math.min(h, layered.movingBand(w, h)));
        // A fresh Moving is MATCH_PARENT (-1), so after setTheme this never matches and the band
        // is always applied.
        if (moving.getLayoutParams().height == band) return;
        // Posted, because this may run in the middle of a layout pass.
        final Moving view = moving;
        post(new Runnable() {
            @Override public void run() {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.height = band;
                view.setLayoutParams(lp);
            }
        });
    }

    /** The owner just moved something over the launcher. Yield. */
    public void ownerMoved() {
        // Only takes effect once the pace has already stepped down from the fastest.
        if (pace > 0) quietUntil = SystemClock.uptimeMillis() + QUIET_MS;
    }

    /**
     * How long until the next frame -- and, having been asked for one, how
     * late the last came, stepping the pace down or up to match.
     *
     * Returns -1 when the machine cannot keep up even at the slowest pace
     * and animation has been switched off.
     */
    private long nextFrameIn() {
        long now = SystemClock.uptimeMillis();
        // The first frame, and the first after a quiet spell, have lastFrame 0 and are not
        // measured.
        long ms = lastFrame == 0 ? 0 : now - lastFrame;
        lastFrame = now;
        // Gaps of a second or more are skipped entirely and do not count toward steady either.
        if (ms > 0 && ms < 1000) {  // more than a second is asleep, not slow
            float over = (ms - asked) - late;
            // Exponential smoothing with weight 0.1: late moves a tenth of the way toward this
            // frame's lateness over the ask.
            late += over * 0.1f;
            steady++;
            // The step down needs both a smoothed lateness over 30 ms and more than 20 frames
            // since the last change, so one hitch never moves the pace.
            if (late > LATE_MS && steady > 20 && pace < PACE_MS.length - 1) {
                // Saved statically so the next theme starts here.
                keptPace = ++pace;
                late = 0;
                steady = 0;
            } else if (late > LATE_MS && steady > HOPELESS_FRAMES && pace == PACE_MS.length - 1) {
                // it has hit the slowest pace and that is not enough:
                // stop animating for half an hour.
                stillUntil = now + STILL_MS;
                // Returning -1 ends the postInvalidateDelayed loop in Moving.onDraw. Nothing
                // restarts it until the next setTheme after stillUntil.
                animate = false;
                return -1;
            } else if (late < LATE_MS / 3 && steady > 1800 && pace > 0) {
                // a long run of punctual frames before speeding up again.
                keptPace = --pace;
                late = 0;
                steady = 0;
            }
        }
        // ...and never faster than the scene itself asks for.
        asked = Math.max(PACE_MS[pace], (layered != null) ? layered.frameMs() : 0);
        if (now < quietUntil) {
            // held back, not slow: the next frame is not measured.
            lastFrame = 0;
            // The wait is at least the normal interval, and stretched to the end of the quiet
            // spell.
            return Math.max(asked, quietUntil - now);
        }
        return asked;
    }

    static Scene sceneFor(Context ctx, Theme.Scene s) {
        switch (s) {
            case PARTICLES:  return new KidsScene(ctx);
            case NEON_GRID:  return new GamingScene(ctx);
            case ISLAMIC:    return new IslamicScene(ctx);
            case GUESTS:     return new GuestsScene(ctx);
            case PHOTOS:     return new FramesScene(ctx);
            default:         return null; // static theme -- ground only
        }
    }

    // ── the two views ────────────────────────────────────────────────

    /** Full screen, under the moving view. Redrawn only when the scene's
     * still half changes. */
    private final class Still extends View {
        private final Ground ground = new Ground();
        Still(Context ctx) {
            super(ctx);
            setFocusable(false);
            // a hardware layer keeps the rarely changing still half cached.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        /**
         * This claims every pixel is covered, which relies on the ground gradient filling the
         * whole view before the scene draws.
         */
        @Override public boolean isOpaque() { return true; }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (theme == null || layered == null || w == 0 || h == 0) return;
            ground.gradient(canvas, w, h, theme);
            layered.drawStill(canvas, w, h, rtl, theme);
            ground.vignette(canvas, w, h, theme);
        }
    }

    /** Above the still view; draws the moving band, or the whole scene when
     * it is not layered. */
    private final class Moving extends View {
        private final Ground ground = new Ground();
        Moving(Context ctx) {
            super(ctx);
            setFocusable(false);
        }
        @Override protected void onDraw(Canvas canvas) {
            if (theme == null) return;
            // the scene is drawn against the full height of the parent
            int w = getWidth(), h = SceneView.this.getHeight();
            if (w == 0 || h == 0) return;
            // Scene time comes from the wall clock since this view was made. A slower pace shows
            // fewer frames of the same motion, not slower motion.
            float t = (System.currentTimeMillis() - start) / 1000f;
            if (layered != null) {
                layered.drawMoving(canvas, w, h, t, animate, rtl, theme);
            } else {
                // a scene that is not layered draws the whole screen, so the
                // ground goes on here too.
                ground.gradient(canvas, w, h, theme);
                if (scene != null) scene.draw(canvas, w, h, t, animate, rtl, theme);
                ground.vignette(canvas, w, h, theme);
            }
            if (animate) {
                long wait = nextFrameIn();
                // -1 means animation was just switched off; no further frame is scheduled.
                if (wait >= 0) postInvalidateDelayed(wait);
            }
        }
    }

    /**
     * The ground: a vertical gradient and a vignette, with both shaders
     * cached for the current size rather than allocated on every draw.
     */
    private static final class Ground {
        /**
         * Each Still and Moving owns its own Ground. Both are rebuilt on every setTheme, so
         * caching by size alone never keeps an old theme's colors.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private LinearGradient base;
        private RadialGradient vignette;
        private int forW, forH;

        private void fit(int w, int h, Theme t) {
            // Keyed on size only; the Theme argument is read only when the size changes.
            if (base != null && forW == w && forH == h) return;
            base = new LinearGradient(0f, 0f, 0f, h, t.bg, t.bg2, Shader.TileMode.CLAMP);
            // Centered slightly above the middle at 42% of the height. Fully clear inside 55% of
            // the radius, then darkening to bg2 at alpha 0xA0 at the edge.
            vignette = new RadialGradient(w / 2f, h * 0.42f, Math.max(w, h) * 0.75f,
                    new int[] { 0x00000000, Ui.withAlpha(t.bg2, 0xA0) },
                    new float[] { 0.55f, 1f }, Shader.TileMode.CLAMP);
            forW = w; forH = h;
        }

        void gradient(Canvas canvas, int w, int h, Theme t) {
            fit(w, h, t);
            paint.setShader(base);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }

        /** Darkens the edges of the ground toward bg2. */
        void vignette(Canvas canvas, int w, int h, Theme t) {
            fit(w, h, t); // a vignette alone must own its geometry
            paint.setShader(vignette);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }

}
