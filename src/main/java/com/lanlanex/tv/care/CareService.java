/*
 * Runs one background maintenance pass on a TV: it clears temporary files, rejoins a saved Wi-Fi
 * network when none is connected, and checks that the internet works. The static entry points
 * (button, boot, home key) filter and rate-limit requests, then start the service with a mode
 * extra. onStartCommand goes to the foreground and runs either care or wifiOnly on a worker
 * thread. Both paths open an optional local ADB link, call join and internet, report progress
 * through CareStatus, and store the final line and log in shared preferences. The static working
 * flag, shared by the launch helpers and the service, keeps a second run from starting while one
 * is in progress.
 */
package com.lanlanex.tv.care;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.lanlanex.tv.adb.AdbConnection;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.clean.Cleaner;
import com.lanlanex.tv.clean.UndoRecord;
import com.lanlanex.tv.clean.UndoStore;
import com.lanlanex.tv.rest.RestWatch;
import com.lanlanex.tv.theme.Themes;

import java.io.File;
import java.util.List;

/**
 * العناية بالتلفاز: ينظّف الملفات المؤقتة، ويربط الواي فاي بالشبكة المحفوظة إن غاب، ويتأكد أن
 * الإنترنت يعمل.
 */
public class CareService extends Service {

    /**
     * Notification channel id; foreground() creates the channel only when it does not exist yet.
     */
    private static final String CHANNEL = "care";
    private static final int NOTE_ID = 7302;
    /**
     * Run modes travel as an int extra under EXTRA_MODE: BUTTON cleans and checks the network,
     * BOOT does the same with longer waits, and WIFI only rejoins Wi-Fi.
     */
    private static final int WIFI = 2;


    /**
     * Both keys are public so other code can read the same preference file through the same names.
     */
    public static final String PREF_AUTO = "care_on_boot";
    public static final String PREF_ADB_OK = "adb_ok";
    private static final String EXTRA_MODE = "mode";
    private static final int BUTTON = 0;
    private static final int BOOT = 1;
    /** رقم الإقلاعة التي جرت فيها العناية آخر مرة. */
    private static final String PREF_BOOT = "care_boot";

    /** طلب {@code fstrim} مرة في الأسبوع. */
    private static final String TRIM_AT = "care_trim_at";
    /**
     * Seven days in milliseconds, 604,800,000, compared against the wall-clock time stored under
     * TRIM_AT.
     */
    private static final long TRIM_EVERY_MS = 7L * 24 * 3600 * 1000;
    /** هل يُبقي وصل ADB بلا انتهاء بعد أسبوع. */
    private static final String PREF_KEEP_LINK = "adb_keep_link";
    private static final String LAST_AT = "care_last_at";
    private static final String LAST_LINE = "care_last_line";
    private static final String LAST_LOG = "care_last_log";

    private static final long SETTLED_AFTER_MS = 75_000;       // بعد هذا الزمن من الإقلاع يكون التلفاز قد استقر.
    private static final long SETTLE_WAIT_MOST_MS = 45_000;    // أطول انتظار للاستقرار.

    /** الفاصل بين إفاقتين من زرّ الرئيسية. */
    private static volatile long wakeAt;
    /**
     * Starts at WAKE_EVERY_MS; wifiOnly raises it to thirty minutes after a wake that failed to
     * join and lowers it back after one that did.
     */
    private static volatile long wakeEvery = 180_000;
    private static final long WAKE_EVERY_MS = 180_000;
    /** الفاصل بعد إفاقة لم تصل فيها الشبكة. */
    private static final long WAKE_AFTER_FAILING_MS = 30 * 60 * 1000;


    /**
     * True from the moment onStartCommand accepts a run until its worker thread finishes; launch
     * and onHome check it so requests arriving during a run are dropped.
     */
    private static volatile boolean working;
    /**
     * Fallback for reading boot_count failing: it limits boot care to once per process lifetime
     * instead of once per boot.
     */
    private static boolean bootSeen;


    /** الزرّ. */
    public static void start(Context context) {
        launch(context, BUTTON);
    }

