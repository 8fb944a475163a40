package com.lanlanex.tv.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanlanex.tv.ui.Background;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One installed app, as the launcher sees it.
 *
 * Banners, icons and tints are cached per package name, so every card showing the
 * same app shares the same drawables. Loading them goes through the PackageManager;
 * {@link #pictures} reads the caches only, {@link #readPictures} fills them off the
 * main thread.
 */
public final class AppEntry {

    public final String pkg;
    public final String label;
    public final Intent launch;
    public final boolean game;

    /** Whether the activity or its application declares a banner. */
    private final boolean banner;
    /** The manifest info the pictures are loaded from. */
    private final ActivityInfo info;
    /* All four caches below are guarded by the BANNERS lock. */
    private static final Map<String, Drawable> BANNERS = new HashMap<>();
    private static final Map<String, Drawable> ICONS = new HashMap<>();
    private static final Map<String, Integer> TINTS = new HashMap<>();

    /* Packages whose banner could not be loaded, so it is not asked for again. */
    private static final Set<String> NO_BANNER = new HashSet<>();

    public AppEntry(String pkg, String label, ActivityInfo info, Intent launch, boolean game) {
        this.pkg = pkg;
        this.label = label;
        this.info = info;
        this.launch = launch;
        this.game = game;
        // A null info counts as no banner. A banner declared on either the activity or its
        // application counts.
        this.banner = info != null
                && (info.banner != 0
                || (info.applicationInfo != null && info.applicationInfo.banner != 0));
    }

    public boolean hasBanner() {
        return banner;
    }

    /**
     * The cached pictures, with no PackageManager call. Null while they haven't been
     * read yet; {@link #readPictures} reads them.
     */
    public Pictures pictures() {
        // The same lock as the other accessors, so all four caches are read consistently.
        synchronized (BANNERS) {
            if (banner) {
                Drawable b = BANNERS.get(pkg);
                if (b != null) return new Pictures(b, null, 0);
                // Only fall back to the icon once the banner is known to be missing.
                if (!NO_BANNER.contains(pkg)) {
                    return null;
                }
            }
            Drawable ic = ICONS.get(pkg);
            Integer tn = TINTS.get(pkg);
            // Icon and tint must both be cached. A cached tint of 0 still counts.
            if (ic != null && tn != null) return new Pictures(null, ic, tn);
            return null;
        }
    }

    /**
     * The off-thread path: load the pictures in the background and hand them back on
     * the UI thread. Banner first, icon and tint otherwise.
     */
    public void readPictures(final Context app, final OnPictures then) {
        // The application context, so the background work does not hold on to the caller's
        // context.
        final Context cx = app.getApplicationContext() != null ? app.getApplicationContext() : app;
        Background.read(new Runnable() {
            public void run() {
                Drawable b = banner(cx);
                // A null banner falls back to icon and tint. The icon may still be null when it
                // could not be loaded.
                final Pictures p = b != null
                        ? new Pictures(b, null, 0)
                        : new Pictures(null, icon(cx), tint(cx));
                Background.ui(new Runnable() {
                    public void run() { then.read(p); }
                });
            }
        });
    }

    public interface OnPictures {
        void read(Pictures p);
    }

    /** What a card draws: a banner OR an icon with its tint. */
    public static final class Pictures {
        public final Drawable banner;
        public final Drawable icon;
        public final int tint;

        Pictures(Drawable banner, Drawable icon, int tint) {
            this.banner = banner;
            this.icon = icon;
            this.tint = tint;
        }
    }

    /**
     * The app's banner, or null when it doesn't have one. Cached.
     *
     * Not for the main thread: it calls the PackageManager.
     */
    public Drawable banner(Context cx) {
        if (!banner) return null;
        synchronized (BANNERS) {
            Drawable cached = BANNERS.get(pkg);
            if (cached != null) return cached;
            if (NO_BANNER.contains(pkg)) return null;
        }
        // Loaded outside the lock, so a slow PackageManager call does not block the other cache
        // readers. Two threads may load the same banner, and the later put wins.
        Drawable d = null;
        try {
            d = info.loadBanner(cx.getPackageManager());
        } catch (Throwable ignored) {
        }
        synchronized (BANNERS) {
            // A failure is recorded, so pictures then falls back to the icon and later calls skip
            // the load.
            if (d != null) BANNERS.put(pkg, d); else NO_BANNER.add(pkg);
        }
        return d;
    }

    public Drawable icon(Context cx) {
        synchronized (BANNERS) {          // one lock for all four caches, see above
            Drawable cached = ICONS.get(pkg);
            if (cached != null) return cached;
        }
        Drawable d = null;
        try {
            d = info.loadIcon(cx.getPackageManager());
        } catch (Throwable ignored) {
        }
        // A failed icon is not cached, so the next call tries again.
        if (d != null) synchronized (BANNERS) { ICONS.put(pkg, d); }
        return d;
    }

    /**
     * The icon's average colour over its mostly opaque pixels, opaque, or 0 when
     * there is none. Cached.
     *
     * Not for the main thread: {@link #icon} calls the PackageManager.
     */
    public int tint(Context cx) {
        synchronized (BANNERS) {
            Integer cached = TINTS.get(pkg);
            if (cached != null) return cached;
        }
        int tint = 0;
        try {
            Drawable d = icon(cx);
            if (d != null) {
                // Draw the icon small and average its pixels.
                Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
                // A copy, so setBounds and draw leave the cached, shared drawable untouched.
                // Without a constant state, the bounds are restored instead.
                if (d.getConstantState() != null) {
                    d = d.getConstantState().newDrawable().mutate();
                }
                Rect old = d.copyBounds();
                d.setBounds(0, 0, 12, 12);
                d.draw(new Canvas(bitmap));
                d.setBounds(old);
                long r = 0L;
                long g = 0L;
                long b = 0L;
                long n = 0L;
                for (int y = 0; y < 12; y++) {
                    for (int x = 0; x < 12; x++) {
                        int px = bitmap.getPixel(x, y);
                        // Only pixels with alpha of at least 128 count.
                        if (px >>> 24 >= 128) {
                            r += px >> 16 & 0xff;
                            g += px >> 8 & 0xff;
                            b += px & 0xff;
                            n++;
                        }
                    }
                }
                bitmap.recycle();
                if (n > 0L) {
                    // The alpha is forced to 255. Example: 100 counted pixels summing to red 20000
                    // give a red of 200. The tint is 0 when no pixel counts or drawing failed, and
                    // that 0 is cached too.
                    tint = 0xff000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                }
            }
        } catch (Throwable ignored) {
        }
        synchronized (BANNERS) {
            TINTS.put(pkg, tint);
        }
        return tint;
    }

    /** Empties the caches: all of them when given no package, only that package
     *  otherwise. */
    public static void dropPictures() {
        dropPictures(null);
    }

    /**
     * Clearing NO_BANNER too makes the next call try to load the banner again.
     */
    public static void dropPictures(String pkg) {
        synchronized (BANNERS) {
            if (pkg == null) {
                BANNERS.clear();
                ICONS.clear();
                TINTS.clear();
                NO_BANNER.clear();
            } else {
                BANNERS.remove(pkg);
                ICONS.remove(pkg);
                TINTS.remove(pkg);
                NO_BANNER.remove(pkg);
            }
        }
    }
}
