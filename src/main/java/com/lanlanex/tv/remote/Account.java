/*
 * Keeps the TV's remote link state as key/value pairs in one private SharedPreferences file, read
 * and written through static methods that all open that file via p(). link() stores new
 * credentials and resets the sync cursors, forget() removes every link key, and hello() refreshes
 * the name, owner, open flag and inbox. Getters return "", 0 or false for absent keys, so linked()
 * turns true only once a non-empty token is stored. Writes use apply(), so the in-memory values
 * change at once and reach disk in the background.
 */
package com.lanlanex.tv.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The TV's remote-control link state, kept in one private preferences file.
 */
public final class Account {

    /**
     * Returned by base() when no override is stored.
     */
    public static final String DEFAULT_BASE = "https://www.remote.example";

    /**
     * BASE is the only key that neither link() nor forget() touches, so an override survives
     * relinking and unlinking.
     */
    private static final String BASE = "api_base";
    private static final String DEVICE = "remote_device";
    private static final String TOKEN = "remote_token";
    private static final String OWNER = "remote_owner";
    private static final String NAME = "remote_name";
    private static final String INBOX = "remote_inbox";
    private static final String INBOX_UNTIL = "remote_inbox_until";
    /**
     * OPEN is written by hello() and setOpen() and removed by forget(); link() leaves it as it
     * was.
     */
    private static final String OPEN = "remote_open", SEQ = "remote_seq";
    private static final String WAKE = "remote_wake", ETAG = "remote_etag";
    private static final String APPS_HASH = "remote_apps_hash";

    private Account() {
    }

    /** The API base: the stored override or the default, without trailing slashes. */
    public static String base(Context ctx) {
        String base = p(ctx).getString(BASE, "");
        // An empty value means no override. Trailing slashes are stripped because Api appends
        // paths that begin with "/": a stored value ending in "//" loses both slashes.
        return base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
    }

    public static boolean linked(Context ctx) {
        // Depends only on the token; the device, owner and name are not checked.
        return !token(ctx).isEmpty();
    }

    public static String token(Context ctx) {
        return p(ctx).getString(TOKEN, "");
    }

    public static String owner(Context ctx) {
        return p(ctx).getString(OWNER, "");
    }

    public static String tvName(Context ctx) {
        return p(ctx).getString(NAME, "");
    }

    public static void link(Context ctx, String device, String token, String owner, String name) {
        // Besides the credentials, it resets the sequence, wake, inbox, inbox expiry, apps hash
        // and ETag to 0 or "", so a new link starts syncing from scratch; a null owner or name is
        // stored as "".
        p(ctx).edit()
                .putString(DEVICE, device)
                .putString(TOKEN, token)
                .putString(OWNER, owner == null ? "" : owner)
                .putString(NAME, name == null ? "" : name)
                .putLong(SEQ, 0)
                .putLong(WAKE, 0)
                .putString(INBOX, "")
                .putLong(INBOX_UNTIL, 0)
                .putString(APPS_HASH, "")
                .putString(ETAG, "")
                .apply();
    }

    public static String etag(Context ctx) {
        return p(ctx).getString(ETAG, "");
    }

    public static void setEtag(Context ctx, String etag) {
        // A null ETag is stored as "", which Api.inbox treats as no If-None-Match header.
        p(ctx).edit().putString(ETAG, etag == null ? "" : etag).apply();
    }

    public static String appsHash(Context ctx) {
        return p(ctx).getString(APPS_HASH, "");
    }

    public static void setAppsHash(Context ctx, String hash) {
        p(ctx).edit().putString(APPS_HASH, hash).apply();
    }

    public static void forget(Context ctx) {
        // Removes every key except BASE, OPEN included; afterwards each getter returns its
        // default, so linked() is false.
        p(ctx).edit()
                .remove(DEVICE)
                .remove(TOKEN)
                .remove(OWNER)
                .remove(NAME)
                .remove(INBOX)
                .remove(INBOX_UNTIL)
                .remove(OPEN)
                .remove(SEQ)
                .remove(WAKE)
                .remove(APPS_HASH)
                .remove(ETAG)
                .apply();
    }

    /** Stores the link's name, owner, open flag and inbox with its expiry. */
    public static void hello(Context ctx, String name, String owner, boolean open,
            String inbox, long inboxUntil) {
        // Updates only these five keys; the token, device, sequence, wake and apps hash are left
        // as they are, and null strings become "".
        p(ctx).edit()
                .putString(NAME, name == null ? "" : name)
                .putString(OWNER, owner == null ? "" : owner)
                .putBoolean(OPEN, open)
                .putString(INBOX, inbox == null ? "" : inbox)
                .putLong(INBOX_UNTIL, inboxUntil)
                .apply();
    }

    public static boolean open(Context ctx) {
        return p(ctx).getBoolean(OPEN, false);
    }

    public static void setOpen(Context ctx, boolean open) {
        p(ctx).edit().putBoolean(OPEN, open).apply();
    }

    public static String inbox(Context ctx) {
        return p(ctx).getString(INBOX, "");
    }

    public static long inboxUntil(Context ctx) {
        return p(ctx).getLong(INBOX_UNTIL, 0);
    }

    public static void dropInbox(Context ctx) {
        // Clears the inbox and its expiry together, so inboxUntil() reads 0 whenever there is no
        // inbox.
        p(ctx).edit().putString(INBOX, "").putLong(INBOX_UNTIL, 0).apply();
    }

    public static long lastSeq(Context ctx) {
        return p(ctx).getLong(SEQ, 0);
    }

    public static void setLastSeq(Context ctx, long seq) {
        p(ctx).edit().putLong(SEQ, seq).apply();
    }

    public static long lastWake(Context ctx) {
        return p(ctx).getLong(WAKE, 0);
    }

    public static void setLastWake(Context ctx, long wake) {
        p(ctx).edit().putLong(WAKE, wake).apply();
    }

    private static SharedPreferences p(Context ctx) {
        // Each accessor fetches the file by the same name in private mode; the framework hands
        // back one cached instance per name, so repeated calls share state.
        return ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }
}
