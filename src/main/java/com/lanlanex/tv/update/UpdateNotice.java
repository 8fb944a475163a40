package com.lanlanex.tv.update;

import android.content.Context;
import android.widget.Toast;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Notice;

import java.io.File;

/**
 * What the home says about an update: when a newer build of this app waits in the app's files
 * (update.apk), a notice offers to install it through the package installer.
 */
public final class UpdateNotice {
    private UpdateNotice() {}

    /** The file an update waits in. */
    static File waiting(Context c) { return new File(c.getFilesDir(), "update.apk"); }

    public static void onHome(final MainActivity a) {
        final File apk = waiting(a);
        if (!apk.exists()) return;
        long current;
        try { current = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception e) { return; }
        if (Updater.versionOf(a, apk) <= current) { apk.delete(); return; }
        boolean ar = Themes.isArabic(a);
        Notice.show(a, Themes.current(a), ar, ar ? "تحديث جاهز" : "An update is ready",
                ar ? "نسخة أحدث من التطبيق جاهزة للتثبيت." : "A newer version of the app is ready to install.",
                ar ? "ثبّت" : "Install", () -> {
                    try { Updater.install(a, apk); } catch (Exception e) {
                        Toast.makeText(a, ar ? "تعذّر تثبيت التحديث." : "The update could not be installed.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
