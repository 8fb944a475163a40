package com.lanlanex.tv.theme.islamic;

import java.util.Calendar;
import java.util.Locale;

/**
 * Prayer times for a place on a day: the sun's position is worked
 * out from the day's date (solar declination and the equation of
 * time), and each prayer is the hour angle at which that position is
 * reached or passed.
 */
public final class PrayerTimes {

    public static final String[] NAMES_EN = {
            "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
    public static final String[] NAMES_AR = {
            "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    /** One calculation method. The id is stored in preferences. */
    public static final class Method {
        public final String id, nameAr, nameEn;
        /** Sun angle below horizon at Fajr, and at Isha as an angle
         *  (ignored when {@code ishaMinutes} is set). */
        public final double fajrAngle, ishaAngle;
        /** Isha as minutes after sunset (Umm al-Qura: 90 off Ramadan,
         *  120 in it). 0 = use the angle. */
        public final int ishaMinutes, ishaMinutesRamadan;
        /** Fixed offsets in minutes. */
        public final double dhuhrPlus, asrPlus, maghribPlus;

        public Method(String id, String ar, String en, double fajr, double isha) {
            this(id, ar, en, fajr, isha, 0, 0, 0, 0, 0);
        }

        public Method(String id, String ar, String en, double fajr, double isha,
                      int ishaM, int ishaMRamadan,
                      double dhuhrPlus, double asrPlus, double maghribPlus) {
            this.id = id; nameAr = ar; nameEn = en;
            fajrAngle = fajr; ishaAngle = isha;
            ishaMinutes = ishaM; ishaMinutesRamadan = ishaMRamadan;
            this.dhuhrPlus = dhuhrPlus; this.asrPlus = asrPlus;
            this.maghribPlus = maghribPlus;
        }
    }

    /** The calculation methods; the first is the fallback for an
     *  unknown id. */
    public static final Method[] METHODS = {
            new Method("uae", "الإمارات", "UAE", 18.23, 18.23,
                    0, 0, 3, 1.15, 3.75),
            new Method("makkah", "أم القرى (السعودية)", "Umm al-Qura (Saudi Arabia)",
                    18.5, 0, 90, 120, 0, 0, 0),
            new Method("kuwait", "الكويت", "Kuwait", 18.0, 17.5),
            new Method("qatar", "قطر والبحرين", "Qatar and Bahrain",
                    18.0, 0, 90, 90, 0, 0, 0),
            new Method("egypt", "الهيئة المصرية للمساحة (مصر، العراق، لبنان)",
                    "Egyptian Survey Authority (Egypt, Iraq, Lebanon)",
                    19.5, 17.5),
            new Method("syria", "سوريا", "Syria", 18.5, 17.5),
            new Method("jordan", "الأردن", "Jordan", 18.0, 18.0,
                    0, 0, 0, 0, 5),
            new Method("mwl", "رابطة العالم الإسلامي (اليمن، الجزائر)",
                    "Muslim World League (Yemen, Algeria)", 18.0, 17.0),
            new Method("morocco", "المغرب", "Morocco", 19.0, 17.0,
                    0, 0, 5, 0, 5),
            new Method("angle18",
                    "18° للفجر والعشاء (عُمان، تونس، ليبيا، فلسطين، السودان)",
                    "18° for Fajr and Isha (Oman, Tunisia, Libya, Palestine, Sudan)",
                    18.0, 18.0)
    };

    public static Method methodById(String id) {
        for (Method m : METHODS) if (m.id.equals(id)) return m;
        // A null or unknown id yields the first method.
        return METHODS[0];
    }

    /** Minutes since midnight per prayer, in the order of NAMES_EN. */
    public final double[] minutes;

    private PrayerTimes(double[] minutes) { this.minutes = minutes; }

    /** The prayers the app shows and alerts on (sunrise is a time
     *  marker, not a prayer). */
    public static final int[] PRAYERS = {0, 2, 3, 4, 5};

    /** The times of one day in one place, by the given method. */
    public static PrayerTimes compute(double lat, double lng, Calendar when,
                                      Method m, int asrShadow) {
        return compute(lat, lng, when, m, asrShadow, false);
    }

    /** @param asrShadow the shadow ratio: 1 = shadow as long as the
     *  object (the majority), 2 = twice as long (Hanafi).
     *  @param ramadan use the method's Ramadan Isha. */
    public static PrayerTimes compute(double lat, double lng, Calendar when,
                                      Method m, int asrShadow, boolean ramadan) {
        // The zone's offset at that instant, in hours, so daylight saving counts; +4 h gives 4.0.
        double tz = when.getTimeZone().getOffset(when.getTimeInMillis()) / 3_600_000.0;
        double jd = julian(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH) + 1,
                when.get(Calendar.DAY_OF_MONTH));
        // The date is shifted by longitude in days: 55.4° east gives 55.4/360 ≈ 0.154 days
        // earlier.
        double j = jd - lng / 360.0;

        // Two passes, as standard, so the sun position refines.
        double fajr = 5, sunrise = 6, dhuhr = 12, asr = 13,
                maghrib = 18, isha = 18;
        // Each pass samples the sun at the previous pass's time, so the first guesses (hours) only
        // need to be near.
        for (int i = 0; i < 2; i++) {
            fajr    = angleTime(m.fajrAngle, lat, j, fajr, true);
            // 0.833° below the horizon allows for refraction and the sun's radius.
            sunrise = angleTime(0.833, lat, j, sunrise, true);
            dhuhr   = noon(j, dhuhr);
            asr     = asrTime(asrShadow, lat, j, asr);
            maghrib = angleTime(0.833, lat, j, maghrib, false);
            int ishaM = ramadan ? m.ishaMinutesRamadan : m.ishaMinutes;
            // Isha by minutes rides on this pass's Maghrib, before maghribPlus is added below.
            isha    = ishaM > 0 ? maghrib + ishaM / 60.0
                    : angleTime(m.ishaAngle, lat, j, isha, false);
        }
        // The fixed offsets ride on the refined values.
        maghrib += m.maghribPlus / 60.0;
        dhuhr += m.dhuhrPlus / 60.0;
        asr += m.asrPlus / 60.0;

        // Converts from the Greenwich-based hours above to local clock hours: zone +4 and
        // longitude 55.4° give 4 - 3.693 = 0.307 h, about 18 minutes.
        double tzAdj = tz - lng / 15.0;
        return new PrayerTimes(new double[]{
                (fajr + tzAdj) * 60,
                (sunrise + tzAdj) * 60,
                (dhuhr + tzAdj) * 60,
                (asr + tzAdj) * 60,
                (maghrib + tzAdj) * 60,
                (isha + tzAdj) * 60});
    }

    /** The prayer's time on the given day, as minutes past midnight,
     *  or -1 where it has no time that day - at high latitude the sun
     *  may not dip far enough for Fajr and Isha. */
    public int minuteOfDay(int prayer) {
        if (Double.isNaN(minutes[prayer])) return -1;
        long m = Math.round(minutes[prayer]);
        // Wraps into 0..1439, so -30 becomes 1410 and 1450 becomes 10.
        return (int) (((m % 1440) + 1440) % 1440);
    }

    /** The index of the next prayer after the given time of day
     *  (minutes past midnight), wrapping to the first prayer once
     *  today's are done. Ties go to the earlier prayer in day order,
     *  and a prayer with no time is skipped. */
    public int nextIndex(double nowMinutes) {
        int firstToday = -1, firstTodayIdx = -1;
        int firstTomorrow = -1, firstTomorrowIdx = -1;
        for (int p : PRAYERS) {
            int mod = minuteOfDay(p);
            if (mod < 0) continue;
            // The earliest time overall, used when nothing is left after now.
            if (firstToday < 0 || mod < firstToday) { firstToday = mod; firstTodayIdx = p; }
            // Strictly later: a prayer at exactly nowMinutes is not next.
            if (mod > nowMinutes
                    && (firstTomorrow < 0 || mod < firstTomorrow)) {
                firstTomorrow = mod; firstTomorrowIdx = p;
            }
        }
        // Once today's are done, the next is tomorrow's first
        // standing prayer — Fajr normally.
        return firstTomorrowIdx >= 0 ? firstTomorrowIdx
                : (firstTodayIdx >= 0 ? firstTodayIdx : 0);
    }

    /** Clock text for a minute-of-day; {@code hour24} or 12-hour. */
    public static String format(double minute, boolean hour24) {
        if (Double.isNaN(minute)) return "--:--";
        long m = Math.round(minute);
        m = ((m % 1440) + 1440) % 1440;
        int h = (int) (m / 60), mi = (int) (m % 60);
        if (hour24) return String.format(Locale.US, "%d:%02d", h, mi);
        // 12-hour text carries no AM/PM marker; hour 0 and 12 both show as 12, and 13:05 shows as
        // 1:05.
        int h12 = h % 12;
        if (h12 == 0) h12 = 12;
        return String.format(Locale.US, "%d:%02d", h12, mi);
    }

    // ── the astronomy ──────────────────────────────────────────────────

    private static double julian(int y, int mo, int d) {
        // January and February count as months 13 and 14 of the year before. For example,
        // julian(2000, 1, 1) gives 2451544.5, midnight of that date.
        if (mo <= 2) { y -= 1; mo += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716))
                + Math.floor(30.6001 * (mo + 1)) + d + b - 1524.5;
    }

