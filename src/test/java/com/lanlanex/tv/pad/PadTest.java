package com.lanlanex.tv.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.Phone;
import com.lanlanex.tv.remote.RemoteAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PadTest {

    @Test public void phonesPressKeysOpenAppsAndTypeAndTheSeventhIsFull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);

        // Typing goes into the focused field through RemoteAccess.
        RemoteAccess access = Robolectric.buildService(RemoteAccess.class).create().get();
        Method connected = RemoteAccess.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(access);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        shadowOf(root).addChild(field);
        shadowOf(access).setRootInActiveWindow(root);

        ServiceController<PadService> sc = Robolectric.buildService(PadService.class).create();
        PadService pad = sc.get();
        String[] at = Phone.address(Phone.field(pad, "server"));
        List<Phone> phones = new ArrayList<>();
        try (Phone one = new Phone(at[0], "/ws?k=" + at[1])) {
            assertTrue(one.next("h,").matches("h,\\d+"));
            String apps = Phone.http("http://" + at[0] + "/apps.json?k=" + at[1], null)[1];
            assertTrue(apps, apps.contains("\"pkg\":\"com.example.player\""));
            assertEquals("404", Phone.http("http://" + at[0] + "/tile.png?k=" + at[1] + "&p=../../etc", null)[0]);
            assertEquals("403", Phone.http("http://" + at[0] + "/?k=wrong", null)[0]);

            one.send("k,ok");
            one.send("k,sideways");
            one.send("o,com.example.player");
            one.send("t,hello TV");
            Phone.settle(300);
            assertEquals("input keyevent " + KeyEvent.KEYCODE_DPAD_CENTER, pad.lastCommand);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals("com.example.player", opened.getComponent().getPackageName());
            assertEquals("hello TV", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                    .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());

            for (int i = 0; i < 5; i++) { Phone p = new Phone(at[0], "/ws?k=" + at[1]); phones.add(p); p.next("h,"); }
            try (Phone seventh = new Phone(at[0], "/ws?k=" + at[1])) {
                assertEquals("n,full", seventh.next("n,"));
            }
        } finally {
            for (Phone p : phones) p.close();
            sc.destroy();
        }
    }

    @Test public void framesAreParsedOrDropped() {
        assertEquals(KeyEvent.KEYCODE_BACK, PadProtocol.parse("k,back").key);
        assertEquals("com.example.app", PadProtocol.parse("o,com.example.app").text);
        assertEquals("a,b", PadProtocol.parse("t,a,b").text);
        assertEquals(PadProtocol.PING, PadProtocol.parse("p").kind);
        for (String bad : new String[]{null, "", "k", "k,", "x,1", "o,../evil", "o,nodots", "pp"}) assertNull(bad, PadProtocol.parse(bad));
        StringBuilder big = new StringBuilder("t,");
        while (big.length() <= PadProtocol.MAX_MESSAGE) big.append('x');
        assertNull(PadProtocol.parse(big.toString()));
        assertFalse(PadProtocol.isPackage("com..x"));
    }

    @Test public void lightModeStopsTheRemoteAndReducesMotionUntilItEnds() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PadService.start(app);
        android.content.SharedPreferences p = app.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
        p.edit().putLong("light_until", System.currentTimeMillis() + 60_000).commit();
        shadowOf(app).clearStartedServices();
        Light.apply(home);
        assertTrue(p.getBoolean("reduced_motion", false));
        assertEquals(PadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        p.edit().putLong("light_until", 0).commit();
        Light.apply(home);
        assertFalse(p.getBoolean("reduced_motion", true));
        assertEquals(PadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
