package com.lanlanex.tv.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanlanex.tv.Phone;
import com.lanlanex.tv.Screen;
import com.lanlanex.tv.people.Household;
import com.lanlanex.tv.people.HouseholdPrefs;
import com.lanlanex.tv.remote.LinkActivity;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class LooksTest {
    Application app;

    @Before public void english() {
        app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    LookSettingsActivity open(String look) {
        return Robolectric.buildActivity(LookSettingsActivity.class,
                new Intent(app, LookSettingsActivity.class).putExtra(LookSettingsActivity.EXTRA_LOOK, look)).setup().get();
    }

    @Test public void kidsRowsAddRenameAndRemoveAChild() {
        LookSettingsActivity a = open("kids");
        Screen.press(a, "Children");
        Screen.press(a, "+ Add a child");
        Screen.type(a, "  Sara\t ", "Save");
        Screen.press(a, "Girl");
        List<Household.Child> kids = HouseholdPrefs.children(a);
        assertEquals(1, kids.size());
        assertEquals("Sara", kids.get(0).name);
        assertTrue(kids.get(0).girl);
        // The list reopens over the rows, which already say so.
        assertTrue(Screen.texts(Screen.root(a)).contains("1 child"));
        Screen.press(a, "Sara");
        Screen.press(a, "Change the name");
        Screen.type(a, "Salma", "Save");
        assertEquals("Salma", HouseholdPrefs.children(a).get(0).name);
        // An emptied name keeps the one it had.
        Screen.press(a, "Salma");
        Screen.press(a, "Change the name");
        Screen.type(a, "   ", "Save");
        assertEquals("Salma", HouseholdPrefs.children(a).get(0).name);
        Screen.press(a, "Salma");
        Screen.press(a, "Remove from the list");
        assertTrue(HouseholdPrefs.children(a).isEmpty());
    }

    @Test public void guestNameAndTheProRowLeadingToTheLink() {
        LookSettingsActivity a = open("guests");
        Screen.press(a, "Guest's name");
        Screen.type(a, "  Sara   and\u0007 Omar ", "Save");
        assertEquals("Sara and Omar", HouseholdPrefs.guestName(a));
        assertTrue(Screen.texts(Screen.root(a)).contains("Sara and Omar"));
        Screen.press(a, "Part of Lanlanex Pro TV");
        Screen.press(a, "Link the TV");
        assertEquals(LinkActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void islamicRowsChangeWhatTheySay() {
        LookSettingsActivity a = open("islamic");
        Screen.press(a, "Adhan alert");
        Screen.press(a, "Silent card");
        assertEquals("silent", com.lanlanex.tv.theme.islamic.PrayerPrefs.alert(a));
        // Without the overlay permission it asks for it; Back closes that notice.
        assertTrue(Screen.texts(Screen.root(a)).contains("Let the card show over what you watch"));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Screen.press(a, "Asr time");
        Screen.press(a, "Hanafi");
        assertEquals(2, com.lanlanex.tv.theme.islamic.PrayerPrefs.asr(a));
        assertTrue(Screen.texts(Screen.root(a)).contains("Hanafi"));
    }

    @Test public void aPhonePostsALookThatIsSavedAndCanBeRemoved() throws Exception {
        AtomicReference<String> arrived = new AtomicReference<>();
        boolean[] removed = {false};
        LookServer server = new LookServer(app, "islamic", new LookServer.Listener() {
            @Override public void onLook(String name) { arrived.set(name); }
            @Override public void onRemoved() { removed[0] = true; }
        });
        server.start();
        try {
            String[] at = Phone.address(server);
            String base = "http://" + at[0];
            String page = Phone.http(base + "/?k=" + at[1], null)[1];
            assertTrue(page.contains("background_top"));
            String bad = Phone.http(base + "/look?k=" + at[1], "answer=" + URLEncoder.encode("Sorry, I cannot.", "UTF-8"))[1];
            assertTrue(bad.contains("class=bad"));
            assertFalse(CustomLookStore.exists(app));
            String answer = "{\"name\": \"Sea night\", \"based_on\": \"kids\", \"background\": \"#102030\", \"accent\": \"#ffaa00\"}";
            String ok = Phone.http(base + "/look?k=" + at[1], "answer=" + URLEncoder.encode(answer, "UTF-8"))[1];
            assertTrue(ok, ok.contains("class=ok"));
            assertEquals("Sea night", arrived.get());
            assertEquals("Sea night", CustomLookStore.load(app).name);
            assertEquals("403", Phone.http(base + "/remove?k=nope", "")[0]);
            Phone.http(base + "/remove?k=" + at[1], "");
            assertTrue(removed[0]);
            assertFalse(CustomLookStore.exists(app));
        } finally {
            server.stop();
        }
    }
}
