/*
 * Keeps one process-wide status line and running flag behind the class lock, and hands each change
 * to at most one listener by posting it to the main looper. When a listener registers, the current
 * line is replayed if work is still running or the line is still within its on-screen time.
 */
package com.lanlanex.tv.care;

import android.os.Handler;
import android.os.Looper;

/**
 * One shared status line with a running flag, delivered to a single listener on the
 * main thread. The last line is replayed briefly to a listener that arrives late.
 */
public final class CareStatus {
    public interface Listener { void changed(String line, boolean running); }

    private CareStatus() {}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String line = "";
    private static boolean running = false;
    private static long changedAt = 0;
    private static Listener listener;

    public static synchronized void set(String text, boolean inProgress) {
        line = text == null ? "" : text;
        running = inProgress;
        changedAt = System.currentTimeMillis();
        Listener l = listener;
        // Copied under the lock so the posted callback shows this call's values even if another
        // set runs before it.
        final String t = line; final boolean r = running;
        if (l != null) MAIN.post(new Runnable() {
            @Override public void run() { l.changed(t, r); }
        });
    }

    public static synchronized void listen(final Listener l) {
        listener = l;
        // An 80-character line holds 20000 ms, so it replays only if it changed under 19000 ms
        // ago; an empty line never replays.
        if (l != null && !line.isEmpty()
                && (running || System.currentTimeMillis() - changedAt < CarePlan.holdMs(line) - 1000)) {
            final String t = line; final boolean r = running;
            MAIN.post(new Runnable() {
                @Override public void run() { l.changed(t, r); }
            });
        }
    }

    public static synchronized void unlisten(Listener l) {
        // Only the current listener is cleared, so a late unlisten cannot drop a newer one.
        if (listener == l) listener = null;
    }

    public static synchronized boolean running() { return running; }
}
