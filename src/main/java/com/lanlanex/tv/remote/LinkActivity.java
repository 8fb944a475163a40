/*
 * Pairs the TV with an account and then shows its linked state. On resume, a TV that is already
 * linked goes straight to the linked screen. Otherwise a background thread asks the server for a
 * pairing code, and the main thread shows it as a QR code plus typed instructions, then starts a
 * timed poll. The poll repeats until the server reports "linked". At that point the account is
 * stored, RemoteService is ensured and the linked screen replaces the code. Every background reply
 * is posted through one main-thread handler and dropped if the screen was paused since, which the
 * alive flag and generation counter detect.
 */
package com.lanlanex.tv.remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Ui;
import com.lanlanex.tv.ui.qr.QrDraw;
import com.lanlanex.tv.update.Updater;

import org.json.JSONObject;

/**
 * Links this TV to an account.
 *
 * Asks /api/tv/pair for a one-time code and shows it as a QR code plus
 * spelled-out instructions. While that is on screen the TV polls
 * /api/tv/pair/poll every few seconds. Once the phone confirms, the TV stores
 * its account token and swaps to the linked screen. Expired codes are replaced
 * with a new one automatically.
 */
public class LinkActivity extends Activity {

    /**
     * All UI updates and poll scheduling go through this handler, so onPause can cancel every
     * pending one with a single removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Theme theme;
    private boolean arabic;
    private LinearLayout body;

    /**
     * Set in onResume and cleared in onPause; each posted runnable checks it before touching the
     * views.
     */
    private volatile boolean alive;        // polling continues only while shown
    /**
     * Written by the link-code thread and read by the poll runnable on the main thread. It is what
     * the poll sends, unlike the userCode shown on screen.
     */
    private volatile String deviceCode;
    /**
     * Absolute wall-clock deadline in milliseconds; with expiresIn 600 it is now + 600000. It is
     * checked before each poll round.
     */
    private long expiresAt;
    /**
     * Delay between poll rounds, overwritten from the server's interval for each new code.
     */
    private int intervalMs = 3000;
    /**
     * Main thread only; bumped on every pause so replies from an earlier showing are dropped.
     */
    private int generation;

    /**
     * Builds a fixed frame of a heading over an empty body row; the screens below only replace
     * body's children, never the content view.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(theme.bg);
        // Mirrors the layout for Arabic, so the QR code, the first child of body, sits on the
        // right and the text column sits to its left.
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 44);
        col.setPadding(pad, Ui.dp(this, 32), pad, Ui.dp(this, 28));

        TextView head = new TextView(this);
        head.setText(arabic ? "اربط التلفزيون بحسابك في نوفولا"
                            : "Link this TV to your Nuvola account");
        head.setTextColor(theme.text);
        head.setTextSize(28f);
        col.addView(head);

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        // Full width, zero height with weight 1, so body fills whatever height the heading leaves.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, 0, 1);
        bp.topMargin = Ui.dp(this, 20);
        col.addView(body, bp);

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    /**
     * Runs on every return to this screen. alive is set before newCode so that the code request's
     * reply is not dropped.
     */
    @Override protected void onResume() {
        super.onResume();
        alive = true;
        if (Account.linked(this)) { showLinked(false); return; }
        newCode();
    }

    @Override protected void onPause() {
        super.onPause();
        alive = false;
        // Makes replies from threads still in flight stale. Suppose gen 3 is captured and a pause
        // bumps generation to 4: after a resume the reply compares 3 with 4 and is ignored.
        generation++;
        // Cancels the pending poll delay; running threads continue, but their results are filtered
        // by alive and generation.
        main.removeCallbacksAndMessages(null);
    }

    // ---- get code ----

