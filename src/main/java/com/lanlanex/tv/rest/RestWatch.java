package com.lanlanex.tv.rest;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lanlanex.tv.R;
import com.lanlanex.tv.adb.AdbConnection;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.draw.DrawService;
import com.lanlanex.tv.remote.Lock;
import com.lanlanex.tv.theme.Themes;

import lombok.SneakyThrows;

public class RestWatch extends Service {

    static final String PREF_MINUTES = "rest_over_min";
    static final String PREF_REFUSED = "rest_over_refused";
    /**
     * Six hours is 21,600,000 ms. For that long after a refusal, state() reports NO_LINK and
     * ensure() starts nothing.
     */
    private static final long REFUSED_FOR_MS = 6L * 60L * 60L * 1000L;

    private static final String CHANNEL = "rest";
    private static final int NOTE_ID = 2021;

    /**
     * NO_LINK covers both never paired and refused within the window. OFF means the stored minutes
     * are zero or less.
     */
    public enum State { NO_LINK, OFF, ON }

    /**
     * Set in onCreate and cleared in onDestroy, so static callers on any thread can tell whether
     * an instance is running and reach its monitor.
     */
    private static volatile RestWatch live;

    private Thread worker;
    /**
     * Volatile so the worker thread sees onDestroy's write without holding the lock.
     */
    private volatile boolean stop;
    /**
     * The monitor the worker waits on between rounds. Notifying it cuts the current wait short.
     */
    private final Object nap = new Object();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lanlanex_tv", MODE_PRIVATE);
    }

    public static State state(Context c) {
        if (!linked(c) || refused(c)) return State.NO_LINK;
        return minutes(c) <= 0 ? State.OFF : State.ON;
    }

    /**
     * The stored value, with 3 when unset, goes through RestPlan.minutes before use. Callers treat
     * zero or less as off.
     */
    public static int minutes(Context c) {
        return RestPlan.minutes(prefs(c).getInt(PREF_MINUTES, 3));
    }

    public static void setMinutes(Context c, int minutes) {
        // Saving a new value also clears any stored refusal, so a changed setting gets a fresh
        // attempt.
        prefs(c).edit().putInt(PREF_MINUTES, minutes).remove(PREF_REFUSED).apply();
        RestWatch live = RestWatch.live;
        if (minutes <= 0) {
            c.stopService(new Intent(c, RestWatch.class));
        } else if (live != null) {
            // The worker may be in a wait of up to 15 minutes. Notifying makes it reread the
            // minutes now.
            synchronized (live.nap) { live.nap.notifyAll(); }   // wake now
        } else {
            ensure(c);
        }
    }

    /** Paired before: a stored key exists. */
    public static boolean linked(Context c) {
        return AdbKeyStore.exists(c);
    }

    /** The TV refused our key within the last six hours. */
    public static boolean refused(Context c) {
        // With no stored refusal, the default 0 makes the difference the whole current time, far
        // above six hours, so the result is false.
        return System.currentTimeMillis() - prefs(c).getLong(PREF_REFUSED, 0) < REFUSED_FOR_MS;
    }

    /** Clears an earlier refusal and tries again now. */
    public static void linkAllowed(Context c) {
        prefs(c).edit().remove(PREF_REFUSED).apply();
        ensure(c);
    }

    /** Starts the service if the feature is on, the TV is paired, and the key was not refused. */
    public static void ensure(Context c) {
        // A running instance already has its worker, so there is nothing to start.
        if (live != null) return;
        if (minutes(c) <= 0) return;
        if (!linked(c) || refused(c)) return;
        Intent it = new Intent(c, RestWatch.class);
        try {
            // From API 26, startForegroundService obliges the service to call startForeground
            // soon, which inFront does in both onCreate and onStartCommand. The platform can still
            // throw here, for example when background starts are not allowed.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
        } catch (Exception ignored) {
            // Android said no.
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        inFront();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Repeated here because every startForegroundService call needs its own startForeground.
        inFront();
        // Only one worker at a time: a further start command while the thread lives just renews
        // the notification.
        if (worker == null || !worker.isAlive()) {
            stop = false;
            worker = new Thread(new Runnable() {
                @Override public void run() { loop(); }
            }, "lanlanex-rest");
            worker.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // stop is set before the notify, so a worker woken by it sees the flag and leaves the
        // loop.
        stop = true;
        synchronized (nap) { nap.notifyAll(); }
        // Clears the reference only if no newer instance has taken it over.
        if (live == this) live = null;
        super.onDestroy();
    }

    private void sleep(long ms) {
        synchronized (nap) {
            try {
                // stop is checked under the lock, and onDestroy needs that lock to notify. The
                // notify therefore either lands after the wait has begun, or the check sees stop
                // and skips the wait, so no wake-up is lost.
                if (!stop) nap.wait(ms);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SneakyThrows
    private void loop() {
        // Minus one means no quiet period or press is known yet. slow counts consecutive failed
        // rounds.
        long quietSince = -1;
        long lastPress = -1;
        long waitMs = 60000L;
        int slow = 0;
        while (!stop) {
            int mins = minutes(this);
            if (mins <= 0) break;
            // Polling happens only when the screen is on, this app is not already in front, and
            // neither the lock nor drawing is active.
            if (screenOn() && !oursInFront() && !busy()) {
                AdbConnection con = null;
                try {
                    con = AdbConnection.connectSilently("127.0.0.1", 5555,
                            AdbKeyStore.loadOrCreate(this), 3000);
                    // One shell call with '#front' and '#media' marker lines between the sections,
                    // so IdleProbe.parse receives all output in one string, together with the
                    // current uptime.
                    String line = con.run(
                            "dumpsys power | grep -iE 'mWakefulness=|LastUserActivityTime='; "
                            + "echo '#front'; "
                            + "dumpsys window displays | grep -E 'mCurrentFocus=|mFocusedApp='; "
                            + "dumpsys window windows | grep -E 'mCurrentFocus=|mFocusedApp='; "
                            + "echo '#media'; "
                            + "dumpsys media_session | grep -E 'state=PlaybackState'");
                    IdleProbe.Reading r = IdleProbe.parse(line, SystemClock.uptimeMillis());
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    boolean audio = am != null && am.isMusicActive();
                    // Minutes become milliseconds as a long. For example, 3 minutes gives 180000.
                    RestPlan.Step step = RestPlan.next(mins * 60000L, r, getPackageName(),
                            audio, quietSince, SystemClock.elapsedRealtime(), lastPress);
                    quietSince = step.quietSince;
                    // busy() is checked again because the lock or drawing may have started during
                    // the ADB round trip.
                    if (step.show && !busy()) {
                        // Started through the same shell session. 0x10000000 is
                        // Intent.FLAG_ACTIVITY_NEW_TASK.
                        con.run("am start -n "
                                + getPackageName() + "/" + OverRestActivity.class.getName()
                                + " -f 0x10000000");
                        // Remembers the press time seen when the screen went up, for the next
                        // RestPlan.next call.
                        lastPress = r.pressedAt;
                    }
                    waitMs = step.waitMs;
                    slow = 0;
                } catch (AdbConnection.NotAuthorized na) {
                    // The TV refused. Asking again will not help right now.
                    prefs(this).edit().putLong(PREF_REFUSED, System.currentTimeMillis()).apply();
                    break;
                } catch (Exception e) {
                    // No network, the TV asleep, ADB off. Back off.
                    quietSince = -1;
                    slow++;
                    // The wait doubles per failure from one minute, and is capped by the shift
                    // limit and by 15 minutes. slow 1 gives 60000, 2 gives 120000, 3 gives 240000,
                    // 4 gives 480000, and 5 or more gives min(900000, 960000) = 900000.
                    waitMs = Math.min(900000L, 60000L << Math.min(slow - 1, 4));
                } finally {
                    if (con != null) { // leave no kept-alive session
                        con.close();
                    }
                }
            } else {
                // Screen off, ours in front, or busy: check again in a minute.
                quietSince = -1;
                waitMs = 60000L;
            }
            sleep(waitMs);
        }
        // Reached when stop is set, the minutes drop to zero or less, or the key was refused.
        stopSelf();
    }

    /** Not on the clock while the TV sleeps. */
    private boolean screenOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Without a PowerManager the screen counts as on.
        return pm == null || pm.isInteractive();
    }

    /** True when our own process is in the foreground. */
    private boolean oursInFront() {
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
        try {
            ActivityManager.getMyMemoryState(me);
        } catch (Exception e) {
            return false;
        }
        // A lower importance number means more important, so foreground or above counts as in
        // front. If the call fails, the answer is false.
        return me.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** The lock is on or phones are drawing. */
    private boolean busy() {
        return Lock.on(this) || DrawService.phones() > 0;
    }

    /**
     * Creates the channel once, at minimum importance and with a language-matched name. It then
     * posts the ongoing notification and goes to the foreground, with the special-use type from
     * API 34. Failures are ignored, so the service keeps running either way.
     */
    private void inFront() {
        boolean ar = Themes.isArabic(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    ar ? "شاشة التوقف" : "Screensaver",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        @SuppressWarnings("deprecation")
        Notification.Builder nb = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification n = nb.setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(ar ? "شاشة توقف راميرا داخل تطبيقات المشاهدة"
                        : "Lanlanex's screensaver inside the video apps")
                .setOngoing(true).build();
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception ignored) {
            // Could not go to the foreground this time.
        }
    }
}
