package com.lanlanex.tv.theme.islamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.ULocale;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The user's prayer settings, kept in shared preferences, and the
 * readings built on them: today's Hijri date, whether it is Ramadan,
 * the day's prayer times and the next prayer.
 */
public final class PrayerPrefs {

    private PrayerPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }

    // ── location ───────────────────────────────────────────────────────

    public static Cities.City city(Context c) {
        String id = prefs(c).getString("pray_city", "ae-sharjah");
        Cities.City city = Cities.byId(id);
        // A saved id that no longer matches a city reads as the default city.
        return city != null ? city : Cities.defaultCity();
    }

    public static void setCity(Context c, Cities.City city) {
        // The new city's country decides the method again; drop any
        // saved choice.
        prefs(c).edit().putString("pray_city", city.id)
                .remove("pray_method")
                .apply();
    }

    // ── method / Asr ───────────────────────────────────────────────────

    /** The user's own method, or the city's country's when they never
     *  chose one. */
    public static PrayerTimes.Method method(Context c) {
        String id = prefs(c).getString("pray_method", null);
        // A method id is saved only by setMethod. Without one, the country's id is used, and
        // methodById falls back to the first method for any unknown id.
        if (id == null) id = city(c).country.method;
        return PrayerTimes.methodById(id);
    }

    public static void setMethod(Context c, String id) {
        prefs(c).edit().putString("pray_method", id).apply();
    }

    public static int asr(Context c) {
        // 1 = standard time, 2 = double shadow
        return prefs(c).getInt("pray_asr", 1) == 2 ? 2 : 1;
    }

    public static void setAsr(Context c, int asr) {
        prefs(c).edit().putInt("pray_asr", asr == 2 ? 2 : 1).apply();
    }

    // ── prayer-time alert ──────────────────────────────────────────────

    public static final String ALERT_OFF = "off";
    public static final String ALERT_CHIME = "chime";
    public static final String ALERT_SILENT = "silent";
    public static final String ALERT_ADHAN = "adhan";

    /** Prayer-time alerts. A saved 'chime' moves to the Adhan once;
     *  anything unknown reads back as off. */
    private static final String ALERT_MOVED = "adhan_alert_moved";
    public static String alert(Context c) {
        SharedPreferences p = prefs(c);
        String a = p.getString("pray_alert", ALERT_OFF);
        // This runs once. The flag is set even when nothing was moved, so a chime chosen later is
        // never turned into the Adhan.
        if (!p.getBoolean(ALERT_MOVED, false)) {
            android.content.SharedPreferences.Editor e =
                    p.edit().putBoolean(ALERT_MOVED, true);
            if (ALERT_CHIME.equals(a)) { a = ALERT_ADHAN; e.putString("pray_alert", a); }
            e.apply();
        }
        if (ALERT_CHIME.equals(a) || ALERT_SILENT.equals(a)
                || ALERT_ADHAN.equals(a)) return a;
        return ALERT_OFF;
    }

    public static void setAlert(Context c, String a) {
        // Setting the flag here keeps an explicit choice from being moved by the one-time step in
        // alert().
        prefs(c).edit().putString("pray_alert", a)
                .putBoolean(ALERT_MOVED, true).apply();
    }

    // ── the Hijri month date ───────────────────────────────────────────

    /** Days (-1, 0 or +1) added to the Hijri date. */
    public static int hijriAdjust(Context c) {
        // Stored values outside -1..1 read clamped, so 3 reads as +1.
        return Math.max(-1, Math.min(1, prefs(c).getInt("hijri_adjust", 0)));
    }

    public static void setHijriAdjust(Context c, int days) {
        prefs(c).edit().putInt("hijri_adjust", Math.max(-1, Math.min(1, days))).apply();
    }

    // ── Ramadan ────────────────────────────────────────────────────────

    public static String ramadanMode(Context c) {
        return Ramadan.mode(prefs(c).getString("ramadan_mode",
                "auto"));
    }

    public static void setRamadanMode(Context c, String mode) {
        prefs(c).edit().putString("ramadan_mode", Ramadan.mode(mode)).apply();
    }

    // ── the Islamic faces ──────────────────────────────────────────────

    /** Minutes between two face changes. */
    public static int facePeriod(Context c) {
        return IslamicFaces.period(
                prefs(c).getInt("islamic_face_min", 15));
    }

    public static void setFacePeriod(Context c, int minutes) {
        prefs(c).edit().putInt("islamic_face_min", IslamicFaces.period(minutes))
                .apply();
    }

    /** The face to show right now, by local time and the face period. */
    public static int faceNow(Context c) {
        long now = System.currentTimeMillis();
        return IslamicFaces.at(now, TimeZone.getDefault().getOffset(now),
                facePeriod(c));
    }

    // ── the reading ────────────────────────────────────────────────────

    private static String hijriKey;
    private static int[] hijriOf;

    /** [month, day] of today's Hijri date, or null when it can't be
     *  read. Re-read once per local day, adjustment and time zone. */
    public static synchronized int[] hijriToday(Context c) {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // The key changes at local midnight: with a +4 h zone the offset (14,400,000 ms) is added
        // before dividing by 86,400,000, so the day number turns at 00:00 local, not UTC. A new
        // adjustment or zone also changes the key and forces a re-read.
        String key = (now + zone.getOffset(now)) / 86_400_000L + "/" + hijriAdjust(c)
                + "/" + zone.getID();
        if (!key.equals(hijriKey)) {
            hijriOf = hijriNow(c);
            hijriKey = key;
        }
        // A copy is returned so a caller writing into the array cannot alter the cached date for
        // everyone else.
        return hijriOf == null ? null : hijriOf.clone();
    }

    /** The Umm al-Qura date from ICU, moved by hijriAdjust; null when
     *  ICU can't answer. */
    private static int[] hijriNow(Context c) {
        try {
            android.icu.util.Calendar h = android.icu.util.Calendar.getInstance(
                    new ULocale("@calendar=islamic-umalqura"));
            // The adjustment moves the instant by whole days: +1 reads the Hijri date of this time
            // tomorrow (86,400,000 ms later).
            h.setTimeInMillis(System.currentTimeMillis()
                    + (long) hijriAdjust(c) * 86_400_000L);
            return new int[]{h.get(android.icu.util.Calendar.MONTH) + 1,
                    h.get(android.icu.util.Calendar.DAY_OF_MONTH)};
        } catch (Throwable ignored) { return null; }
    }

    public static boolean ramadanNow(Context c) {
        String mode = ramadanMode(c);
        // Only "auto" looks at the Hijri month; any other mode answers directly. With no readable
        // date, month 0 is passed on.
        if (!"auto".equals(mode)) return "on".equals(mode);
        int[] h = hijriToday(c);
        return Ramadan.active(mode, h != null ? h[0] : 0);
    }

    /** The Ramadan countdown from now, against today's Fajr and
     *  Maghrib and tomorrow's Fajr. */
    public static Ramadan.Countdown countdown(Context c) {
        Calendar cal = Calendar.getInstance();
        Calendar each = (Calendar) cal.clone();
        // each is the same clock time one day later, so its Fajr is the first one after tonight's
        // Maghrib.
        each.add(Calendar.DATE, 1);
        PrayerTimes today = times(c, cal);
        PrayerTimes tomorrow = times(c, each);
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60
                + cal.get(Calendar.MINUTE);
        return Ramadan.countdown(minute,
                today.minuteOfDay(0), today.minuteOfDay(4), tomorrow.minuteOfDay(0));
    }

    // ── the day's prayer times ─────────────────────────────────────────

    /** The day's times for the chosen city; the Ramadan Isha applies
     *  when the day's evening is in Ramadan. */
    public static PrayerTimes times(Context c, Calendar day) {
        Cities.City city = city(c);
        return PrayerTimes.compute(city.lat, city.lng, day,
                method(c), asr(c), RAMADAN.evening(day));
    }

    /** The coming Maghrib when it is the next prayer, counting from
     *  15 minutes before the given time; 0 otherwise. */
    public static long iftarAt(Context c, long now) {
        // Asking from 15 minutes earlier keeps Maghrib as the answer until 15 minutes after it
        // begins: with Maghrib at 18:30, a call at 18:40 searches from 18:25 and still finds it.
        AdhanPlan.Next nxt = next(c, now - 15 * 60_000L); // still true through the prayer
        return nxt != null && nxt.prayer == 4 ? nxt.at : 0L;
    }

    /** The next prayer after the given time, or null. */
    public static AdhanPlan.Next next(Context c, long after) {
        Cities.City city = city(c);
        return AdhanPlan.next(after, TimeZone.getDefault(), city.lat, city.lng,
                method(c), asr(c), RAMADAN);
    }

    /** Whether the evening of the given day is in Ramadan: the night
     *  belongs to the next Hijri day, so the next day is asked. */
    public static final AdhanPlan.Ramadan RAMADAN = new AdhanPlan.Ramadan() {
        private boolean answer;
        private String askedFor;

        @Override
        public synchronized boolean evening(Calendar day) {
            // Cached per day and time zone.
            String tag = day.get(Calendar.YEAR) + "/" + day.get(Calendar.DAY_OF_YEAR)
                    + "/" + day.getTimeZone().getID();
            if (tag.equals(askedFor)) return answer;
            boolean yes = false;
            try {
                android.icu.util.Calendar h = android.icu.util.Calendar.getInstance(
                        new ULocale("@calendar=islamic-umalqura"));
                h.setTimeInMillis(day.getTimeInMillis() + 86_400_000L);
                // ICU months are zero-based, so month index 8 is the ninth month.
                yes = h.get(android.icu.util.Calendar.MONTH) == 8; // Ramadan is 9
            } catch (Throwable ignored) { }
            // A failed read is cached as false for that day too, until the tag changes.
            answer = yes;
            askedFor = tag;
            return yes;
        }
    };
}
