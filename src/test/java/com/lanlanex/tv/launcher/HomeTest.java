package com.lanlanex.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.Screen;
import com.lanlanex.tv.clean.ui.CleanActivity;
import com.lanlanex.tv.remote.LinkActivity;
import com.lanlanex.tv.settings.SettingsActivity;
import com.lanlanex.tv.theme.Themes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeTest {
    Application app;

    void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo a = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        a.nonLocalizedLabel = label;
        a.exported = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    @Before public void apps() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Apps keeps its list for the process; each test starts from the package manager.
        Field kept = Apps.class.getDeclaredField("kept");
        kept.setAccessible(true);
        kept.set(null, null);
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        install("com.example.gamma", "Gamma");
    }

    static List<AppTile> tiles(View v, List<AppTile> out) {
        if (v instanceof AppTile) out.add((AppTile) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tiles(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static AppTile tile(View root, String pkg) {
        AppTile found = null;
        for (AppTile t : tiles(root, new ArrayList<>())) if (t.entry.pkg.equals(pkg)) found = t;
        return found;
    }

    static HomeView home(Activity a) {
        return (HomeView) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void theMainRowOpensAnAppAndTheDrawerHidesAndMovesApps() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeView home = home(a);
        assertEquals(3, tiles(home, new ArrayList<>()).size());
        tile(home, "com.example.alpha").performClick();
        assertEquals("com.example.alpha", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        Screen.press(a, "All apps");
        AppDrawer drawer = (AppDrawer) ((ViewGroup) home).getChildAt(((ViewGroup) home).getChildCount() - 1);
        tile(drawer, "com.example.beta").performLongClick();
        Screen.idle();
        Screen.press(a, "Hide");
        assertTrue(Apps.hidden(a).contains("com.example.beta"));
        assertEquals(null, tile(((ViewGroup) home).getChildAt(1), "com.example.beta"));

        AppTile alpha = tile(drawer, "com.example.alpha");
        alpha.performLongClick();
        Screen.idle();
        Screen.press(a, "Arrange");
        alpha.requestFocus();
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        List<AppEntry> order = Apps.ordered(a, Apps.all(a), false);
        assertEquals("com.example.gamma", order.get(0).pkg);
        assertEquals("com.example.alpha", order.get(1).pkg);
    }

    static MainActivity shown() { return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get(); }

    @Test public void theArrowsMoveInsideALayerAndStayThere() {
        MainActivity a = shown();
        assertEquals("Alpha", Screen.focused(a));
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Alpha", Screen.focused(a));
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Beta", Screen.focused(a));
        // Down past the drawer's last row finds nothing behind it.
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(home(a).getChildAt(home(a).getChildCount() - 1).hasFocus());
        Screen.keys(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("gaming", Themes.chosen(a));
    }

    @Test public void anAppMovedToTheHomeFromTheFirstAppsKeepsTheRow() {
        MainActivity a = shown();
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        Screen.key(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertEquals("Move to the Home screen", Screen.focused(a));
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> row = new ArrayList<>();
        for (AppTile t : tiles(((ViewGroup) home(a)).getChildAt(1), new ArrayList<>())) row.add(t.entry.pkg);
        assertEquals(List.of("com.example.alpha", "com.example.beta", "com.example.gamma"), row);
        // The drawer keeps the focus, so BACK closes it.
        Screen.keys(a, KeyEvent.KEYCODE_BACK);
        assertEquals(2, home(a).getChildCount());
        assertEquals("Alpha", Screen.focused(a));
    }

    @Test public void theGamesRowArrangesWithoutTouchingTheMainRow() {
        for (String game : new String[]{"com.example.beta", "com.example.gamma"})
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(game).applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        Themes.set(app, "gaming");
        MainActivity a = shown();
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Beta", Screen.focused(a));
        Screen.key(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        Screen.keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> dock = new ArrayList<>();
        for (AppEntry e : Apps.dock(a, Apps.all(a))) dock.add(e.pkg);
        assertEquals(List.of("com.example.alpha", "com.example.beta", "com.example.gamma"), dock);
    }

    @Test public void aLookPickedShowsOnTheHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeView before = home(a);
        // The look already worn opens its settings.
        Screen.press(a, "Look");
        Screen.press(a, "Islamic");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(com.lanlanex.tv.theme.LookSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("islamic", settings.getStringExtra(com.lanlanex.tv.theme.LookSettingsActivity.EXTRA_LOOK));
        Screen.press(a, "Gaming");
        assertEquals("gaming", Themes.chosen(a));
        assertNotSame(before, home(a));
        assertEquals("gaming", Themes.wearing(a).id);
        // A paid look without the pass opens its page, where its names wait for the pass.
        Screen.press(a, "Look");
        Screen.press(a, "Kids");
        assertEquals("gaming", Themes.chosen(a));
        assertEquals("kids", shadowOf(a).getNextStartedActivity().getStringExtra(com.lanlanex.tv.theme.LookSettingsActivity.EXTRA_LOOK));
    }

    @Test public void settingsReachTheToolsAndTheLink() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.press(a, "Settings");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        Screen.press(s, "Home screen: this launcher");
        Intent tool = shadowOf(s).getNextStartedActivity();
        assertEquals(CleanActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals(CleanActivity.TOOL_HOME, tool.getStringExtra(CleanActivity.EXTRA_TOOL));
        Screen.press(s, "Remote control: the account");
        assertEquals(LinkActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        Screen.press(s, "Language");
        Screen.press(s, "العربية");
        assertTrue(Themes.isArabic(s));
        assertFalse(Screen.texts(Screen.root(s)).isEmpty());
    }
}
