package com.lanlanex.tv.pad;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanlanex.tv.MainActivity;

/**
 * Light mode, after fast crashes (MainActivity.lightMode): while it holds, the phone remote is
 * stopped and motion is reduced; when it ends, the remote comes back if the user has it on and
 * motion is what it was. Cheap, and it never throws.
 */
public final class Light {
    private Light() {}

    private static final String APPLIED = "light_applied", MOTION = "reduced_motion",
            MOTION_BEFORE = "light_motion_before";

    public static void apply(Activity a) {
        try {
            SharedPreferences p = a.getSharedPreferences("lanlanex_tv", Activity.MODE_PRIVATE);
            boolean light = MainActivity.lightMode(a);
            boolean applied = p.getBoolean(APPLIED, false);
            if (light && !applied) {
                p.edit().putBoolean(APPLIED, true)
                        .putBoolean(MOTION_BEFORE, p.getBoolean(MOTION, false))
                        .putBoolean(MOTION, true).apply();
                PadService.halt(a);
            } else if (!light && applied) {
                p.edit().putBoolean(APPLIED, false)
                        .putBoolean(MOTION, p.getBoolean(MOTION_BEFORE, false)).remove(MOTION_BEFORE).apply();
                if (PadService.on(a)) PadService.run(a);
            } else if (!light && PadService.on(a)) {
                PadService.run(a);
            }
        } catch (Throwable ignored) { /* light mode must never add a crash */ }
    }
}
