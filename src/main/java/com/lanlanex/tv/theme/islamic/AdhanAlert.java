package com.lanlanex.tv.theme.islamic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Ui;

import java.util.Calendar;

/**
 * The small card that names a prayer and its time over whatever is on screen. It never takes
 * focus. Over the rest screen and the screensaver it goes into their root (overlay windows sit
 * under them); elsewhere it is an overlay window, or a line at the bottom without that permission.
 */
public final class AdhanAlert {
    private AdhanAlert() {}

    /** How long a card without the adhan stays. */
    static final long CARD_MS = 60_000L;

    private static FrameLayout host;
    private static View card;
    private static WindowManager shownIn;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable HIDE = AdhanAlert::hide;

    public static void setHost(FrameLayout root) { host = root; }

    /** Clears the host only when it is this root. */
    public static void clearHost(FrameLayout root) { if (host == root) host = null; }

    public static boolean canDrawCard(Context c) { return Screens.canDraw(c); }

    /**
     * Shows the card. {@code sound}: 0 silent, 1 the chime, 2 the adhan. {@code playsAdhan}: the
     * card plays the adhan itself (when the service could not). {@code onClosed} runs when it goes.
     */
    public static void show(Context c, int prayer, long at, int sound, boolean trial,
                            boolean playsAdhan, Runnable onClosed) {
        boolean cannon = prayer == 4 && PrayerPrefs.ramadanNow(c);
        MAIN.post(() -> card(c.getApplicationContext(), prayer, at, sound, trial, playsAdhan, cannon, onClosed));
    }

    /** The card of Maghrib with the iftar cannon, fired now. */
    public static void showIftarTrial(Context c) {
        MAIN.post(() -> card(c.getApplicationContext(), 4, System.currentTimeMillis(), 0, true, false, true, null));
    }

    /** Takes the card away, wherever it is. */
    static void hide() {
        MAIN.removeCallbacks(HIDE);
        View v = card;
        card = null;
        if (v == null) return;
        if (shownIn != null) {
            try { shownIn.removeView(v); } catch (Exception ignored) { }
            shownIn = null;
        } else if (v.getParent() instanceof FrameLayout) {
            ((FrameLayout) v.getParent()).removeView(v);
        }
        Object closed = v.getTag();
        if (closed instanceof Runnable) ((Runnable) closed).run();
    }

    private static void card(Context c, int prayer, long at, int sound, boolean trial,
                             boolean playsAdhan, boolean cannon, Runnable onClosed) {
        hide();
        boolean ar = Themes.isArabic(c);
        Theme t = Themes.current(c);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(at);
        String name = (ar ? PrayerTimes.NAMES_AR : PrayerTimes.NAMES_EN)[prayer];
        String time = PrayerTimes.format(when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(c));
        String title = ar ? "حان وقت صلاة " + name : "It is time for " + name;
        if (sound == 1) Chime.play();
        if (sound == 2 && playsAdhan) AdhanSound.play(c, prayer, AdhanAlert::hide);

        // The home takes the card only while it is in front; other hosts are shown while set.
        boolean inHost = host != null && (!(host.getContext() instanceof MainActivity) || ((MainActivity) host.getContext()).showing());
        if (!inHost && !canDrawCard(c)) {
            Toast.makeText(c, title + " · " + time, Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        box.setBackground(Ui.roundRect(Ui.withAlpha(t.surface, 235), Ui.dp(c, 18)));
        int pad = Ui.dp(c, 18);
        box.setPadding(pad, pad, pad, pad);
        box.setFocusable(false);
        box.addView(text(c, title, 20, t.text));
        box.addView(text(c, time + (trial ? (ar ? " · تجربة" : " · a trial") : ""), 15, t.textDim));
        if (cannon) {
            CannonView gun = new CannonView(c, t.accent, !ar);
            box.addView(gun, new LinearLayout.LayoutParams(Ui.dp(c, 260), Ui.dp(c, 95)));
            gun.post(() -> {
                IftarCannon.play();
                IftarCannon.shot();
                gun.fire(true);
            });
        }
        box.setTag(onClosed);
        card = box;
        if (inHost) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            lp.topMargin = lp.rightMargin = Ui.dp(c, 32);
            host.addView(box, lp);
        } else {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-2, -2,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.x = lp.y = Ui.dp(c, 32);
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.addView(box, lp);
                shownIn = wm;
            } catch (Exception e) {
                card = null;
                Toast.makeText(c, title + " · " + time, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // With the adhan the card stays while it plays; AdhanSound's end takes it away.
        if (!(sound == 2 && AdhanSound.playing())) MAIN.postDelayed(HIDE, CARD_MS);
    }

    private static TextView text(Context c, String s, float sp, int colour) {
        TextView v = new TextView(c);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(colour);
        return v;
    }
}
