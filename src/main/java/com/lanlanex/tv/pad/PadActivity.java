package com.lanlanex.tv.pad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.QrScreen;

/** Settings → Remote control → Phone remote: turns it on and shows its QR. */
public class PadActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        PadService.start(this);
        show(0);
    }

    /** Waits up to four seconds for the server's address, then shows the screen. */
    private void show(final int attempt) {
        if (PadService.url() == null && attempt < 16) {
            main.postDelayed(() -> show(attempt + 1), 250);
            return;
        }
        Theme theme = Themes.current(this);
        boolean ar = Themes.isArabic(this);
        QrScreen s = new QrScreen(this, theme, ar, ar ? "ريموت الجوال" : "Phone remote", PadService.url(),
                ar ? "امسح الرمز بكاميرا هاتفك، أو افتح هذا العنوان في متصفح الهاتف:"
                        : "Scan with your phone's camera, or open this address in the phone's browser:",
                ar ? "الهاتف والتلفزيون على نفس الواي فاي. حتى 6 جوالات." : "Phone and TV on the same Wi-Fi. Up to 6 phones.");
        s.button(ar ? "تم" : "Done", true, this::finish);
        s.button(ar ? "أوقف ريموت الجوال" : "Turn the phone remote off", false, () -> {
            PadService.stop(this);
            finish();
        });
        s.done();
        setContentView(s.root);
    }

    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
