package com.lanlanex.tv.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PIN lock state, kept in shared preferences.
 *
 * A wrong PIN stores the time its wait ends, so the wait is still running
 * after the app or the TV restarts.
 */
public final class Lock {

    /**
     * Keys in the private "lanlanex_tv" preferences file.
     */
    private static final String ON = "lock_on";
    private static final String SALT = "lock_salt";
    private static final String HASH = "lock_hash";
    private static final String LEN = "lock_len";
    private static final String MESSAGE = "lock_message";
    private static final String FAILS = "lock_fails";
    private static final String WAIT_UNTIL = "lock_wait_until";

    private Lock() {}

    public static boolean on(Context c) { return prefs(c).getBoolean(ON, false); }
    public static String salt(Context c) { return prefs(c).getString(SALT, ""); }
    public static String hash(Context c) { return prefs(c).getString(HASH, ""); }
    /**
     * Four digits when no length was ever stored.
     */
    public static int length(Context c) { return prefs(c).getInt(LEN, 4); }
    public static String message(Context c) { return prefs(c).getString(MESSAGE, ""); }
    public static int failures(Context c) { return prefs(c).getInt(FAILS, 0); }
    public static long waitUntil(Context c) { return prefs(c).getLong(WAIT_UNTIL, 0); }

    /**
     * Locking clears any earlier failures and wait. The length is clamped to 4..6: 3 becomes 4, 8
     * becomes 6.
     */
    public static void lock(Context c, String salt, String hash, int length, String message) {
        // commit writes synchronously, so the lock holds even if the process dies right after.
        prefs(c).edit()
            .putBoolean(ON, true)
            .putString(SALT, salt)
            .putString(HASH, hash)
            .putInt(LEN, Math.max(4, Math.min(6, length)))
            .putString(MESSAGE, message == null ? "" : message)
            .putInt(FAILS, 0)
            .putLong(WAIT_UNTIL, 0)
            .commit();
    }

    /**
     * Salt, hash and length are kept; only the message is removed.
     */
    public static void unlock(Context c) {
        prefs(c).edit()
            .putBoolean(ON, false)
            .putInt(FAILS, 0)
            .putLong(WAIT_UNTIL, 0)
            .remove(MESSAGE)
            .commit();
    }

    /** Record a wrong PIN. Returns the milliseconds the TV now waits for. */
    public static long wrong(Context c, long now) {
        // The count keeps rising until lock or unlock resets it; RemotePlan decides how long each
        // count waits.
        int fails = failures(c) + 1;
        long wait = RemotePlan.lockoutMs(fails);
        // A wait of zero or less stores 0 in place of an end time.
        prefs(c).edit()
            .putInt(FAILS, fails)
            .putLong(WAIT_UNTIL, wait > 0 ? now + wait : 0)
            .commit();
        return wait;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }
}
