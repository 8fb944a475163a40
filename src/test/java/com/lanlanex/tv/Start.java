package com.lanlanex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The program's start here, where Robolectric is its host: MainActivity built as Android would,
 * the activities and services it starts followed, the keys of -Dkeys sent, the main looper kept
 * running for -Dhold seconds, the texts on screen printed and a screenshot written to -Dshot.
 * -Dapi_base points the account link at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    private Activity front;

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = System.getProperty("api_base", "");
        if (!base.isEmpty()) app.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit().putString("api_base", base).commit();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        front = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(app, 300);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.trim().isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(app, 300);
        }
        long until = System.currentTimeMillis() + Long.parseLong(System.getProperty("hold", "0")) * 1000;
        while (System.currentTimeMillis() < until) settle(app, 100);
        System.out.println("== " + front.getClass().getSimpleName());
        print(front.getWindow().getDecorView());
        String shot = System.getProperty("shot", "");
        if (!shot.isEmpty()) {
            View v = front.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(shot)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
    }

    /** Runs the main looper in real time, and starts what the app asked to start. */
    private void settle(Application app, long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = ours(i);
            if (c != null) Robolectric.buildService(c.asSubclass(Service.class), i).create().startCommand(0, 1);
        }
        Intent i = shadowOf(front).getNextStartedActivity();
        if (i == null) i = shadowOf(app).getNextStartedActivity();
        Class<?> c = i == null ? null : ours(i);
        if (c != null && Activity.class.isAssignableFrom(c)) {
            front = Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<?> ours(Intent i) throws Exception {
        ComponentName cn = i.getComponent();
        if (cn == null || !cn.getPackageName().equals("com.lanlanex.tv")) return null;
        return Class.forName(cn.getClassName());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println((v.isFocused() ? "> " : "  ") + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