    private void newCode() {
        // Placeholder with no button while the request runs.
        showWords(arabic ? "جارٍ تجهيز الرمز…" : "Getting a code…", null);
        // Captured on the main thread so the reply can tell whether this is still the same
        // showing.
        final int gen = generation;
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject body = new JSONObject()
                    .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("version", Updater.currentName(LinkActivity.this))
                    .put("lang", arabic ? "ar" : "en");
                // Any failure here, including a missing deviceCode or userCode through getString,
                // lands in the catch below.
                JSONObject r = Api.post(LinkActivity.this, "/api/tv/pair", body, false);
                deviceCode = r.getString("deviceCode");
                // expiresIn is in seconds and defaults to 600 when absent.
                expiresAt = System.currentTimeMillis() + r.optLong("expiresIn", 600) * 1000L;
                // A server interval of 1 gives 1000, which is raised to 2000; an interval of 5
                // gives 5000.
                intervalMs = Math.max(2000, r.optInt("interval", 3) * 1000);
                // The address encoded in the QR code is the account base plus linkPath, which
                // defaults to "/tv/remote".
                final String url = Account.base(LinkActivity.this)
                    + r.optString("linkPath", "/tv/remote");
                final String code = r.getString("userCode");
                main.post(new Runnable() { @Override public void run() {
                    if (!alive || gen != generation) return;
                    showCode(code, url);
                    // The first poll request goes out only after intervalMs.
                    poll();
                }});
            } catch (final Exception e) {
                main.post(new Runnable() { @Override public void run() {
                    if (!alive || gen != generation) return;
                    // Error text with a Try again button that calls newCode.
                    showWords(arabic ? "تعذّر الاتصال بموقع نوفولا. تأكد أن التلفزيون متصل بالإنترنت."
                                     : "Could not reach Nuvola's site. Check that the TV is on the internet.",
                              arabic ? "أعد المحاولة" : "Try again");
                }});
            }
        }}, "link-code").start();
    }

    // ---- poll until the phone confirms ----

    private void poll() {
        // Each round is one delayed runnable that starts one request thread. The next round is
        // scheduled only from that request's reply, so one chain has at most one poll request in
        // flight.
        main.postDelayed(new Runnable() { @Override public void run() {
            if (!alive) return;
            // Past the deadline, the round fetches a fresh code instead of polling; that code's
            // reply starts a new chain.
            if (System.currentTimeMillis() > expiresAt) { newCode(); return; }
            // Snapshot so the thread sends the code that was current when the round ran.
            final String code = deviceCode;
            final int gen = generation;
            new Thread(new Runnable() { @Override public void run() {
                try {
                    JSONObject r = Api.post(LinkActivity.this, "/api/tv/pair/poll",
                        new JSONObject().put("deviceCode", code), false);
                    // Any other state falls through to the next round.
                    if ("linked".equals(r.optString("state"))) {
                        // Stores the device id, token and display names on the worker thread
                        // before the UI changes.
                        Account.link(LinkActivity.this,
                            r.getString("deviceId"), r.getString("token"),
                            Api.text(r, "ownerName"), Api.text(r, "name"));
                        RemoteService.ensure(LinkActivity.this);
                        main.post(new Runnable() { @Override public void run() {
                            if (alive) showLinked(true);
                        }});
                        // Returning without posting another poll ends the chain.
                        return;
                    }
                    // Reschedules only for the same showing; otherwise an old chain would keep
                    // running beside a new one.
                    main.post(new Runnable() { @Override public void run() { if (gen == generation) poll(); }});
                } catch (final Api.Failure f) {
                    // Code gone or spent — start over with a fresh one.
                    main.post(new Runnable() { @Override public void run() {
                        if (!alive || gen != generation) return;
                        // 404 or 410 means the code is gone or spent, so a new code is fetched;
                        // any other HTTP status keeps polling with the same code.
                        if (f.status == 404 || f.status == 410) newCode(); else poll();
                    }});
                } catch (Exception e) {
                    // Network or JSON errors retry with the same code on the next round.
                    main.post(new Runnable() { @Override public void run() { if (gen == generation) poll(); }});
                }
            }}, "link-poll").start();
        }}, intervalMs);
    }

    // ---- screens ----

    private void showCode(String userCode, String url) {
        // Replaces the body with the QR code on the start side and the instruction column beside
        // it.
        body.removeAllViews();

        // QR code for the phone
        try {
            // The bitmap is 252dp and sits in a 276dp view with 12dp padding on each side (252 +
            // 24 = 276), so it fills the white rounded card exactly.
            int side = Ui.dp(this, 252);
            Bitmap qr = QrDraw.toBitmap(url, side, 0xFFFFFFFF, 0xFF111111);
            ImageView img = new ImageView(this);
            img.setImageBitmap(qr);
            img.setBackground(Ui.roundRect(0xFFFFFFFF, Ui.dp(this, 14)));
            int p = Ui.dp(this, 12);
            img.setPadding(p, p, p, p);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                Ui.dp(this, 276), Ui.dp(this, 276));
            ip.setMarginEnd(Ui.dp(this, 40));
            body.addView(img, ip);
        } catch (Exception ignored) {}

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        col.addView(line(arabic ? "١. صوّر الرمز بجوالك، أو افتح على جوالك:"
                                : "1. Scan the code with your phone, or open on your phone:",
                         17f, theme.text));
        TextView link = line("nuvola.example/tv/remote", 20f, theme.accent);
        // Forced left-to-right so the address reads correctly inside the mirrored Arabic layout.
        link.setTextDirection(View.TEXT_DIRECTION_LTR);
        col.addView(link);

        col.addView(spaced(line(arabic ? "٢. سجّل الدخول بحسابك في نوفولا، وأدخل هذا الرمز:"
                                       : "2. Sign in to your Nuvola account and enter this code:",
                                17f, theme.text)));
        TextView code = line(userCode, 54f, theme.text);
        // Left-to-right, monospace and letter spacing keep the characters distinct and in order
        // for typing on the phone.
        code.setTextDirection(View.TEXT_DIRECTION_LTR);
        code.setLetterSpacing(0.06f);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setTag("code");
        col.addView(code);

        col.addView(spaced(line(arabic ? "ينتظر التلفزيون… يتبدّل الرمز وحده بعد عشر دقائق."
                                       : "The TV is waiting… a new code comes by itself after ten minutes.",
                                14f, theme.textDim)));

        // Zero width with weight 1 gives the column whatever width the QR card leaves.
        body.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * justNow is true after a successful poll and false when the TV was already linked on resume;
     * it changes only the heading.
     */
    private void showLinked(boolean justNow) {
        body.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        String who = Account.owner(this);
        col.addView(line(justNow ? (arabic ? "تم الربط ✓" : "Linked ✓")
                                 : (arabic ? "التلفزيون مربوط بحسابك" : "This TV is linked to your account"),
                         30f, theme.accent));
        // The account line is left out when no owner name is stored.
        if (!who.isEmpty())
            col.addView(spaced(line((arabic ? "حساب: " : "Account: ") + who, 18f, theme.text)));
        col.addView(spaced(line(arabic
            ? "تحكّم بالتلفزيون من صفحة nuvola.example/tv/remote على جوالك: القفل والرسائل والتطبيقات والكتابة والإعدادات."
            : "Control the TV from nuvola.example/tv/remote on your phone: the lock, messages, apps, typing and settings.",
            16f, theme.textDim)));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView ok = button(arabic ? "تم" : "Done");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        row.addView(ok);
        TextView forget = button(arabic ? "إلغاء الربط" : "Unlink");
        forget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { unlink(); }
        });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
        fp.setMarginStart(Ui.dp(this, 12));
        row.addView(forget, fp);
        col.addView(spaced(row));

        body.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        // Focus is requested after layout so the remote's D-pad lands on Done.
        ok.post(new Runnable() { @Override public void run() { ok.requestFocus(); }});
    }

    private void unlink() {
        new Thread(new Runnable() { @Override public void run() {
            // Errors from the server call are ignored, so the local account is cleared even when
            // the server cannot be reached.
            try { Api.post(LinkActivity.this, "/api/tv/device/forget", new JSONObject(), true); }
            catch (Exception ignored) {}
            Account.forget(LinkActivity.this);
            // Refresh the home screen now that the account is gone.
            runOnUiThread(new Runnable() { @Override public void run() {
                MainActivity.refreshHome();
            }});
            main.post(new Runnable() { @Override public void run() {
                // If the screen is still showing, pairing starts again with a fresh code.
                if (alive) newCode();
            }});
        }}, "link-forget").start();
    }

    /**
     * With a null action only the text is shown; otherwise a focused button retries newCode.
     */
    private void showWords(String words, String action) {
        body.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(line(words, 18f, theme.text));
        if (action != null) {
            TextView again = button(action);
            again.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { newCode(); }
            });
            col.addView(spaced(again));
            again.post(new Runnable() { @Override public void run() { again.requestFocus(); }});
        }
        body.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    }

    // ---- drawing ----

    private TextView line(String s, float size, int color) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextColor(color);
        v.setTextSize(size);
        v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return v;
    }

    /**
     * Replaces any layout params with wrap-content plus a 16dp top margin; addView without params
     * then uses these.
     */
    private View spaced(View v) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = Ui.dp(this, 16);
        v.setLayoutParams(p);
        return v;
    }

    /**
     * A focusable TextView for D-pad use. When focused it has an accent fill with
     * background-coloured text; unfocused it has a faint outline with normal text.
     */
    private TextView button(String label) {
        final TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(16f);
        b.setFocusable(true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(this, 24), Ui.dp(this, 10), Ui.dp(this, 24), Ui.dp(this, 10));
        float r = Ui.dp(this, 22);
        final Drawable off = Ui.roundStroke(Ui.withAlpha(theme.text, 20),
            Ui.withAlpha(theme.text, 60), Ui.dp(this, 1), r);
        final Drawable on = Ui.roundRect(theme.accent, r);
        b.setBackground(off);
        b.setTextColor(theme.text);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) {
                b.setBackground(f ? on : off);
                b.setTextColor(f ? theme.bg : theme.text);
            }
        });
        return b;
    }
}
