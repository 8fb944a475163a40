/*
 * A screen for bringing in a look made on a phone. It starts a LookServer for the current theme's
 * base, shows its address as a QR code with bilingual instructions, and keeps listening until the
 * activity is destroyed. Server callbacks switch to the UI thread, refresh the home screen and
 * update one status line. When a look is already stored, the screen also offers to switch to it if
 * it is not the chosen theme, and to remove it after a second press.
 */
package com.lanlanex.tv.theme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.ui.QrScreen;

/** "Use a look of your own": a QR screen that keeps listening. */
public class LookActivity extends Activity {

    private Theme theme;
    private boolean arabic;
    private LookServer server;
    private TextView status;
    private View use;
    private View remove;
    private boolean sure;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The screen closes at once when Account.open is false.
        if (!Account.open(this)) { finish(); return; }
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);
        // The base comes from the current theme's base via CustomLook.baseFor. Its id goes to the
        // server and its name into the instructions.
        Theme base = Themes.byId(CustomLook.baseFor(theme.base));

        server = new LookServer(this, base.id, new LookServer.Listener() {
            @Override public void onLook(final String name) {
                // Callbacks are posted to the UI thread because view changes must run there.
                // Posted work runs after onCreate returns, by which time status is assigned.
                runOnUiThread(new Runnable() { @Override public void run() {
                    MainActivity.refreshHome();
                    if (!isFinishing()) {
                        status.setText((arabic ? "وصل مظهرك ✓  " : "Your look arrived ✓  ") + name);
                    }
                }});
            }
            @Override public void onRemoved() {
                runOnUiThread(new Runnable() { @Override public void run() {
                    MainActivity.refreshHome();
                    if (!isFinishing()) {
                        status.setText(arabic ? "حُذف مظهرك الخاص" : "Your own look was removed");
                        // The buttons exist only if a look was stored when the screen opened,
                        // hence the null checks.
                        if (use != null) use.setVisibility(View.GONE);
                        if (remove != null) remove.setVisibility(View.GONE);
                    }
                }});
            }
        });
        String url = null;
        // If the server fails to start or report its address, url stays null and the screen is
        // built anyway.
        try { server.start(); url = server.url(); } catch (Exception ignored) { }

        QrScreen ui = new QrScreen(this, theme, arabic,
                arabic ? "استخدم مظهر خاص بك" : "Use a look of your own", url,
                arabic ? "امسح الرمز بكاميرا هاتفك. في الصفحة التي تفتح: انسخ الطلب الجاهز وأعطه لأي ذكاء اصطناعي مع صورة تحبها والاسم والألوان التي تريدها، ثم ارفع ما يعطيك. أو افتح هذا العنوان في متصفح الهاتف:"
                        : "Scan with your phone's camera. In the page that opens: copy the ready request and give it to any AI with a picture you like and the name and colours you want, then upload what it gives you. Or open this address in the phone's browser:",
                arabic ? "الهاتف والتلفزيون على نفس الواي فاي. المظهر مبني على «" + base.nameAr
                        + "»: يبقى له ما يعرضه، وتتغيّر الخلفية والألوان والاسم. لتبني على مظهر آخر اختره أولاً ثم ارجع هنا."
                        : "Phone and TV on the same Wi-Fi. The look is built on \"" + base.nameEn
                        + "\": what it shows stays; the background, the colours and the name change. To build on another look, choose it first and come back.");
        status = ui.line(mineLine(), 18, theme.text);
        ui.button(arabic ? "تم" : "Done", true, new Runnable() { @Override public void run() { finish(); } });
        if (CustomLookStore.exists(this)) {
            // "Use my look" appears only when the stored look is not already the chosen theme.
            if (!"custom".equals(Themes.chosen(this))) {
                use = ui.button(arabic ? "استخدم مظهري" : "Use my look", false,
                        new Runnable() { @Override public void run() {
                            Themes.set(LookActivity.this, "custom");
                            MainActivity.refreshHome();
                            finish();
                        }});
            }
            remove = ui.button(arabic ? "احذف مظهري" : "Remove my look", false,
                    new Runnable() { @Override public void run() { remove(); }});
        }
        ui.done();
        setContentView(ui.root);
    }

    /**
     * Reports the stored look's name, marking it when it is the chosen theme.
     */
    private String mineLine() {
        CustomLook mine = CustomLookStore.load(this);
        if (mine == null) return arabic ? "لا يوجد مظهر خاص بعد" : "No look of your own yet";
        boolean current = "custom".equals(Themes.chosen(this));
        return (arabic ? "مظهرك: " : "Your look: ") + mine.name
                + (current ? (arabic ? "  ·  مستخدم الآن" : "  ·  in use") : "");
    }

    private void remove() {
        // The first press only arms the confirmation, and the flag is never reset, so any later
        // press deletes.
        if (!sure) {
            sure = true;
            status.setText(arabic ? "اضغط «احذف مظهري» مرة ثانية للتأكيد"
                    : "Press \"Remove my look\" again to confirm");
            return;
        }
        // Read before deleting so the chosen theme can fall back to the look's base.
        CustomLook mine = CustomLookStore.load(this);
        CustomLookStore.delete(this);
        if ("custom".equals(Themes.chosen(this))) {
            // Falls back to "islamic" when the stored look could not be read.
            Themes.set(this, mine == null ? "islamic" : mine.base);
        }
        MainActivity.refreshHome();
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the listening server once the screen is gone.
        if (server != null) server.stop();
    }
}