    /** {sun declination in degrees, equation of time in hours}. */
    private static double[] sunPosition(double jd) {
        // Days since 2451545.0, noon on the first day of 2000.
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double l = fixAngle(q + 1.915 * dSin(g) + 0.020 * dSin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double decl = dArcsin(dSin(e) * dSin(l));
        double ra = dArctan2(dCos(e) * dSin(l), dCos(l)) / 15.0;
        // The equation of time in hours is mean longitude minus right ascension, both in hours.
        return new double[]{decl, q / 15.0 - fixHour(ra)};
    }

    private static double noon(double j, double t) {
        double[] sp = sunPosition(j + t / 24.0);
        return fixHour(12.0 - sp[1]);
    }

    private static double angleTime(double angle, double lat, double j,
                                    double t, boolean before) {
        double[] sp = sunPosition(j + t / 24.0);
        double hour = twilight(angle, lat, sp[0]);
        double n = fixHour(12.0 - sp[1]);
        return before ? n - hour : n + hour;
    }

    private static double twilight(double angle, double lat, double decl) {
        double v = (-dSin(angle) - dSin(lat) * dSin(decl))
                / (dCos(lat) * dCos(decl));
        // NaN here carries through to minuteOfDay (-1) and format ("--:--").
        if (v < -1 || v > 1) return Double.NaN;   // the sun never gets there
        return dArccos(v) / 15.0;
    }

    private static double asrTime(double shadow, double lat, double j, double t) {
        double[] sp = sunPosition(j + t / 24.0);
        // The Asr altitude has cot(alt) = shadow + tan(|lat - decl|). It is negated because
        // twilight takes angles below the horizon as positive.
        double angle = -dArccot(shadow + dTan(Math.abs(lat - sp[0])));
        double n = fixHour(12.0 - sp[1]);
        return n + twilight(angle, lat, sp[0]);
    }

    private static double dSin(double d) { return Math.sin(Math.toRadians(d)); }
    private static double dCos(double d) { return Math.cos(Math.toRadians(d)); }
    private static double dTan(double d) { return Math.tan(Math.toRadians(d)); }
    private static double dArcsin(double x) { return Math.toDegrees(Math.asin(x)); }
    private static double dArccos(double x) { return Math.toDegrees(Math.acos(x)); }
    private static double dArctan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    private static double dArccot(double x) { return Math.toDegrees(Math.atan2(1, x)); }

    private static double fixAngle(double a) { return fix(a, 360); }
    private static double fixHour(double h) { return fix(h, 24); }
    private static double fix(double a, double b) {
        a = a - b * Math.floor(a / b);
        return a < 0 ? a + b : a;
    }
}
