package com.lanlanex.tv.theme.islamic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.lanlanex.tv.R;
import com.lanlanex.tv.theme.Themes;

/** Plays the adhan in the foreground with its card, and stops when the sound ends or is stopped. */
public final class AdhanService extends Service {
    private static final String CHANNEL = "adhan";
    private static final int NOTE_ID = 7;
    private static final String PRAYER = "prayer", AT = "at", TRIAL = "trial";

    /** Starts the adhan for the prayer; false when the service could not start. */
    public static boolean start(Context context, int prayer, long at, boolean trial) {
        Intent intent = new Intent(context, AdhanService.class)
                .putExtra(PRAYER, prayer).putExtra(AT, at).putExtra(TRIAL, trial);
        try {
            context.startForegroundService(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        inFront();
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        final int prayer = intent.getIntExtra(PRAYER, 0);
        long at = intent.getLongExtra(AT, System.currentTimeMillis());
        final int id = startId;
        boolean sounds = AdhanSound.play(this, prayer, () -> {
            AdhanAlert.hide();
            stopSelf(id);
        });
        // The card names the prayer; without the sound it shows silent.
        AdhanAlert.show(this, prayer, at, sounds ? 2 : 0, intent.getBooleanExtra(TRIAL, false), false, null);
        if (!sounds) stopSelf(id);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        AdhanSound.stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void inFront() {
        boolean ar = Themes.isArabic(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL, ar ? "الأذان" : "The adhan",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(c);
        }
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(ar ? "الأذان" : "The adhan")
                .setOngoing(true)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception ignored) { }
    }
}
