package com.lanlanex.tv.clean.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanlanex.tv.Screen;
import com.lanlanex.tv.Stub;
import com.lanlanex.tv.adb.AdbConnection;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.care.CareService;
import com.lanlanex.tv.rest.RestWatch;
import com.lanlanex.tv.theme.Themes;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The TV's own ADB link, against the adbd stand-in on 127.0.0.1:5555. */
@RunWith(RobolectricTestRunner.class)
public class TvLinkTest {
    Application app;
    File state;
    Stub adbd;

    @Before public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        state = Files.createTempFile("adbd", ".properties").toFile();
        state.delete();
    }

    void start(String given) throws Exception {
        if (given != null) Files.writeString(state.toPath(), given);
        adbd = new Stub("AdbDaemon.java", 5555, state.getPath());
    }

    final java.util.List<org.robolectric.android.controller.ServiceController<?>> services = new java.util.ArrayList<>();

    /** Starts the service the app asked for, as Android would; it is destroyed after the test. */
    void startAsked(Class<?> which) {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(which.getName(), i.getComponent().getClassName());
        services.add(Robolectric.buildService(which.asSubclass(android.app.Service.class), i).create().startCommand(0, 1));
    }

    @After public void down() throws Exception {
        for (org.robolectric.android.controller.ServiceController<?> s : services) s.destroy();
        if (adbd != null) adbd.close();
    }

    Properties device() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(state)) { p.load(r); }
        return p;
    }

    String ran() throws Exception { return Files.readString(new File(state.getPath() + ".log").toPath()); }

    static void until(BooleanSupplier done, String what) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The words on the screen, or in the last toast. */
    static void shows(Activity a, String words) throws Exception {
        until(() -> Screen.texts(Screen.root(a)).contains(words)
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains(words), words + " in:\n" + Screen.texts(Screen.root(a)));
    }

    /** This app in the background, as while a video plays. */
    void behind() {
        android.app.ActivityManager.RunningAppProcessInfo me = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        me.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(me));
    }

    /** Sends this app's key once, as the first connection does, so that silent ones are let in. */
    void pair() throws Exception {
        AdbConnection.connect("127.0.0.1", 5555, AdbKeyStore.loadOrCreate(app), 3000, 5000).close();
    }

    @Test public void reviewCleanAndUndoEverything() throws Exception {
        start(null);
        CleanActivity a = Robolectric.buildActivity(CleanActivity.class).setup().get();
        Screen.press(a, "Connect");
        shows(a, "Review before cleaning");
        String review = Screen.texts(Screen.root(a));
        assertTrue(review, review.contains("Recommended") && review.contains("Optional")
                && review.contains("Protected (kept)") && review.contains("Already disabled"));
        Screen.press(a, "Clean now");
        shows(a, "apps disabled.");
        Properties tv = device();
        assertTrue(tv.getProperty("pkg.com.vendor.ads.service").contains("disabled"));
        assertTrue(tv.getProperty("pkg.com.vendor.promo.banner").contains("disabled"));
        assertTrue(tv.getProperty("pkg.com.android.tv.settings").contains("enabled"));
        assertTrue(tv.getProperty("pkg.com.vendor.weather").contains("enabled"));

        CleanActivity undo = Robolectric.buildActivity(CleanActivity.class,
                new Intent(app, CleanActivity.class).putExtra(CleanActivity.EXTRA_TOOL, CleanActivity.TOOL_UNDO)).setup().get();
        shows(undo, "Everything restored");
        tv = device();
        assertTrue(tv.getProperty("pkg.com.vendor.ads.service").contains("enabled"));
        // What was off before stays off.
        assertTrue(tv.getProperty("pkg.com.vendor.shop").contains("disabled"));
    }

    @Test public void thisLauncherBecomesHome() throws Exception {
        start(null);
        CleanActivity a = Robolectric.buildActivity(CleanActivity.class,
                new Intent(app, CleanActivity.class).putExtra(CleanActivity.EXTRA_TOOL, CleanActivity.TOOL_HOME)).setup().get();
        String[] said = {""};
        com.lanlanex.tv.care.CareStatus.listen((line, running) -> said[0] = line);
        shows(a, "OK, make it Home");
        Screen.press(a, "OK, make it Home");
        until(() -> said[0].contains("Lanlanex TV is now Home"), "Home switched");
        assertTrue(a.isFinishing());
        assertEquals("com.lanlanex.tv/com.lanlanex.tv.MainActivity", device().getProperty("home"));
        assertTrue(ran().contains("input keyevent KEYCODE_HOME"));
    }

    @Test public void careRunsTheCleaningAndTheWifiLine() throws Exception {
        start(null);
        pair();
        // The TV is on Wi-Fi with the internet.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (android.net.Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, caps);
        CareService.start(app);
        startAsked(CareService.class);
        until(() -> !CareService.lastLine(app).isEmpty(), "a care line");
        String log = ran();
        assertTrue(log, log.contains("pm trim-caches") && log.contains("am kill-all") && log.contains("svc wifi enable"));
        assertTrue(CareService.lastLine(app), CareService.lastLine(app).contains("Home"));
    }

    @Test public void restWatchStartsTheRestAfterAnIdleVideo() throws Exception {
        start("front=com.google.android.youtube.tv/com.google.android.youtube.tv.Main\nplaying=0\npressed_at="
                + (System.currentTimeMillis() - 10 * 60_000) + "\n");
        pair();
        behind();
        RestWatch.setMinutes(app, 3);
        startAsked(RestWatch.class);
        until(() -> { try { return ran().contains("dumpsys power"); } catch (Exception e) { return false; } }, "a first reading");
        // The quiet stretch has to last: the clock moves on and the watch is woken.
        until(() -> { ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); RestWatch.setMinutes(app, 3); try { return ran().contains("am start -n com.lanlanex.tv/com.lanlanex.tv.rest.OverRestActivity"); }
                      catch (Exception e) { return false; } }, "the rest started");
        // The stand-in logs a command before it carries it out.
        until(() -> { try { return "com.lanlanex.tv/com.lanlanex.tv.rest.OverRestActivity".equals(device().getProperty("front")); }
                      catch (Exception e) { return false; } }, "the rest in front");
    }

    @Test public void aKeyTheTvDoesNotKnowIsRefusedAndRecorded() throws Exception {
        start(null);
        AdbKeyStore.loadOrCreate(app);
        behind();
        RestWatch.setMinutes(app, 3);
        startAsked(RestWatch.class);
        until(() -> RestWatch.refused(app), "the refusal recorded");
        assertEquals(RestWatch.State.NO_LINK, RestWatch.state(app));
    }
}
