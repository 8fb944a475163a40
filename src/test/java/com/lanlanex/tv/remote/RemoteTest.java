package com.lanlanex.tv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlanex.tv.Stub;
import com.lanlanex.tv.theme.LookActivity;
import com.lanlanex.tv.theme.Themes;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    static Stub account;

    @BeforeClass public static void up() throws Exception { account = new Stub("AccountServer.java"); }
    @AfterClass public static void down() { account.close(); }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Lets the link's threads talk to the stand-in while the main looper runs. */
    static String waitFor(View root, Pattern p) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Matcher m = p.matcher(texts(root));
            if (m.find()) return m.group(m.groupCount() > 0 ? 1 : 0);
            Thread.sleep(60);
        }
        throw new AssertionError("never showed " + p + " in:\n" + texts(root));
    }

    /** Links this TV through LinkActivity, approving its code as the owner's phone would. */
    static String link(Application app) throws Exception {
        app.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit().putString("api_base", account.base()).commit();
        Themes.setLang(app, "en");
        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        String code = waitFor(root, Pattern.compile("\\b([A-Z2-9]{6})\\b"));
        String approved = account.post("/owner/approve", "{\"userCode\":\"" + code + "\",\"ownerName\":\"Sara\",\"name\":\"Den\"}");
        waitFor(root, Pattern.compile("Sara"));
        assertTrue(Account.linked(app));
        c.pause().stop().destroy();
        Matcher m = Pattern.compile("\"deviceId\":\"(\\w+)\"").matcher(approved);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test public void linkThenLockOpensOnlyWithTheRightPinAndAMessageShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String device = link(app);
        assertEquals("Sara", Account.owner(app));

        account.post("/owner/command", "{\"deviceId\":\"" + device + "\",\"type\":\"lock\",\"pin\":\"2468\",\"message\":\"Homework first\"}");
        account.post("/owner/command", "{\"deviceId\":\"" + device + "\",\"type\":\"message\",\"text\":\"Dinner is ready\",\"seconds\":\"20\"}");
        assertTrue(RemoteService.sync(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Lock.on(app));
        assertEquals("Dinner is ready", ShadowToast.getTextOfLatestToast());
        // The hello said the pass is closed.
        assertFalse(Account.open(app));

        // No overlay permission here: the lock is a screen of its own.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, started).setup();
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1})
            lock.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, Lock.failures(app));
        assertTrue(Lock.on(app));
        for (int k : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8})
            lock.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(Lock.on(app));
        assertTrue(lock.get().isFinishing());

        // The same commands are not done twice.
        Lock.lock(app, "x", "y", 4, "");
        Lock.unlock(app);
        assertTrue(RemoteService.sync(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Lock.on(app));
    }

    @Test public void theClosedPassKeepsPaidLooksAndLookActivityShut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        link(app);
        assertTrue(RemoteService.sync(app));
        Themes.set(app, "kids");
        assertEquals("islamic", Themes.current(app).id);
        assertTrue(Robolectric.buildActivity(LookActivity.class).setup().get().isFinishing());
    }

    @Test public void aLockedTvShowsTheLockWhenTheHomeStartsAnew() {
        Application app = RuntimeEnvironment.getApplication();
        Lock.lock(app, "s4lt", RemotePlan.sha256Hex("s4lt2468"), 4, "");
        Robolectric.buildActivity(com.lanlanex.tv.MainActivity.class).setup();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aRefusedTokenForgetsTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        link(app);
        Account.link(app, "gone", "not-a-token", "", "");
        assertFalse(RemoteService.sync(app));
        assertFalse(Account.linked(app));
    }

    @Test public void lockWaitsGrowAndOnlyTheRightPinMatches() throws Exception {
        assertEquals(0, RemotePlan.lockoutMs(1));
        assertEquals(0, RemotePlan.lockoutMs(2));
        long last = 0;
        for (int n = 3; n < 8; n++) {
            long wait = RemotePlan.lockoutMs(n);
            assertTrue(wait > last);
            last = wait;
        }
        assertEquals(RemotePlan.lockoutMs(40), RemotePlan.lockoutMs(80));
        String hash = RemotePlan.sha256Hex("s4lt" + "2468");
        assertTrue(RemotePlan.pinMatches("s4lt", hash, "2468"));
        assertTrue(RemotePlan.pinMatches("s4lt", hash.toUpperCase(), "2468"));
        assertFalse(RemotePlan.pinMatches("s4lt", hash, "2469"));
        assertFalse(RemotePlan.pinMatches("other", hash, "2468"));
        assertNotNull(hash);
    }
}
