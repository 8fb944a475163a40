package com.lanlanex.tv.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lanlanex.tv.Phone;
import com.lanlanex.tv.Screen;
import com.lanlanex.tv.theme.Themes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    ActivityController<GamesActivity> controller;
    GamesActivity tv;
    String[] at;
    final List<Phone> phones = new ArrayList<>();

    @Before public void open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(GamesActivity.class).setup();
        tv = controller.get();
        at = Phone.address(Phone.field(tv, "server"));
    }

    @After public void close() throws Exception {
        for (Phone p : phones) p.close();
        controller.pause().stop().destroy();
    }

    Phone phone(String c) throws Exception {
        Phone p = new Phone(at[0], "/ws?k=" + at[1] + "&c=" + c);
        phones.add(p);
        return p;
    }

    /** Runs the TV's clock on until the phone gets a frame holding the text. */
    static String until(Phone p, String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (String f; (f = p.poll(5)) != null; ) if (f.contains(text)) return f;
        }
        throw new AssertionError("never got " + text);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static void expire(Object game) throws Exception {
        java.lang.reflect.Field f = game.getClass().getDeclaredField("deadline");
        f.setAccessible(true);
        f.setLong(game, 0);
    }

    static int me(String frame) {
        Matcher m = Pattern.compile("\"me\":(\\d+)").matcher(frame);
        assertTrue(frame, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Seats three phones in the lobby of a game; their seat numbers. */
    int[] seat(String game, String... names) throws Exception {
        Screen.press(tv, game);
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Phone p = phone("phone" + names[i].toLowerCase() + "1");
            until(p, "\"s\":\"hello\"");
            p.send("j," + names[i]);
            ids[i] = me(until(p, "\"me\":"));
        }
        return ids;
    }

    @Test public void aQuizRoundIsScored() throws Exception {
        int[] id = seat("Quiz", "Ann", "Bob", "Cy");
        phones.get(0).send("s");
        until(phones.get(0), "\"s\":\"quiz\"");
        QuizGame game = (QuizGame) Phone.field(Phone.field(tv, "stage"), "game");
        for (int q = 0; q < game.total(); q++) {
            // The game's clock runs on real time: its deadline is moved instead of waiting.
            expire(game);
            waitFor(() -> game.phase() == QuizGame.Phase.ANSWER);
            int right = game.right();
            phones.get(0).send("a," + right);
            phones.get(1).send("a," + ((right + 1) % 4));
            phones.get(2).send("a," + ((right + 2) % 4));
            waitFor(() -> game.phase() == QuizGame.Phase.REVEAL);
            expire(game);
            waitFor(() -> game.phase() != QuizGame.Phase.REVEAL);
        }
        String over = until(phones.get(2), "\"s\":\"over\"");
        Party party = (Party) Phone.field(tv, "party");
        // The first right answer of each question wins 2.
        assertEquals(2 * game.total(), party.of(id[0]).score);
        assertEquals(0, party.of(id[1]).score);
        assertTrue(over, over.contains("\"best\":" + 2 * game.total()));
    }

    @Test public void aWhoVoteIsRevealedAndASeatIsKeptOnReconnect() throws Exception {
        int[] id = seat("Who of us?", "Ann", "Bob", "Cy");
        // The second phone drops and comes back with its key: the same seat.
        phones.get(1).close();
        Screen.idle();
        Phone back = phone("phonebob1");
        assertEquals(id[1], me(until(back, "\"s\":\"lobby\"")));
        back.send("s");
        until(back, "\"s\":\"who\"");
        phones.get(0).send("v," + id[1]);
        back.send("v," + id[0]);
        phones.get(2).send("v," + id[0]);
        String shown = until(phones.get(2), "\"ph\":\"reveal\"");
        assertTrue(shown, shown.contains("\"top\":[" + id[0] + "]"));
        assertTrue(shown, shown.contains("\"got\":1"));
        Party party = (Party) Phone.field(tv, "party");
        assertEquals(1, party.of(id[1]).score);
        assertEquals(0, party.of(id[0]).score);
        assertTrue(Screen.texts(Screen.root(tv)).contains("Most named: Ann"));
    }

    @Test public void theOutsiderRefusesTwoPlayersAndTheMenuKeepsItsOrder() throws Exception {
        seat("The outsider", "Ann", "Bob");
        phones.get(0).send("s");
        Phone.settle(300);
        assertNull(Phone.field(tv, "stage"));
        assertTrue(Screen.texts(Screen.root(tv)).contains("This game can't start with these players."));

        tv.onBackPressed();
        View quiz = Screen.find(Screen.root(tv), "Quiz");
        while (!quiz.isClickable()) quiz = (View) quiz.getParent();
        quiz.performLongClick();
        Screen.idle();
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Screen.idle();
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Screen.idle();
        assertNull(Phone.field(tv, "moving"));
        GameLayout kept = new GameLayout(GamesActivity.SHELVES,
                tv.getSharedPreferences("lanlanex_tv", 0).getString("games_order", ""));
        assertEquals("sums", kept.section(0).get(0));
        assertEquals("quiz", kept.section(0).get(1));
    }
}
