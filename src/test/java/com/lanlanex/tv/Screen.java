package com.lanlanex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

/** What a person sees and presses on a screen, for tests. */
public final class Screen {
    private Screen() {}

    public static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Every text shown, one a line, in order. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The last shown text view whose text starts with the words (overlays come last). */
    public static TextView find(View v, String words) {
        TextView found = null;
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(words)) found = (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), words);
                if (t != null) found = t;
            }
        return found;
    }

    /** Presses what carries the words: the text itself or the row or button around it. */
    public static void press(Activity a, String words) {
        TextView t = find(root(a), words);
        if (t == null) throw new AssertionError("no \"" + words + "\" in:\n" + texts(root(a)));
        View v = t;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types into the text entry on screen and saves. */
    public static void type(Activity a, String text, String save) {
        EditText field = field(root(a));
        field.setText(text);
        press(a, save);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Keys as the TV sends them: through the window (which needs window focus), DOWN then UP, so focus moves. */
    public static void keys(Activity a, int... codes) { for (int code : codes) key(a, code, false); }

    /** One key; held, its DOWN repeats for about a second, as a remote repeats it. */
    public static void key(Activity a, int code, boolean held) {
        long down = SystemClock.uptimeMillis();
        send(a, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        for (int repeat = 1; held && repeat <= 12; repeat++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(repeat == 1 ? 400 : 50));
            send(a, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat,
                    0, -1, 0, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
        }
        send(a, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    private static void send(Activity a, KeyEvent e) {
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the focused view or the first text inside it. */
    public static String focused(Activity a) {
        View f = root(a).findFocus();
        return f == null ? null : texts(f).split("\n")[0];
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
}
