/*
 * Shows the family photos as a cross-fading slideshow: each photo holds for eight seconds, then
 * the preloaded next one fades in over it. Decoding runs on a single background thread, and
 * results are posted back to the UI thread to fill current or next. startFade waits for next, and
 * onDraw runs the fade, promotes next to current and preloads the one after. Detaching stops the
 * loader, cancels pending fades and recycles both bitmaps.
 */
package com.lanlanex.tv.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-bleed cross-fading slideshow over the family photos. */
public final class PhotoLayer extends View {

    private static final long HOLD_MS = 8_000;
    private static final long FADE_MS = 1_400;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * Read once at construction; when true the fade is skipped and next replaces current at full
     * opacity.
     */
    private final boolean reducedMotion;

    private List<File> files;
    private ExecutorService loader;
    private Bitmap current;
    private Bitmap next;
    private int index;
    /**
     * 0 means no fade is running; otherwise it holds the fade's start time in milliseconds, or 1
     * as a marker under reduced motion.
     */
    private long fadeStart;
    /**
     * Checked by posted callbacks so a decode that finishes after detaching recycles its bitmap
     * instead of installing it.
     */
    private boolean attached;

    public PhotoLayer(final Context context) {
        super(context);
        setFocusable(false);
        reducedMotion = context.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE)
                .getBoolean("reduced_motion", false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        files = Photos.list(getContext());
        loader = Executors.newSingleThreadExecutor();
        index = 0;
        load(0, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        removeCallbacks(startFade);
        if (loader != null) {
            loader.shutdownNow();
        }
        if (current != null) {
            current.recycle();
        }
        if (next != null) {
            next.recycle();
        }
        current = next = null;
        fadeStart = 0;
    }

    /** Decodes photo {@code at} off-thread into the current slot or, if not asCurrent, the next one. */
    private void load(final int at, final boolean asCurrent) {
        if (files == null || files.isEmpty() || loader == null) {
            return;
        }
        // Wraps the index so at can run past the end of the list; with 3 files, at 4 picks file 1.
        final File file = files.get(at % files.size());
        try {
            loader.execute(new Runnable() {
                public void run() {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Falls back to the display size when the view has not been laid out yet, so
                    // the first decode still has a target size.
                    final Bitmap bitmap = Photos.decodeWindow(file,
                            getWidth() > 0 ? getWidth() : dm.widthPixels,
                            getHeight() > 0 ? getHeight() : dm.heightPixels);
                    post(new Runnable() {
                        public void run() {
                            if (!attached) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                return;
                            }
                            if (bitmap == null) { // undecodable: drop it and try the photo now at that index
                                // Removing the file shifts later photos down, so reloading the
                                // same at picks up the photo that followed it.
                                files.remove(file);
                                if (!files.isEmpty()) {
                                    load(at, asCurrent);
                                }
                            } else if (asCurrent) {
                                current = bitmap;
                                invalidate();
                                if (files.size() > 1) {
                                    load(index + 1, false);
                                    postDelayed(startFade, HOLD_MS);
                                }
                            } else {
                                next = bitmap;
                            }
                        }
                    });
                }
            });
        } catch (RuntimeException ignored) {
            // The loader was shut down in onDetachedFromWindow.
        }
    }

    private final Runnable startFade = new Runnable() {
        @Override
        public void run() {
            if (!attached || files == null || files.size() < 2) {
                return;
            }
            if (next == null) { // still decoding: check again in half a second
                postDelayed(this, 500);
                return;
            }
            // Under reduced motion a start of 1 keeps fadeStart non-zero, so onDraw treats the
            // fade as already finished.
            fadeStart = reducedMotion ? 1 : System.currentTimeMillis();
            invalidate();
        }
    };

    @Override
    protected void onDraw(final Canvas canvas) {
        if (current == null) {
            return;
        }
        draw(canvas, current, 255);
        if (fadeStart != 0 && next != null) {
            // Fade progress from 0 to 1; for example, 700 ms after the start t is 0.5 and next is
            // drawn at alpha 127.
            final float t = reducedMotion ? 1
                    : Math.min(1, (System.currentTimeMillis() - fadeStart) / (float) FADE_MS);
            draw(canvas, next, (int) (255 * t));
            if (t < 1) {
                postInvalidateOnAnimation();
            } else {
                final Bitmap old = current;
                // Recycling is posted so it runs after this draw pass returns, since the canvas
                // has just drawn old.
                post(new Runnable() {
                    public void run() {
                        old.recycle();
                    }
                });
                current = next;
                next = null;
                fadeStart = 0;
                index = (index + 1) % files.size();
                load(index + 1, false);
                postDelayed(startFade, HOLD_MS);
            }
        }
    }

    /** Centre-crop fill, like background-size: cover. */
    private void draw(final Canvas canvas, final Bitmap bitmap, final int alpha) {
        final int vw = getWidth();
        final int vh = getHeight();
        // The larger ratio makes the bitmap cover the whole view; a 1000x1000 bitmap in a
        // 1920x1080 view scales by 1.92, and the translate shifts it up by (1080-1920)/2 = -420.
        final float scale = Math.max(vw / (float) bitmap.getWidth(),
                vh / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((vw - bitmap.getWidth() * scale) / 2f,
                (vh - bitmap.getHeight() * scale) / 2f);
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
