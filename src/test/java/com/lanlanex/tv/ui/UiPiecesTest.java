package com.lanlanex.tv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
    static final Theme THEME = new Theme("t", "t", "t", 0xFF101010, 0xFF202020, 0xFF303030,
            0xFFFFFFFF, 0xFFAAAAAA, 0xFF2E7D32, 0xFF000000, Theme.Scene.NONE, true, false, null);

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static int count(View v, Class<?> type) {
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        return n;
    }

    @Test public void tvScreensFindTheLaunchableSettingsScreenByName() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.settings";
        ActivityInfo hidden = new ActivityInfo(), open = new ActivityInfo(), other = new ActivityInfo();
        hidden.name = "com.android.settings.DaydreamActivity";
        open.name = "com.android.settings.display.DreamSettings";
        other.name = "com.android.settings.WifiSettings";
        for (ActivityInfo i : new ActivityInfo[]{hidden, open, other}) {
            i.packageName = pi.packageName; i.enabled = true; i.exported = i != hidden;
        }
        pi.activities = new ActivityInfo[]{hidden, open, other};
        shadowOf(a.getPackageManager()).installPackage(pi);

        List<Intent> route = TvScreens.screensaver(a);
        List<String> classes = new ArrayList<>();
        for (Intent i : route) if (i.getComponent() != null) classes.add(i.getComponent().getClassName());
        assertTrue(classes.contains(open.name));
        assertFalse(classes.contains(hidden.name));
        assertFalse(classes.contains(other.name));
        assertTrue(TvScreens.open(a, route));
    }

    @Test public void qrScreenShowsTheCodeOrTellsToJoinWifi() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        QrScreen with = new QrScreen(a, THEME, false, "Title", "http://10.0.0.2:8091/?k=abc", "Scan", "Note");
        with.line("Waiting", 18, THEME.text);
        boolean[] done = {false};
        View b = with.button("Done", true, () -> done[0] = true);
        with.done();
        a.setContentView(with.root);
        List<String> t = new ArrayList<>();
        texts(with.root, t);
        assertEquals(1, count(with.root, ImageView.class));
        assertTrue(t.contains("http://10.0.0.2:8091/?k=abc"));
        assertTrue(t.contains("Waiting"));
        b.performClick();
        assertTrue(done[0]);

        QrScreen without = new QrScreen(a, THEME, true, "Title", null, "Scan", null, "It failed");
        List<String> u = new ArrayList<>();
        texts(without.root, u);
        assertEquals(0, count(without.root, ImageView.class));
        assertTrue(u.toString(), u.get(1).contains("الواي فاي"));
        assertTrue(u.contains("It failed"));
    }

    @Test public void backClosesAnOverlayAndChooserPickClosesBeforeReporting() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A TV is never in touch mode: the D-pad moves focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        FrameLayout content = a.findViewById(android.R.id.content);
        TextEntry.show(a, THEME, false, "Name", "", "Sam", 20, text -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, content.getChildCount());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, content.getChildCount());

        int[] picked = {-1, -1};
        Chooser.show(a, THEME, false, "Pick", new String[]{"One", "Two"}, 1, i -> {
            picked[0] = i; picked[1] = content.getChildCount();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View focused = content.findFocus();
        List<String> t = new ArrayList<>();
        texts(focused, t);
        assertEquals("[Two, ✓]", t.toString());
        focused.performClick();
        assertEquals(1, picked[0]);
        assertEquals(0, picked[1]);
    }
}
