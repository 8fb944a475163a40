package com.lanlanex.tv.theme.islamic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Schedules the alert of the next prayer as one exact alarm; its receiver sounds it and schedules the next. */
public final class Adhan extends BroadcastReceiver {
    private static final String PRAYER = "prayer", AT = "at";

    /** Safe to call again and again: one alarm at the next prayer, or none when the alert is off. */
    public static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, Adhan.class);
        if (PrayerPrefs.ALERT_OFF.equals(PrayerPrefs.alert(c))) {
            am.cancel(PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }
        AdhanPlan.Next next = PrayerPrefs.next(c, System.currentTimeMillis());
        if (next == null) return;
        i.putExtra(PRAYER, next.prayer).putExtra(AT, next.at);
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi);
        } catch (SecurityException noExactAlarms) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi);
        }
    }

    /** The alarm: sounds the prayer by the chosen alert, then schedules the next one. */
    @Override public void onReceive(Context c, Intent intent) {
        int prayer = intent.getIntExtra(PRAYER, 0);
        long at = intent.getLongExtra(AT, System.currentTimeMillis());
        String alert = PrayerPrefs.alert(c);
        if (PrayerPrefs.ALERT_ADHAN.equals(alert)) {
            if (!AdhanService.start(c, prayer, at, false)) AdhanAlert.show(c, prayer, at, 2, false, true, null);
        } else if (!PrayerPrefs.ALERT_OFF.equals(alert)) {
            AdhanAlert.show(c, prayer, at, PrayerPrefs.ALERT_CHIME.equals(alert) ? 1 : 0, false, false, null);
        }
        schedule(c);
    }
}