    /** عند الإقلاع: مرة واحدة لكل إقلاعة، بحسب {@code boot_count}. */
    public static void onBoot(Context context) {
        // Auto care defaults to on when the user never set it.
        if (!prefs(context).getBoolean(PREF_AUTO, true)) return;
        int boot = 0;
        try {
            // If the setting is missing or unreadable, boot stays 0 and the bootSeen branch below
            // decides instead.
            boot = Settings.Global.getInt(context.getContentResolver(), "boot_count");
        } catch (Exception ignore) {}
        synchronized (CareService.class) {
            // Example: stored care_boot is 14 and boot_count reads 14, so this boot was already
            // handled and nothing runs; a reading of 15 falls through and records 15.
            if (boot != 0) {
                if (prefs(context).getInt(PREF_BOOT, 0) == boot) return;
            } else if (bootSeen) {
                return;
            }
            bootSeen = true;
            // The check and the write sit in one synchronized block so two boot broadcasts
            // arriving together cannot both pass the check.
            prefs(context).edit().putInt(PREF_BOOT, boot).apply();
        }
        launch(context, BOOT);
    }

    /** من زرّ الرئيسية: إن غابت الشبكة أفاق الخدمة لتربط الواي فاي، مع فاصل بين إفاقتين. */
    public static void onHome(Context context) {
        // The home key fires often, so every cheap check comes before the connectivity query, and
        // the wake runs only with auto care on and ADB already allowed.
        if (working || CareStatus.running()) return;
        if (!prefs(context).getBoolean(PREF_AUTO, true)) return;
        if (!prefs(context).getBoolean(PREF_ADB_OK, false)) return;
        long now = SystemClock.elapsedRealtime();
        // Rate limit: with wakeEvery at 180,000 ms, a press 2 minutes after the last wake returns
        // here, and a press after 4 minutes goes on.
        if (wakeAt != 0 && now - wakeAt < wakeEvery) return;
        // online() answers true when the check itself fails, so an unreadable state never triggers
        // a wake.
        if (online(context)) return;
        // The time is stamped before launching, so even a launch that throws counts toward the
        // interval.
        wakeAt = now;
        launch(context, WIFI);
    }

    /** هل العناية تلقائية. */
    public static boolean autoOn(Context context) {
        return prefs(context).getBoolean(PREF_AUTO, true);
    }

    /** يشغّل العناية التلقائية أو يطفئها. */
    public static void setAuto(Context context, boolean on) {
        prefs(context).edit().putBoolean(PREF_AUTO, on).apply();
    }

    /** يحفظ أن التلفاز سمح بوصل ADB، ويُعلم {@link RestWatch}. */
    public static void adbAllowed(Context context) {
        prefs(context).edit().putBoolean(PREF_ADB_OK, true).apply();
        RestWatch.linkAllowed(context);
    }

    /** هل يُبقي وصل ADB بلا انتهاء بعد أسبوع. */
    public static void setKeepLink(Context context, boolean keep) {
        prefs(context).edit().putBoolean(PREF_KEEP_LINK, keep).apply();
    }

