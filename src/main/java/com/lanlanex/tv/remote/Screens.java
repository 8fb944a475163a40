package com.lanlanex.tv.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.clean.ui.CleanActivity;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Notice;
import com.lanlanex.tv.ui.TvScreens;
import com.lanlanex.tv.ui.Ui;

import java.util.List;

/** The message and lock views, drawn full-screen over other apps. When they
 *  cannot be drawn, the lock falls back to its own activity and the message
 *  to a toast. */
public final class Screens {

    private Screens() {}

    /**
     * Before API 23 the overlay permission is granted at install, so it is not asked for;
     * Settings.canDrawOverlays exists only from API 23.
     */
    public static boolean canDraw(Context c) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(c);
    }

    /** Full-screen overlay parameters. A view that takes keys is focusable and
     *  opaque; otherwise it never takes focus and is translucent. */
    private static WindowManager.LayoutParams fullScreen(boolean takesKeys) {
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Without FLAG_NOT_FOCUSABLE the window takes key focus, so remote keys reach it instead
        // of the app beneath.
        if (!takesKeys) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags,
                takesKeys ? android.graphics.PixelFormat.OPAQUE : android.graphics.PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.CENTER;
        return p;
    }

    /** The lock while it is drawn as an overlay window, otherwise null. */
    private static LockView lockView;

    /** True while the lock is on the screen, drawn or as its own screen. */
    public static boolean lockShown() {
        return lockView != null || LockActivity.showing;
    }

    /** Covers the TV with the lock while the lock is turned on.
     *
     *  It is drawn as an overlay window when drawing over other apps is
     *  allowed; otherwise, or if adding the window fails, the lock comes up
     *  as a screen of its own.
     *
     *  onOpened runs once the lock has been unlocked. */
    public static void showLock(Context ctx, final Runnable onOpened) {
        // A second call while the lock window is up adds nothing; with the lock off nothing is
        // shown at all.
        if (!Lock.on(ctx) || lockView != null) return;
        // Everything below uses the application context, so the window and its listener hold no
        // activity that may close.
        final Context app = ctx.getApplicationContext();
        if (!canDraw(app)) { LockActivity.start(app); return; }
        final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        LockView v = new LockView(app, new LockView.Listener() {
            public void unlocked() {
                // The lock is removed before onOpened runs.
                hideLock(app);
                if (onOpened != null) onOpened.run();
            }
        });
        try {
            wm.addView(v, fullScreen(true));
            // The handle is kept only once the window was really added, so after a failed add
            // lockShown depends on the activity alone.
            lockView = v;
        } catch (Exception e) { LockActivity.start(app); }
    }

    /** Gone however it was shown: the window via its handle and the activity
     *  via its static. */
    public static void hideLock(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (lockView != null) {
            // A failed removal is ignored and the handle still cleared, so the next showLock can
            // draw again.
            try { ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeView(lockView); }
            catch (Exception ignored) {}
            lockView = null;
        }
        // Runs in every case, since either path may have put the lock up.
        LockActivity.finishIfShowing();
    }

    /**
     * Holds the current timeout so hideMessage can cancel it.
     */
    private static final Runnable[] hideMessage = new Runnable[1];
    private static View messageView;

    /** Puts the message over the screen until it is dismissed or times out
     *  after 5 to 120 seconds. */
    public static void showMessage(Context ctx, String text, String from, int seconds) {
        final Context app = ctx.getApplicationContext();
        boolean ar = Themes.isArabic(app);
        // Without the overlay permission the text becomes a long toast; from and seconds go unused
        // then.
        if (!canDraw(app)) { Toast.makeText(app, text, Toast.LENGTH_LONG).show(); return; }
        // Any earlier message is removed first, so at most one message window exists.
        hideMessage(app);
        final Theme t = Themes.current(app);
        final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        /* A full-screen tap-to-dismiss backdrop. */
        final FrameLayout root = new FrameLayout(app) {
            @Override public boolean dispatchKeyEvent(KeyEvent ev) {
                int k = ev.getKeyCode();
                // Back, centre or Enter dismisses on key release; every other key goes on as
                // usual.
                if (ev.getAction() == KeyEvent.ACTION_UP
                        && (k == KeyEvent.KEYCODE_BACK
                            || k == KeyEvent.KEYCODE_DPAD_CENTER
                            || k == KeyEvent.KEYCODE_ENTER)) { hideMessage(app); return true; }
                return super.dispatchKeyEvent(ev);
            }
        };
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Black at alpha 120 of 255 dims the screen behind the card.
        root.setBackgroundColor(Ui.withAlpha(0xFF000000, 120));

        LinearLayout card = new LinearLayout(app);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.roundStroke(t.surface, t.accent, Ui.dp(app, 2), Ui.dp(app, 22)));
        int p = Ui.dp(app, 28);
        card.setPadding(p, p, p, Ui.dp(app, 22));

        TextView head = new TextView(app);
        head.setText(from != null && !from.isEmpty()
                ? (ar ? "رسالة من " + from : "A message from " + from)
                : (ar ? "رسالة لك" : "A message for you"));
        head.setTextColor(t.accent);
        head.setTextSize(16);
        card.addView(head);

        TextView body = new TextView(app);
        body.setText(text);
        body.setTextColor(t.text);
        body.setTextSize(28);
        body.setGravity(Gravity.CENTER);
        body.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        body.setLineSpacing(Ui.dp(app, 4), 1);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(app, 10);
        card.addView(body, bp);

        TextView ok = new TextView(app);
        ok.setText(ar ? "حسناً" : "OK");
        ok.setTextColor(t.bg);
        ok.setTextSize(16);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(Ui.roundRect(t.accent, Ui.dp(app, 20)));
        ok.setPadding(Ui.dp(app, 28), Ui.dp(app, 9), Ui.dp(app, 28), Ui.dp(app, 9));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        op.topMargin = Ui.dp(app, 18);
        card.addView(ok, op);

        // The card is 640dp wide, and its height follows the text.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Ui.dp(app, 640), LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(card, cp);

        // Focusable so that after requestFocus the remote's keys reach dispatchKeyEvent.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideMessage(app); } });
        try {
            WindowManager.LayoutParams wp = fullScreen(true);
            // fullScreen(true) asks for an opaque format; translucent lets the dimmed backdrop
            // show the screen beneath.
            wp.format = android.graphics.PixelFormat.TRANSLUCENT;
            wm.addView(root, wp);
            // Kept only after the window was added, so a failed add leaves nothing for hideMessage
            // to remove.
            messageView = root;
            root.requestFocus();
        }
        catch (Exception e) { Toast.makeText(app, text, Toast.LENGTH_LONG).show(); return; }

        hideMessage[0] = new Runnable() { public void run() { hideMessage(app); } };
        // The wait is clamped to 5..120 s: 2 gives 5 s, 300 gives 120 s, 30 stays 30 s.
        root.postDelayed(hideMessage[0], Math.max(5, Math.min(120, seconds)) * 1000L);
    }

    public static void hideMessage(Context ctx) {
        if (messageView != null) {
            View v = messageView;
            // Cleared before removal, so a second call finds nothing to remove; the pending
            // timeout is also cancelled.
            messageView = null;
            if (hideMessage[0] != null) v.removeCallbacks(hideMessage[0]);
            try { ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).removeView(v); }
            catch (Exception ignored) {}
        }
    }

    /** Sends the TV to the home screen. */
    public static void goHome(Context ctx) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(home);
    }

    /** The app's name as the TV shows it. */
    public static String appName(Context c) {
        // If the label cannot be loaded, a fixed name is used.
        try { return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString(); }
        catch (Throwable e) { return "Lanlanex TV"; }
    }

    /** Explains how to allow drawing over other apps and offers a button for it.
     *
     *  When the TV has no direct screen for the permission but the link set
     *  up for cleaning exists, the button grants it through that link;
     *  otherwise it opens the TV's settings. */
    public static void askForOverlay(Activity a, Theme t, boolean ar, String title, String extra) {
        final String name = appName(a);
        final List routes = TvScreens.overlay(a);
        boolean direct = TvScreens.has(a, routes);
        // The link route is used only when the TV has no direct screen and a stored key exists.
        boolean viaPc = !direct && AdbKeyStore.exists(a);
        String body;
        if (viaPc) body = ar
                ? "هذا التلفزيون يخفي هذا الإذن داخل إعداداته. اضغط «اسمح الآن» فيسمح به راميرا لنفسه عبر الاتصال الذي وافقت عليه للتنظيف، بلا بحث في الإعدادات.\n" + extra
                : "This TV keeps the permission deep inside its settings. Press Allow now and Lanlanex allows it for itself through the link you gave for the cleaning, with no hunting in the settings.\n" + extra;
        else body = direct
                ? (ar ? "سيفتح التلفزيون شاشة الإذن: فعّل «" + name + "» ثم ارجع إلى هنا.\n" + extra
                      : "The TV will open the permission's screen: turn on \"" + name + "\", then come back.\n" + extra)
                : (ar ? "في إعدادات التلفزيون اختر:\n"
                      + "التطبيقات ← وصول خاص للتطبيقات (Special app access) ← الظهور فوق التطبيقات الأخرى (Display over other apps) ← فعّل «" + name + "»، ثم ارجع إلى هنا.\n" + extra
                      : "In the TV's settings choose:\n"
                      + "Apps → Special app access → Display over other apps → turn on \"" + name + "\", then come back.\n" + extra);
        final boolean byLink = viaPc;
        Notice.show(a, t, ar, title, body,
                viaPc ? (ar ? "اسمح الآن" : "Allow now")
                      : (ar ? "افتح الإعدادات" : "Open settings"),
                new Runnable() { public void run() {
            // The link path opens the cleaning screen with tool "overlay"; otherwise the overlay
            // routes are tried, then the apps screen.
            if (byLink) a.startActivity(new Intent(a, CleanActivity.class)
                .putExtra("tool", "overlay"));
            else if (!TvScreens.open(a, routes))
                TvScreens.open(a, TvScreens.apps());
        } });
    }
}
