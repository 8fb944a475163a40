package com.lanlanex.tv.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work kept off the main thread: one thread reads files and pictures, another draws pictures,
 * and ui() hands a result back to the main thread. A task that throws is dropped, so it never
 * ends the process (MainActivity's crash guard counts uncaught throws).
 */
public final class Background {
    private Background() {}

    private static final ExecutorService READ = Executors.newSingleThreadExecutor(r -> daemon(r, "read"));
    private static final ExecutorService DRAW = Executors.newSingleThreadExecutor(r -> daemon(r, "draw"));
    private static Handler main;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, "lanlanex-" + name);
        t.setDaemon(true);
        return t;
    }

    /** Reads a file or a picture off the main thread. */
    public static void read(Runnable task) { READ.execute(safe(task)); }

    /** Draws a picture off the main thread. */
    public static void draw(Runnable task) { DRAW.execute(safe(task)); }

    /** Runs the task on the main thread, after what is queued there. */
    public static void ui(Runnable task) {
        synchronized (Background.class) {
            if (main == null) main = new Handler(Looper.getMainLooper());
        }
        main.post(safe(task));
    }

    private static Runnable safe(final Runnable task) {
        return () -> {
            try { task.run(); } catch (Throwable ignored) { /* a failed picture is simply not shown */ }
        };
    }
}