    private static void launch(Context context, int mode) {
        // Drops the request while a run is active or CareStatus reports one, so button, boot and
        // home requests never stack.
        if (working || CareStatus.running()) return;
        Intent intent = new Intent(context, CareService.class).putExtra(EXTRA_MODE, mode);
        try {
            // From API 26 a background start must use startForegroundService; the service must
            // then call startForeground, which onStartCommand does first.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignore) {}
    }

    /**
     * Every preference in this class, including the last line and log, lives in this one private
     * file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, even one ignored because a run is active, so each
        // startForegroundService call is matched by startForeground.
        foreground();
        // A second start while working only refreshes the notification; the running thread ends
        // the service with stopSelf.
        if (!working) {
            working = true;
            // A null intent, or one without the extra, is treated as a button press.
            final int mode = intent == null ? BUTTON : intent.getIntExtra(EXTRA_MODE, BUTTON);
            final boolean arabic = Themes.isArabic(this);
            if (mode == BUTTON) CareStatus.set(arabic ? "جارِ تنظيف الملفات المؤقتة…" : "Clearing temporary files…", true);
            else if (mode == BOOT) CareStatus.set("", true);   // إقلاع: حالة بلا نص حتى ينتهي.
            // Network waits and ADB commands block for many seconds, so the run happens on its own
            // thread rather than the main thread.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        if (mode == WIFI) wifiOnly(arabic);
                        else care(mode == BOOT, arabic);
                    } catch (Throwable t) {
                        Log.w("LanlanexCare", "the care run stopped", t);
                        if (mode == WIFI) {
                            // A home-key wake stays silent on failure: it only clears a visible
                            // busy state and shows no error text.
                            if (CareStatus.running()) CareStatus.set("", false);  // صمت يبقى صمتاً
                        } else {
                            CareStatus.set(arabic ? "تعذّر التنظيف هذه المرة"
                                    : "Couldn't clean this time", false);
                        }
                    } finally {
                        // Cleared before stopSelf so the next request is accepted as soon as this
                        // run ends, whether it succeeded or threw.
                        working = false;
                        stopSelf();
                    }
                }
            }, "care").start();
        }
        // The service is not restarted after being killed; a lost run waits for the next button,
        // boot or home request.
        return START_NOT_STICKY;
    }

    /** إفاقة من زرّ الرئيسية حين تغيب الشبكة: يربط الواي فاي فقط، بلا تنظيف. */
    private void wifiOnly(boolean arabic) throws Exception {
        StringBuilder log = new StringBuilder("wake: no network\n");
        // The wake never retries the link; without a permitted ADB connection it cannot issue
        // Wi-Fi commands, so it ends quietly.
        AdbConnection adb = link(false, log);
        if (adb == null) return;    // الإفاقة بلا إذن لا تفعل شيئاً.
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // Passing true as boot gives the longer 12-second first wait, and the current time as
            // start means the whole budget is still available.
            Joined j = join(adb, wifi, arabic, true, System.currentTimeMillis(), log);
            // لم يتصل: أطِل الفاصل قبل الإفاقة التالية.
            wakeEvery = (!j.up && !j.cabled) ? WAKE_AFTER_FAILING_MS : WAKE_EVERY_MS;
            // لا يُظهر سطراً إلا إن طُلبت شبكة محفوظة.
            if (!j.cabled && !j.asked.isEmpty()) {
                // A ready line from join, such as a failed-join message, is shown as is; otherwise
                // the internet check builds one.
                String line = j.line != null ? j.line : internet(adb, j, arabic, false, log);
                CareStatus.set(line, false);
                remember(line, log.append(line).append('\n').toString());
            }
        } finally {
            adb.close();
            // Clears any busy status left by join, for example when no line was shown because
            // nothing was asked.
            if (CareStatus.running()) CareStatus.set("", false);
        }
    }

    private void care(boolean boot, boolean arabic) throws Exception {
        long start = System.currentTimeMillis();
        // Free storage and RAM are sampled before any cleaning so the difference afterwards can be
        // reported.
        long storage0 = freeBytes();
        long ram0 = freeMemory();
        StringBuilder log = new StringBuilder();

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Starting a scan early gives the radio time to find networks while the ADB link is being
        // opened.
        if (wifi != null) try { if (wifi.isWifiEnabled()) wifi.startScan(); } catch (Exception ignore) {}
        if (!online(this)) CareStatus.set(arabic ? "الواي فاي: نتأكد من الاتصال…" : "Wi-Fi: checking the connection…", true);

        // May return null; every later step has a path without ADB, such as killBackground instead
        // of am kill-all.
        AdbConnection adb = link(boot, log);
        try {
            // Wi-Fi is joined before cleaning so the network is already coming up while the slower
            // cleaning work runs.
            Joined j = join(adb, wifi, arabic, boot, start, log);

            // Only boot runs pause here; settle returns at once when the TV has been up long
            // enough.
            if (boot) settle();
            CareStatus.set(arabic ? "جارِ تنظيف الملفات المؤقتة…" : "Clearing temporary files…", true);
            deleteContents(getCacheDir());
            if (adb != null) {
                // The huge size asks the package manager to free as much cache as it can.
                step(adb, "pm trim-caches 999999999999999", log);
                step(adb, "am kill-all", log);
            } else {
                killBackground();
            }
            // A short pause lets killed processes release memory before free RAM is measured
            // again.
            Thread.sleep(700);
            // Differences can be negative or zero if other activity used space or memory
            // meanwhile; CarePlan formats whatever the difference is.
            String cleaned = CarePlan.cleanedLine(freeBytes() - storage0, freeMemory() - ram0, arabic);
            log.append(cleaned).append('\n');
            CareStatus.set(cleaned + "  ·  " + (arabic ? "الواي فاي…" : "Wi-Fi…"), true);

            // A network may have joined during cleaning; a late success is recorded here so the
            // line reports it and the keep command is still sent.
            if (!j.up && !j.cabled && wifi(false)) {
                j.up = true;
                j.line = null;
                keepLate(adb, j, log);      // اتصل متأخراً: يطلب الإبقاء الآن.
            }
            // Any line set earlier, such as the cabled or failed-join line, skips the internet
            // check.
            String net = j.line != null ? j.line : internet(adb, j, arabic, boot, log);
            String line = CarePlan.careLine(cleaned, net,
                    adb != null, !j.up && !j.cabled, arabic);
            CareStatus.set(line, false);
            remember(line, log.append(net).append('\n').toString());
            // The non-short-circuit | makes both keepLink and trimStorage run every time; the log
            // is stored again only if either added to it.
            if (adb != null && (keepLink(adb, log) | trimStorage(adb, log)))
                remember(line, log.toString());
        } finally {
            if (adb != null) adb.close();
        }
    }

