/*
 * Reacts to the package installer's status broadcast for an update, messaging the user in Arabic
 * or English. A pending status opens the confirmation activity. Any final status first consumes
 * the time-limited marker addingTyping stores, and a success while it is live shows a typing hint
 * instead.
 */
package com.lanlanex.tv.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.lanlanex.tv.remote.RemoteAccess;
import com.lanlanex.tv.theme.Themes;

/**
 * Receives the package installer's result for an update. On
 * STATUS_PENDING_USER_ACTION it launches the system install confirmation
 * prompt; on success/failure it tells the user.
 */
public final class InstallReceiver extends BroadcastReceiver {
    private static final String ADDING_TYPING = "typing_adding_until";

    /** Marks installs finishing within the next 15 minutes as adding typing from the
     *  phone, so a successful result explains how to turn it on. */
    public static void addingTyping(Context ctx) {
        // Deadline is 900000 ms ahead; commit writes synchronously before returning.
        ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit()
                .putLong(ADDING_TYPING, System.currentTimeMillis() + 15 * 60 * 1000L).commit();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status counts as failure, reaching the error toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        boolean ar = Themes.isArabic(ctx);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            SharedPreferences p =
                    ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
            // An absent key reads 0, so it counts as expired.
            boolean typing = p.getLong(ADDING_TYPING, 0) > System.currentTimeMillis();
            // Removed on every final result, live or not, so one marker serves one install at
            // most.
            p.edit().remove(ADDING_TYPING).apply();
            if (typing && status == PackageInstaller.STATUS_SUCCESS
                    && RemoteAccess.built(ctx)) {
                Toast.makeText(ctx, ar ? "أُضيفت الكتابة من الجوال ✓ فعّلها من الإعدادات ← التحكم عن بعد"
                        : "Typing from the phone is added ✓ Turn it on in Settings → Remote control",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The receiver's context is not an activity, so starting one needs a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launch failures are swallowed silently.
                try { ctx.startActivity(confirm); } catch (Exception ignored) {}
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx, ar ? "تم التحديث ✓" : "Updated ✓",
                    Toast.LENGTH_SHORT).show();
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Without a status message, the numeric status code is shown.
            Toast.makeText(ctx, (ar ? "تعذّر التحديث: " : "Update failed: ")
                    + (msg != null ? msg : status), Toast.LENGTH_LONG).show();
        }
    }
}
