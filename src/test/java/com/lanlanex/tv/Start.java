package com.lanlanex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.policy.DecorView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * The program's start here, where Robolectric is its host: -Dapps installed, MainActivity built as
 * Android would, the activities and services it starts followed (the one below comes back when the
 * front one finishes), intents to other apps printed whole (this app then behind them until the
 * HOME intent brings it back), the keys of -Dkeys sent through the window (HOLD_ before a name
 * holds it, WAIT_n waits n seconds, HOME sends the HOME intent), the main looper kept running for
 * -Dhold seconds with due alarms fired, the screen printed whenever its texts change and a
 * screenshot written to -Dshot. -Dapi_base points the account link at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private String shown = "";
    /** The other app in front of this one, or null while this one is. */
    private String other;
    private Toast toast;

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = System.getProperty("api_base", "");
        if (!base.isEmpty()) app.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit().putString("api_base", base).commit();
        for (String a : System.getProperty("apps", "").split(",")) if (a.contains(":")) install(app, a.split(":")[0], a.split(":", 2)[1]);
        // The recordings are three-second tones.
        for (Field raw : R.raw.class.getFields())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        open(Robolectric.buildActivity(MainActivity.class));
        settle(app, 300);
        for (String key : System.getProperty("keys", "").split(",")) {
            key = key.trim();
            if (key.startsWith("WAIT_")) hold(app, Long.parseLong(key.substring(5)));
            else if (key.equals("HOME"))
                app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else if (!key.isEmpty()) Screen.key(front(), KeyEvent.keyCodeFromString("KEYCODE_" + key.replace("HOLD_", "")), key.startsWith("HOLD_"));
            settle(app, 300);
        }
        hold(app, Long.parseLong(System.getProperty("hold", "0")));
        String shot = System.getProperty("shot", "");
        if (!shot.isEmpty()) {
            View v = front().getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(shot)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
    }

    private Activity front() { return screens.peek().get(); }

    /** Keeps the main looper running in real time for the seconds, firing the alarms that come due. */
    private void hold(Application app, long seconds) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long until = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < until) {
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            if (next != null && next.triggerAtTime <= (next.type == AlarmManager.RTC_WAKEUP || next.type == AlarmManager.RTC
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(next);
            settle(app, 100);
        }
    }

    /** Runs the main looper in real time, starts what the app asked to start and prints a changed screen. */
    private void settle(Application app, long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services.values().removeIf(s -> shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = services.remove(ours(i));
            if (s != null) s.destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = ours(i);
            if (c == null) continue;
            if (!services.containsKey(c)) services.put(c, Robolectric.buildService(c.asSubclass(Service.class), i).create());
            services.get(c).withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Class<?> c = ours(i);
            if (c == null) {
                System.out.println("-> " + i.toUri(0));
                behind(i.getComponent() != null ? i.getComponent().getPackageName() : "another app");
            } else if (c == MainActivity.class) {
                behind(null);
                while (screens.size() > 1) close();
                screens.peek().newIntent(i);
            } else if (Activity.class.isAssignableFrom(c)) {
                behind(null);
                screens.peek().pause();
                open(Robolectric.buildActivity(c.asSubclass(Activity.class), i));
            }
        }
        while (screens.size() > 1 && front().isFinishing()) close();
        // The front screen, the windows drawn over it (the lock, a message, the adhan card) and a new toast.
        StringBuilder now = other != null ? new StringBuilder() : texts(front().getWindow().getDecorView(), false, new StringBuilder());
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (!(w instanceof DecorView)) texts(w, false, now.append("-- over it\n"));
        if (!now.toString().equals(shown)) System.out.print("== " + (other != null ? other : front().getClass().getSimpleName()) + "\n" + (shown = now.toString()));
        if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void open(ActivityController<? extends Activity> screen) {
        ActivityController<? extends Activity> below = screens.peek();
        screens.push(screen.setup().windowFocusChanged(true));
        if (below != null) below.windowFocusChanged(false).stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app comes in front of this one (its screen stopped, its process cached), or with null this app comes back. */
    private void behind(String app) {
        boolean front = app == null, was = other == null;
        other = app;
        if (front == was) return;
        if (front) screens.peek().restart().resume().windowFocusChanged(true);
        else screens.peek().pause().windowFocusChanged(false).stop();
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
        me.pid = Process.myPid();
        me.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(me));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The front screen goes; the one below it is front again. */
    private void close() {
        screens.pop().pause().windowFocusChanged(false).stop().destroy();
        screens.peek().restart().resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app of the TV: a package with a MAIN/LAUNCHER activity and a plain icon. */
    private static void install(Application app, String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF000000 | pkg.hashCode()));
    }

    /** This app's class the intent opens, named or resolved from the manifest; null for another app's. */
    private static Class<?> ours(Intent i) throws Exception {
        ComponentName cn = i.getComponent();
        ResolveInfo r = cn != null ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        if (cn == null || !cn.getPackageName().equals("com.lanlanex.tv")) return null;
        return Class.forName(cn.getClassName());
    }

    /** The texts shown, one a line; those in the focused view marked "> ". */
    private static StringBuilder texts(View v, boolean focused, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        focused |= v.isFocused();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(focused ? "> " : "  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), focused, out);
        return out;
    }
}