    /** في الإقلاع ينتظر حتى يستقر التلفاز، بحدّ أقصى. */
    private void settle() throws InterruptedException {
        // Example: at 20 s of uptime the wait would be 55 s but is capped at 45 s; at 50 s it is
        // 25 s; at 80 s it is negative and nothing waits.
        long eventually = SETTLED_AFTER_MS - SystemClock.elapsedRealtime();
        long wait = Math.min(SETTLE_WAIT_MOST_MS, eventually);
        if (wait <= 0) return;
        // Shows a silent busy status so the UI stays in the running state during the sleep.
        CareStatus.set("", true);
        Thread.sleep(wait);
    }

    /** ينفّذ أمراً ويسجّل فشله. */
    private static boolean step(AdbConnection adb, String cmd, StringBuilder log) {
        try {
            adb.run(cmd);
            return true;
        } catch (Exception e) {
            // Only the first two words are logged, e.g. "pm trim-caches: <message>", which keeps
            // long arguments out of the 1500-character log.
            String[] words = cmd.split(" ");
            log.append(words[0]).append(words.length > 1 ? " " + words[1] : "")
               .append(": ").append(e.getMessage()).append('\n');
            return false;
        }
    }

    /** يفتح وصل ADB المحلي. {@code null} يعني: لا إذن أو تعذّر الوصل. */
    private AdbConnection link(boolean boot, StringBuilder log) {
        boolean paired = prefs(this).getBoolean(PREF_ADB_OK, false);
        if (!paired && !AdbKeyStore.exists(this)) return null;
        // في أول ثلاث دقائق من الإقلاع يحاول ست مرات.
        boolean persist = boot && paired && SystemClock.elapsedRealtime() < 3 * 60 * 1000;
        // Only a boot run on a paired TV within the first three minutes of uptime retries: 6
        // attempts with 5-second pauses, up to 25 s of sleeping plus each 3-second connect
        // timeout.
        int tries = persist ? 6 : 1;
        for (int round = 0; round < tries; round++) {
            try {
                // Connects to the TV's own ADB port with the stored key, creating one if none
                // exists.
                return AdbConnection.connectSilently("127.0.0.1", 5555, AdbKeyStore.loadOrCreate(this), 3_000);
            } catch (AdbConnection.NotAuthorized na) {
                log.append("link: not allowed by the TV\n");
                return null;
            } catch (Exception e) {
                log.append("link: ").append(e.getClass().getSimpleName()).append('\n');
                // No pause after the last attempt, so a failed single try returns immediately.
                if (round + 1 < tries) try {
                    Thread.sleep(5_000);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }
        return null;
    }

    /** يربط الواي فاي، ويطلب الشبكات المحفوظة إن لم يتصل وحده. */
    private Joined join(AdbConnection adb, WifiManager wifi, boolean arabic, boolean boot, long start, StringBuilder log) throws Exception {
        Joined j = new Joined();
        // A wired connection needs no Wi-Fi work; the line is built at once and the internet check
        // is skipped.
        if (ethernet()) {
            j.cabled = true;
            j.line = CarePlan.wifiLine("", true, -1, arabic);
            return j;
        }
        if (adb != null) {
            step(adb, "svc wifi enable", log);
            if (Build.VERSION.SDK_INT >= 30) step(adb, "cmd wifi start-scan", log);
        }
        // The first wait is what remains of a budget counted from the run's start, never below 1.5
        // s. Example: with ADB on boot the budget is 12 s; if linking took 4 s the wait is 8 s,
        // and if it took 11 s the floor gives 1.5 s.
        j.up = waitFor(false, Math.max(1500, (adb != null ? (boot ? 12_000 : 4_000)
                                                           : (boot ? 30_000 : 8_000)) - (System.currentTimeMillis() - start)));
        if (j.up) return j;
        // Without ADB nothing can be requested, so the line reports either not joined or Wi-Fi
        // off.
        if (adb == null) {
            j.line = (wifi == null || wifi.isWifiEnabled())
                    ? CarePlan.notJoinedLine("", false, arabic)
                    : (arabic ? "الواي فاي مطفأ" : "Wi-Fi is off");
            return j;
        }

        CareStatus.set(arabic ? "الواي فاي: نتصل بشبكتك المحفوظة…" : "Wi-Fi: joining your saved network…", true);
        // Index 0 asks for the first saved network; the reply is logged and parsed into a
        // CarePlan.Join.
        CarePlan.Join f = ask(adb, 0, log);
        // Zero saved networks means there is nothing to join, and the line says so.
        if (f.saved == 0) {
            j.line = CarePlan.wifiLine("", false, 0, arabic);
            return j;
        }
        j.asked = f.ssid;
        j.requested = true;
        j.kept = kept(f);
        // The reason from the first attempt is kept; a later attempt fills it in only if this one
        // was empty.
        String why = f.held;
        // Waits 20 s when the reply reports that a request was made, 12 s otherwise.
        j.up = waitFor(false, f.asked ? 20_000 : 12_000);
        // A second saved network is tried only when more than one exists; asked is switched to it
        // only if that request went through and the join succeeded.
        if (!j.up && f.saved > 1) {
            CarePlan.Join f1 = ask(adb, 1, log);
            j.kept |= kept(f1);
            j.up = waitFor(false, 15_000);
            if (j.up && f1.asked) j.asked = f1.ssid;
        }
        if (!j.up) {
            // Last round: a fresh scan, a short 5-second wait, then the first network is asked
            // again with a 20-second wait.
            if (Build.VERSION.SDK_INT >= 30) step(adb, "cmd wifi start-scan", log);
            j.up = waitFor(false, 5_000);
            if (!j.up) {
                CarePlan.Join f2 = ask(adb, 0, log);
                j.kept |= kept(f2);
                if (!f2.ssid.isEmpty()) j.asked = f2.ssid;
                why = why.isEmpty() ? f2.held : why;
                j.up = waitFor(false, 20_000);
            }
        }
        // If Wi-Fi ended up switched off during the attempts, it is switched back on before
        // reporting failure.
        if (!j.up && wifi != null && !wifi.isWifiEnabled())
            step(adb, "svc wifi enable", log);
        if (j.up) keepLate(adb, j, log);
        if (!j.up) {
            // Builds a "not joined" line for the asked network, with the held reason in
            // parentheses when CarePlan gives one.
            String cause = CarePlan.heldWhy(why, arabic);
            j.line = CarePlan.notJoinedLine(j.asked, true, arabic)
                    + (cause.isEmpty() ? "" : " (" + cause + ")");
        }
        return j;
    }

    /**
     * يفحص الإنترنت ويرجع السطر الجاهز. إن غاب الإنترنت وكان DNS حظر الإعلانات مفعّلاً، يجرّب
     * إيقافه، ويعيده إن لم يعد الإنترنت.
     */
    private String internet(AdbConnection adb, Joined j, boolean arabic, boolean boot, StringBuilder log) throws Exception {
        // اسم الشبكة المتصلة كما يقرؤه التلفاز.
        String on = "";
        if (adb != null) try {
            // API 30 and later use cmd wifi status; older systems fall back to the dumpsys output,
            // and CarePlan extracts the SSID from either.
            String status = adb.run(Build.VERSION.SDK_INT >= 30 ? "cmd wifi status" : "dumpsys wifi");
            on = CarePlan.connectedSsid(status);
        } catch (Exception ignore) {}
        // Without a readable name the line uses the asked network, or a plain "connected".
        if (on.isEmpty()) on = j.asked.isEmpty() ? (arabic ? "متصل" : "connected") : j.asked;

        // Waits for a Wi-Fi network that Android has validated as reaching the internet: 20 s on
        // boot, 12 s otherwise.
        if (waitFor(true, boot ? 20_000 : 12_000))
            return CarePlan.wifiLine(on, false, -1, arabic);
        if (adb != null) try {
            Cleaner cleaner = new Cleaner(adb, null);
            // The DNS switch is tried only when this check reports true; any error in the whole
            // attempt falls through to the no-internet line.
            if (cleaner.dnsIsAdGuard()) {
                UndoRecord undo = UndoStore.load(this);
                cleaner.restoreDns(undo);
                // The undo record is saved only after the internet returns, so the record matches
                // the new DNS state.
                if (waitFor(true, 15_000)) {
                    UndoStore.save(this, undo);
                    log.append("ad-blocking DNS switched off: the internet came back without it\n");
                    return CarePlan.wifiLine(on, false, -1, arabic)
                            + (arabic ? " · أوقفنا حظر الإعلانات عبر DNS: كان يقطع الإنترنت"
                                      : " · the ad-blocking DNS was switched off: it was cutting the internet");
                }
                // لم يعد الإنترنت بلا الحظر: أعده كما كان.
                cleaner.enableAdGuardDns(undo, null);
                UndoStore.save(this, undo);
            }
        } catch (Exception ignore) {}
        return CarePlan.noInternetLine(on, arabic);
    }

    /** يُبقي وصل ADB بلا انتهاء بعد أسبوع، إن سُمح بذلك ولم يكن كذلك. */
    private boolean keepLink(AdbConnection adb, StringBuilder log) {
        // Works only on API 30 and later, and is on by default when the user never chose.
        if (Build.VERSION.SDK_INT < 30
                || !prefs(this).getBoolean(PREF_KEEP_LINK, true)) return false;
        try {
            Cleaner cleaner = new Cleaner(adb, null);
            // Returns false when the link already has no expiry, so the log and stored line are
            // not rewritten needlessly.
            if (cleaner.adbKeepsLink()) return false;
            UndoRecord undo = UndoStore.load(this);
            // The callback saves the undo record during the change; a save failure is rethrown
            // unchecked so it can leave the Runnable and reach the catch below.
            cleaner.keepAdbLink(undo, new Runnable() {
                @Override public void run() {
                    try {
                        UndoStore.save(CareService.this, undo);
                    } catch (Exception error) {
                        throw new IllegalStateException(error);
                    }
                }
            });
            UndoStore.save(this, undo);
            log.append("the link's week switched off (adb_allowed_connection_time 0)\n");
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /** يطلب {@code fstrim} مرة في الأسبوع. */
    private boolean trimStorage(AdbConnection adb, StringBuilder log) {
        long now = System.currentTimeMillis();
        long last = prefs(this).getLong(TRIM_AT, 0);
        // Example: last trim 3 days ago, so the call returns. If the clock moved back and now is
        // before last, the check fails and a trim runs and restamps the time.
        if (last != 0 && now >= last && now - last < TRIM_EVERY_MS) return false;
        // The time is stored before the command runs, so a failing fstrim is not retried until a
        // week has passed.
        prefs(this).edit().putLong(TRIM_AT, now).apply();
        log.append("storage upkeep asked (fstrim)\n");
        try {
            adb.run("sm fstrim");
        } catch (Exception ignore) {}
        return true;
    }

    private static boolean kept(CarePlan.Join join) {
        // Both "ok" and "late" replies count as the keep command already applied.
        return join.keep.equals("ok") || join.keep.equals("late");
    }

    /** يرسل أمر الإبقاء مرة واحدة، إن طُلبت شبكة ولم يُبقَ عليها بعد. */
    private void keepLate(AdbConnection adb, Joined j, StringBuilder log) {
        // Needs ADB, a saved network that was actually requested, and no earlier keep.
        if (adb == null || !j.requested || j.kept) return;
        String cmd = CarePlan.keepCommand(getApplicationInfo().sourceDir);
        if (cmd.isEmpty()) return;
        // Marked before running so a failing command is not sent a second time in the same run.
        j.kept = true;
        try {
            log.append(adb.run(cmd).trim()).append(" (late)\n");
        } catch (Exception e) {
            log.append("keep: ").append(e.getMessage()).append('\n');
        }
    }

    /** يطلب الربط بشبكة محفوظة ويقرأ الرد. */
    private CarePlan.Join ask(AdbConnection adb, int index, StringBuilder log) {
        String cmd = CarePlan.joinCommand(getApplicationInfo().sourceDir, index);
        String out = "";
        try {
            // An empty command from CarePlan means nothing is sent, and an empty reply is parsed.
            if (!cmd.isEmpty()) out = adb.run(cmd);
        } catch (Exception e) {
            // The error is turned into reply text so it is both logged and parsed the same way as
            // normal output.
            out = "ERROR " + e.getMessage();
        }
        log.append(out.trim()).append('\n');
        return CarePlan.join(out);
    }

    private boolean waitFor(boolean withInternet, long timeoutMs) throws InterruptedException {
        // Checks once a second until the deadline, so the actual wait can run about one second
        // past timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!wifi(withInternet)) {
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(1_000);
        }
        return true;
    }

    /** هل توجد شبكة واي فاي، ومتحقَّق من إنترنتها إن طُلب. */
    private boolean wifi(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                // With validated false any Wi-Fi network counts; with true only one Android has
                // confirmed reaches the internet.
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && (!validated || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)))
                    return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    private void killBackground() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                // Skips this app so its own process is not targeted.
                if (app.packageName.equals(getPackageName())) continue;
                am.killBackgroundProcesses(app.packageName);
            }
        } catch (Exception ignore) {}
    }

    /** كم رام حرّة. */
    private long freeMemory() {
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
            // Returns 0 on any failure, which makes the before/after difference meaningless but
            // does not stop the run.
            return info.availMem;
        } catch (Exception ignore) {
            return 0;
        }
    }

    /** يحفظ آخر سطر وسجلّه. */
    private void remember(String line, String log) {
        // The log is cut to its first 1500 characters; the line is stored whole along with the
        // wall-clock time.
        prefs(this).edit()
                .putLong(LAST_AT, System.currentTimeMillis())
                .putString(LAST_LINE, line)
                .putString(LAST_LOG, log.length() > 1500 ? log.substring(0, 1500) : log)
                .apply();
    }

    public static long lastAt(Context context) {
        return prefs(context).getLong(LAST_AT, 0);
    }

    public static String lastLine(Context context) {
        return prefs(context).getString(LAST_LINE, "");
    }

    public static String lastLog(Context context) {
        return prefs(context).getString(LAST_LOG, "");
    }

    /** هل يوجد واي فاي أو سلك؛ يُفترض الاتصال إن تعذّر الفحص. */
    private static boolean online(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // Without a connectivity service the TV is assumed online, so onHome does not wake the
        // service.
        if (connectivity == null) return true;
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true;
            }
            return false;
        } catch (Exception ignore) {
            // A failing check also counts as online, for the same reason.
            return true;
        }
    }

    private boolean ethernet() {
        return transport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private boolean transport(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                // Unlike wifi(), this requires the internet capability but not validation.
                if (caps != null && caps.hasTransport(type)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true;
            }
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static long freeBytes() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Exception ignore) {
            return 0;
        }
    }

    private static void deleteContents(File directory) {
        // A null directory or an unreadable listing ends the call; the directory itself is never
        // deleted, only its contents.
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) deleteContents(child);
            // Subdirectories are emptied first because delete fails on a non-empty directory.
            child.delete();
        }
    }

    private void foreground() {
        final boolean arabic = Themes.isArabic(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            // The channel is created only once; later runs reuse it with the minimum importance
            // and no badge.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        arabic ? "العناية بالتلفزيون" : "TV care", NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification note = builder
                .setSmallIcon(android.R.drawable.ic_menu_rotate)
                .setContentTitle(arabic ? "تنظيف الملفات المؤقتة" : "Clearing temporary files")
                .build();
        try {
            // API 34 and later need a foreground service type; the special-use type is passed
            // there, and any failure is ignored so the run still goes ahead.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTE_ID, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTE_ID, note);
        } catch (Exception ignore) {}
    }

    /** نتيجة ربط الواي فاي. */
    private static final class Joined {
        String asked = "";   // الشبكة المحفوظة التي طُلبت
        String line;         // سطر جاهز يغني عن فحص الإنترنت
        boolean up;          // الواي فاي متصل
        boolean kept;        // أُرسل أمر الإبقاء
        /**
         * Set once a saved network was actually asked for; keepLate sends its command only after
         * that.
         */
        boolean requested;
        boolean cabled;      // متصل بسلك
    }
}
