/*
 * Runs the on-TV side of the drawing feature around DrawService. Each resume checks the overlay
 * permission, starts the service if needed, then waitForService polls it every 250ms before
 * building a QR card with its address and the Done and Stop buttons. Once a live card is up, the
 * watch runnable refreshes the phone count every second and closes the screen when the service
 * stops. All timed work goes through one main-thread handler that is cleared on pause and at the
 * start of each resume, so polls from earlier visits never pile up.
 */
package com.lanlanex.tv.draw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lanlanex.tv.R;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.clean.ui.CleanActivity;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.QrScreen;
import com.lanlanex.tv.ui.TvScreens;

import java.util.List;

/**
 * On-TV screen of the drawing feature: it starts DrawService, shows the QR code and the address
 * to open, and follows the phones that join. You end it from here or from the board (Back twice).
 */
public class DrawActivity extends Activity {

    private Theme theme;
    private boolean arabic;
    /**
     * One handler for every delay, so removeCallbacksAndMessages(null) cancels both the watch loop
     * and any pending startup retries at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the card has no address line; watch checks for that before writing.
     */
    private TextView status;

    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            // Stopping the drawing from the board therefore closes this screen within about a
            // second.
            if (!DrawService.running()) { finish(); return; }
            if (status != null) status.setText(statusLine());
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Set only after a live card was shown, so onResume can tell a service that stopped while
     * hidden from one that was never started.
     */
    private boolean begun;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);
        // Finishing here still lets onResume run, which is why onResume returns early when
        // isFinishing() is true.
        if (!Account.open(this)) { finish(); return; }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        main.removeCallbacksAndMessages(null);
        // The old card's status view is dropped because a new card is built below.
        status = null;
        // If our service was closed from the board while we were hidden, getting back must not
        // paint the card of something that is no longer there and offer to start it again.
        if (begun && !DrawService.running()) { finish(); return; }
        // No overlay permission: show how to grant it.
        if (!Screens.canDraw(this)) { permissionScreen(); return; }
        if (!DrawService.running()) DrawService.start(this);
        waitForService(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        main.removeCallbacksAndMessages(null);
    }

    private String title() {
        return arabic ? "الرسم من الجوال" : "Drawing from the phone";
    }

    private void waitForService(final int attempt) {
        // At most 16 retries of 250ms, about four seconds, after which the card is built anyway
        // and carries the could-not-start message.
        if (!DrawService.running() && attempt < 16) {
            main.postDelayed(new Runnable() {
                @Override public void run() { waitForService(attempt + 1); }
            }, 250);
            return;
        }
        QrScreen card = new QrScreen(this, theme, arabic, title(), DrawService.url(),
                arabic ? "امسح الرمز بكاميرا هاتفك لتفتح لوحة الرسم، أو افتح هذا العنوان في متصفح الهاتف:"
                        : "Scan with your phone's camera to open the drawing page, or open this "
                        + "address in the phone's browser:",
                arabic
                        ? "حتى 6 جوالات ترسم معاً، وكل جوال يرى رسم الجميع. على السبورة: زر الرجوع "
                        + "مرتين يغلق الرسم. أو اختر في الصفحة «فوق الشاشة» لترسم فوق ما يعرضه "
                        + "التلفزيون: اضغط زر الرئيسية وافتح يوتيوب أو أي تطبيق، والرسم يبقى فوقه."
                        : "Up to 6 phones draw together, and each sees everyone's drawing. On the "
                        + "board, Back twice closes it. Or choose \"Over the screen\" in the page "
                        + "to draw over what the TV shows: press Home and open YouTube or any app, "
                        + "and the drawing stays over it.",
                DrawService.running() ? null
                        : (arabic ? "تعذّر تشغيل الرسم على هذا التلفزيون."
                                      : "Drawing could not start on this TV."));
        // Without an address there is no status line, and watch then leaves status alone.
        if (DrawService.url() != null) status = card.line(statusLine(), 18, theme.text);
        // If it did not start, this is the end of the road: there is nothing left to wait for.
        if (!DrawService.running()) {
            card.button(arabic ? "تم" : "Done", true, new Runnable() {
                @Override public void run() { finish(); }
            });
            card.done();
            setContentView(card.root);
            return;
        }
        begun = true;
        card.button(arabic ? "تم" : "Done", true, new Runnable() {
            @Override public void run() { finish(); }
        });
        if (DrawService.running()) card.button(arabic ? "أوقف الرسم" : "Stop drawing", false,
                new Runnable() {
                    @Override public void run() {
                        DrawService.stop(DrawActivity.this);
                        finish();
                    }
                });
        card.done();
        setContentView(card.root);
        // The first refresh comes a second after the card appears.
        main.postDelayed(watch, 1000);
    }

    private String statusLine() {
        // Zero and one get their own wording; any other count goes into the plural line, for
        // example 3 gives "3 phones connected".
        int n = DrawService.phones();
        if (n == 0) return arabic ? "بانتظار هاتفك…" : "Waiting for your phone…";
        if (n == 1) return arabic ? "هاتفك متصل ✓ ارسم الآن" : "Your phone is connected ✓ Draw now";
        return arabic ? n + " جوالات متصلة ✓ ارسموا الآن" : n + " phones connected ✓ Draw now";
    }

    /**
     * Explains why the overlay permission is needed and how to grant it: through the ADB link
     * if there is one, otherwise through the TV's settings.
     */
    private void permissionScreen() {
        List route = TvScreens.overlay(this);
        boolean reachable = TvScreens.has(this, route);
        // The ADB route is chosen only when the TV's permission screen cannot be reached and a
        // stored ADB key exists; otherwise the reachable screen, or else written steps, are
        // offered.
        boolean by_adb = !reachable && AdbKeyStore.exists(this);
        String app = getString(R.string.app_name);
        String how;
        if (by_adb) how = arabic
                ? "اضغط «اسمح الآن» فيسمح به راميرا لنفسه عبر الاتصال الذي وافقت عليه للتنظيف."
                : "Press Allow now and Lanlanex allows it for itself through the link you gave for "
                + "the cleaning.";
        else if (reachable) how = arabic
                ? "سيفتح التلفزيون شاشة الإذن: فعّل «" + app + "» ثم ارجع إلى هنا."
                : "The TV will open the permission's screen: turn on \"" + app + "\", then come back.";
        else how = arabic
                ? "في إعدادات التلفزيون اختر: التطبيقات ← وصول خاص للتطبيقات ← الظهور فوق "
                  + "التطبيقات الأخرى ← فعّل «" + app + "»، ثم ارجع إلى هنا."
                : "In the TV's settings choose: Apps → Special app access → Display over other "
                  + "apps → turn on \"" + app + "\", then come back.";
        QrScreen s = new QrScreen(this, theme, arabic, title(), null, null, null,
                (arabic ? "الرسم يظهر فوق ما يعرضه التلفزيون، ولهذا يحتاج إذن «الظهور فوق "
                        + "التطبيقات».\n" : "The drawing shows over what the TV plays, so it needs "
                        + "the \"Display over other apps\" permission.\n") + how);
        // Copied into a final local so the anonymous click handler can read it.
        final boolean byLink = by_adb;
        String label = by_adb ? (arabic ? "اسمح الآن" : "Allow now")
                : (arabic ? "افتح الإعدادات" : "Open settings");
        s.button(label, true, new Runnable() {
            @Override public void run() {
                // With a link, the grant is handed to CleanActivity with tool set to "overlay";
                // otherwise the permission screen is opened, and if that fails the TV's apps
                // screen is opened instead.
                if (byLink) {
                    startActivity(new Intent(DrawActivity.this, CleanActivity.class)
                            .putExtra("tool", "overlay"));
                } else if (!TvScreens.open(DrawActivity.this, route))
                    TvScreens.open(DrawActivity.this, TvScreens.apps());
            }
        });
        s.button(arabic ? "رجوع" : "Back", false, new Runnable() {
            @Override public void run() { finish(); }
        });
        s.done();
        setContentView(s.root);
    }
}
