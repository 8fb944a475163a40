package com.lanlanex.tv.theme.islamic;

import java.util.Calendar;
import java.util.TimeZone;

/** When the next prayer's alert is due; pure, with no Context. */
public final class AdhanPlan {
    private AdhanPlan() {}

    /** A prayer (a PrayerTimes index, never sunrise) and its time in epoch ms. */
    public static final class Next {
        public final int prayer;
        public final long at;
        Next(int prayer, long at) { this.prayer = prayer; this.at = at; }
    }

    /** Whether the evening of a day is in Ramadan (its Isha then follows the Ramadan rule). */
    public interface Ramadan { boolean evening(Calendar day); }

    /**
     * The first prayer strictly after {@code after}: today's in {@code zone}, then the next
     * day's, with the times computed as PrayerPrefs.times computes them. Null when none is found.
     */
    public static Next next(long after, TimeZone zone, double lat, double lng,
                            PrayerTimes.Method method, int asrShadow, Ramadan ramadan) {
        Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(after);
        for (int d = 0; d < 2; d++) {
            PrayerTimes t = PrayerTimes.compute(lat, lng, day, method, asrShadow,
                    ramadan != null && ramadan.evening(day));
            Calendar midnight = (Calendar) day.clone();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            Next best = null;
            for (int p : PrayerTimes.PRAYERS) {
                int minute = t.minuteOfDay(p);
                if (minute < 0) continue;
                Calendar at = (Calendar) midnight.clone();
                at.set(Calendar.HOUR_OF_DAY, minute / 60);
                at.set(Calendar.MINUTE, minute % 60);
                long ms = at.getTimeInMillis();
                if (ms > after && (best == null || ms < best.at)) best = new Next(p, ms);
            }
            if (best != null) return best;
            day.add(Calendar.DATE, 1);
        }
        return null;
    }
}
