package com.lanlanex.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lanlanex.tv.cards.CardTile;
import com.lanlanex.tv.care.CareService;
import com.lanlanex.tv.draw.DrawService;
import com.lanlanex.tv.launcher.AppEntry;
import com.lanlanex.tv.launcher.HomeView;
import com.lanlanex.tv.pad.Light;
import com.lanlanex.tv.remote.RemoteService;
import com.lanlanex.tv.rest.RestWatch;
import com.lanlanex.tv.theme.LookPicker;
import com.lanlanex.tv.theme.islamic.Adhan;
import com.lanlanex.tv.theme.islamic.AdhanSound;
import com.lanlanex.tv.theme.islamic.IslamicScene;
import com.lanlanex.tv.update.UpdateNotice;

import java.lang.ref.WeakReference;

/** The launcher: shows the home view as its main screen. */
public class MainActivity extends Activity {

    private boolean resumed;
    private boolean needsRefresh;
    /**
     * Rebuilds the home at once only while this activity is in front; otherwise it marks it for
     * onResume. It does nothing when no activity is alive.
     */
    public static void refreshHome() {
        MainActivity a = current.get();
        if (a == null) return;
        if (a.resumed) a.setContentView(new HomeView(a));
        else a.needsRefresh = true;   // rebuilt on the next resume
    }
    /**
     * True only between onResume and onPause, and never while the activity is finishing.
     */
    public boolean showing() { return resumed && !isFinishing(); }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Acts only when the screen is in the background and the level is TRIM_MEMORY_BACKGROUND
        // or higher. Lower levels keep the pictures.
        if (resumed || level < TRIM_MEMORY_BACKGROUND) return;
        // Not in front and memory is short: free the pictures; the home is rebuilt on resume.
        setContentView(new android.view.View(this));
        AppEntry.dropPictures();
        IslamicScene.forgetPatterns();
        com.lanlanex.tv.theme.LookPicker.forgetPictures();
        com.lanlanex.tv.cards.CardTile.forgetPictures();
        needsRefresh = true;
    }
    /**
     * Held weakly so this static field does not keep a destroyed activity alive. Each onCreate
     * replaces it.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    /** Crash breadcrumb + light mode: two fatal exceptions within two minutes of
     *  each other switch this TV into light mode for a day. */
    private static final String BOX = "lanlanex_tv";
    private static final String K_CRASH_AT = "crash_at", K_LIGHT_UNTIL = "light_until";
    private static final long FAST_CRASH_WINDOW = 120_000L;   // the previous crash was less than 2 min ago
    private static final long LIGHT_SPELL = 24 * 3_600_000L;
    /**
     * Static, so the handler is chained once per process even when the activity is created again.
     */
    private static boolean guardInstalled;

    private static void installCrashGuard(final Context ctx) {
        if (guardInstalled) return;
        guardInstalled = true;
        // Uses the application context because the handler lives as long as the process and must
        // not hold an activity.
        final android.content.Context c = ctx.getApplicationContext();
        // The previous handler is kept and called after the write, so the normal crash handling
        // still ends the process.
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    SharedPreferences p = c.getSharedPreferences(BOX, Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    long lastLaunch = p.getLong(K_CRASH_AT, 0);
                    SharedPreferences.Editor ed = p.edit().putLong(K_CRASH_AT, now);
                    // Example: a crash stored at t=0, then another at t=90 000 ms. That is under
                    // 120 000, so light mode lasts until t+86 400 000. The first crash ever reads
                    // 0 and never qualifies. Each crash overwrites crash_at, so the window always
                    // counts from the crash just before.
                    if (now - lastLaunch < FAST_CRASH_WINDOW) ed.putLong(K_LIGHT_UNTIL, now + LIGHT_SPELL);
                    ed.commit();   // synchronous: the process is about to die
                } catch (Throwable ignored) { /* never let the guard itself cause a crash */ }
                if (next != null) next.uncaughtException(t, e);
            }
        });
    }

    /** True when a recent fast-crash asked this TV to run light for a while. */
    public static boolean lightMode(Context c) {
        // A missing key reads 0, which means not in light mode.
        return c.getSharedPreferences(BOX, Context.MODE_PRIVATE)
                .getLong(K_LIGHT_UNTIL, 0) > System.currentTimeMillis();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        installCrashGuard(this);
        current = new WeakReference<>(this);
        setContentView(new HomeView(this));
        CareService.onBoot(this);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Home pressed while already home: stop the Adhan and tell the Draw service.
        AdhanSound.stop();
        DrawService.homePressed();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before the work below, so a refreshHome call made during resume rebuilds at once.
        resumed = true;
        RemoteService.ensure(this);
        RestWatch.ensure(this);
        Light.apply(this);
        // Recompute the Adhan schedule each time the home is shown.
        Adhan.schedule(this);
        CareService.onHome(this);
        // onPause always sets this, so every return to the front builds a fresh HomeView.
        if (needsRefresh) {
            needsRefresh = false;
            setContentView(new HomeView(this));
        }
        UpdateNotice.onHome(this);
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        needsRefresh = true;
    }

    /** Back does nothing on the home screen. */
    @Override public void onBackPressed() { /* stay on the home screen */ }
}
