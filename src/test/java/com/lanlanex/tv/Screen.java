package com.lanlanex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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

    public static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
}
