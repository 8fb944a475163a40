package com.lanlanex.tv.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanlanex.tv.draw.DrawService;
import com.lanlanex.tv.launcher.AppEntry;
import com.lanlanex.tv.launcher.Apps;
import com.lanlanex.tv.update.Updater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the link with the owner's account while the TV is linked: says hello, reads the inbox
 * and carries out each command in it once, and reports the TV's state and its apps.
 *
 * <p>The calls, all on the account's API base and with the TV's token:
 * {@code POST /api/tv/hello} {version, model} answers {name, owner, open, inbox, inboxUntil};
 * {@code GET} the inbox path it gave, {wake, commands: [{seq, type, until, ...}]} with an ETag;
 * {@code POST /api/tv/state} {locked, drawing}; {@code POST /api/tv/apps} {apps: [{pkg, label}]}.
 * Commands: lock {salt, hash, length, message}, unlock, message {text, from, seconds}, home.</p>
 */
public final class RemoteService extends Service {
    static final String HELLO = "/api/tv/hello", STATE = "/api/tv/state", APPS = "/api/tv/apps";
    /** How often the inbox is read while linked. */
    static final long EVERY_MS = 4000;

    private static RemoteService live;
    private volatile boolean stopped;
    private Thread worker;

    /** Starts or keeps the service while the TV is linked; does nothing when it is not. */
    public static void ensure(Context c) {
        // A lock that is on shows again, e.g. when the app or the TV restarted.
        if (!Screens.lockShown()) { Context app = c.getApplicationContext(); Screens.showLock(app, () -> stateChanged(app)); }
        if (!Account.linked(c) || live != null) return;
        try { c.startService(new Intent(c, RemoteService.class)); } catch (Exception ignored) { }
    }

    /** Reports the TV's state (locked, drawing) when linked. */
    public static void stateChanged(Context c) {
        if (!Account.linked(c)) return;
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            try { Api.post(app, STATE, state(app), true); } catch (Exception ignored) { }
        }, "remote-state").start();
    }

    static JSONObject state(Context c) throws Exception {
        return new JSONObject().put("locked", Lock.on(c)).put("drawing", DrawService.running());
    }

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        worker = new Thread(() -> {
            while (!stopped) {
                if (!sync(this)) { stopped = true; break; }
                try { Thread.sleep(EVERY_MS); } catch (InterruptedException e) { break; }
            }
            stopSelf();
        }, "remote");
        worker.start();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }

    @Override public void onDestroy() {
        stopped = true;
        if (worker != null) worker.interrupt();
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * One round: hello when the inbox address is missing or old, the inbox, its new commands,
     * and the app list when it changed. False when the link is gone (not linked, or a 401).
     */
    static boolean sync(Context c) {
        if (!Account.linked(c)) return false;
        try {
            if (Account.inbox(c).isEmpty() || Account.inboxUntil(c) < System.currentTimeMillis()) hello(c);
            Api.Read read = Api.inbox(c, Account.inbox(c), Account.etag(c));
            if (read.body != null) {
                JSONObject doc = new JSONObject(read.body);
                Account.setEtag(c, read.etag);
                long wake = doc.optLong("wake", 0);
                if (wake > Account.lastWake(c)) {
                    // The account asks for a fresh hello, e.g. when the pass changed.
                    Account.setLastWake(c, wake);
                    hello(c);
                }
                JSONArray commands = doc.optJSONArray("commands");
                for (int i = 0; commands != null && i < commands.length(); i++) {
                    JSONObject cmd = commands.getJSONObject(i);
                    long seq = cmd.optLong("seq", 0);
                    if (seq <= Account.lastSeq(c)) continue;
                    Account.setLastSeq(c, seq);
                    long until = cmd.optLong("until", 0);
                    if (until > 0 && read.serverTime > until) continue;   // too late to act on
                    run(c, cmd);
                }
            }
            sendApps(c);
            return true;
        } catch (Api.Failure f) {
            if (f.status == 401) { Account.forget(c); return false; }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static void hello(Context c) throws Exception {
        JSONObject r = Api.post(c, HELLO, new JSONObject()
                .put("version", Updater.currentName(c))
                .put("model", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim()), true);
        Account.hello(c, Api.text(r, "name"), Api.text(r, "owner"), r.optBoolean("open", false),
                Api.text(r, "inbox"), r.optLong("inboxUntil", 0));
    }

    private static void sendApps(Context c) throws Exception {
        JSONArray list = new JSONArray();
        for (AppEntry a : Apps.all(c)) list.put(new JSONObject().put("pkg", a.pkg).put("label", a.label));
        String hash = Integer.toHexString(list.toString().hashCode());
        if (hash.equals(Account.appsHash(c))) return;
        Api.post(c, APPS, new JSONObject().put("apps", list), true);
        Account.setAppsHash(c, hash);
    }

    /** Carries out one command on the main thread. */
    private static void run(final Context c, final JSONObject cmd) {
        final Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (cmd.optString("type")) {
                case "lock":
                    Lock.lock(app, cmd.optString("salt"), cmd.optString("hash"),
                            cmd.optInt("length", 4), cmd.optString("message"));
                    Screens.showLock(app, () -> stateChanged(app));
                    stateChanged(app);
                    break;
                case "unlock":
                    Lock.unlock(app);
                    Screens.hideLock(app);
                    stateChanged(app);
                    break;
                case "message":
                    Screens.showMessage(app, cmd.optString("text"), cmd.optString("from"),
                            cmd.optInt("seconds", 30));
                    break;
                case "home":
                    Screens.goHome(app);
                    break;
                default:
                    break;
            }
        });
    }
}
