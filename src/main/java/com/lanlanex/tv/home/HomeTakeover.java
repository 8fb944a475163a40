package com.lanlanex.tv.home;

import android.content.Context;

import com.lanlanex.tv.adb.AdbConnection;

/** Standing in front of the TV's own launcher: the accessibility service over ADB, and the guard it reads. */
public final class HomeTakeover {
    private HomeTakeover() {}

    static final String SERVICE = "com.lanlanex.tv/com.lanlanex.tv.remote.RemoteAccess";
    private static final String GUARD = "home_guard_launcher";

    /**
     * Adds RemoteAccess to the enabled accessibility services (keeping the others), turns
     * accessibility on and reads it back: true when it took.
     */
    public static boolean enableService(AdbConnection conn) throws Exception {
        String now = conn.run("settings get secure enabled_accessibility_services").trim();
        if (now.equals("null")) now = "";
        if (!(":" + now + ":").contains(":" + SERVICE + ":")) {
            String value = now.isEmpty() ? SERVICE : now + ":" + SERVICE;
            conn.run("settings put secure enabled_accessibility_services " + value);
        }
        conn.run("settings put secure accessibility_enabled 1");
        String back = conn.run("settings get secure enabled_accessibility_services").trim();
        return (":" + back + ":").contains(":" + SERVICE + ":");
    }

    /** The launcher to stand in front of; "" clears the guard. */
    public static void setGuard(Context c, String launcherPkg) {
        c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit()
                .putString(GUARD, launcherPkg == null ? "" : launcherPkg).apply();
    }

    public static String guard(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).getString(GUARD, "");
    }
}
