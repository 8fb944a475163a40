package com.lanlanex.tv.theme.islamic;

/**
 * The Ramadan calendar, driven off the hijri month or the mode setting.
 *
 * <p>Pure; the only time value it takes is minutes-since-midnight, so it is testable.
 */
public final class Ramadan {

    public static final int IMSAK_BEFORE_FAJR = 10; // minutes of precaution before fajr
    public static final int IFTAR_NOW_MINUTES = 15; // minutes after maghrib that read "time for iftar"

    public static final String AUTO = "auto";
    public static final String OFF = "off";
    public static final String ON = "on";

    public enum Kind { IFTAR, IFTAR_NOW, IMSAK }

    private Ramadan() {
    }

    /** Anything unrecognised reads as {@code auto}. */
    public static String mode(String setting) {
        // null also reads as auto.
        return (ON.equals(setting) || OFF.equals(setting)) ? setting : AUTO;
    }

    /**
     * Whether Ramadan is on.
     *
     * @param hijriMonth 1-indexed; 9 is Ramadan. Used only on {@code auto} — the point
     *                   of the mode.
     */
    public static boolean active(String mode, int hijriMonth) {
        if (ON.equals(mode)) {
            return true;
        }
        if (OFF.equals(mode)) {
            return false;
        }
        return hijriMonth == 9;
    }

    /** The Imsak time: fajr, minus the precaution. {@code -1} when unresolved. */
    public static int imsak(int fajrMin) {
        // floorMod wraps an imsak that falls before midnight, so fajr at 5 gives 1435, not -5.
        return fajrMin < 0 ? -1 : Math.floorMod(fajrMin - IMSAK_BEFORE_FAJR, 1440);
    }

    /**
     * What the line reads at this minute. Any unresolved prayer collapses the whole thing
     * to {@code null} rather than mixing a real time with a blank one.
     */
    public static Countdown countdown(int minute, int fajrMin, int maghribMin, int tomorrowFajrMin) {
        // Negative means unresolved. text() turns the resulting null into an empty string.
        if (fajrMin < 0 || maghribMin < 0 || tomorrowFajrMin < 0) {
            return null;
        }
        int imsakToday = fajrMin - IMSAK_BEFORE_FAJR;
        if (minute < imsakToday) {
            return new Countdown(Kind.IMSAK, imsakToday - minute);
        }
        if (minute < maghribMin) {
            return new Countdown(Kind.IFTAR, maghribMin - minute);
        }
        // For IFTAR_NOW_MINUTES after maghrib the line announces iftar instead of counting. With
        // maghrib at 1080 this covers minutes 1080 to 1094.
        if (minute < maghribMin + IFTAR_NOW_MINUTES) {
            return new Countdown(Kind.IFTAR_NOW, 0);
        }
        // Past the iftar window the count runs to tomorrow's imsak across midnight. At minute 1200
        // with tomorrow's fajr at 290, 1440 - 1200 + 290 - 10 = 520, shown as 8:40. This assumes
        // minute lies in 0..1439.
        int imsakTomorrow = 1440 - minute + tomorrowFajrMin - IMSAK_BEFORE_FAJR;
        return new Countdown(Kind.IMSAK, imsakTomorrow);
    }

    /**
     * The line's words.
     *
     * <p>Takes the whole {@link Countdown} rather than two fields, because it has to know
     * which branch it is printing: {@code IFTAR_NOW} is not an iftar <em>in</em> anything.
     */
    public static String text(Countdown countdown, boolean ar) {
        if (countdown == null) {
            return "";
        }
        if (countdown.kind == Kind.IFTAR_NOW) {
            return ar ? "حان موعد الإفطار" : "It is time for iftar";
        }
        boolean iftar = countdown.kind == Kind.IFTAR;
        return ar
                ? (iftar ? "باقي على الإفطار " : "باقي على الإمساك ") + span(countdown.minutes, true)
                : (iftar ? "Iftar in " : "Imsak in ") + span(countdown.minutes, false);
    }

    /** Hours show as {@code h:MM}; under an hour, minutes only. */
    static String span(int minutes, boolean ar) {
        if (minutes >= 60) {
            // Minutes are zero-padded, so 125 reads 2:05.
            return (minutes / 60) + ":" + (minutes % 60 < 10 ? "0" : "") + (minutes % 60);
        }
        if (!ar) {
            return minutes == 1 ? "1 minute" : minutes + " minutes";
        }
        if (minutes <= 1) {
            return "دقيقة";
        }
        if (minutes == 2) {
            return "دقيقتان";
        }
        // Arabic counts take one plural form from 3 to 10 and another from 11 up. 0 and 1 share
        // the singular above.
        return minutes + (minutes <= 10 ? " دقائق" : " دقيقة");
    }

    /** The Ramadan greeting, Arabic or English. */
    public static String greeting(boolean ar) {
        return ar ? "رمضان كريم" : "Ramadan Kareem";
    }

    /** What the line reads this minute. */
    public static final class Countdown {
        public final Kind kind;
        /** Minutes. The line shows hours once this reaches 60; {@code IFTAR_NOW} carries 0. */
        public final int minutes;

        Countdown(Kind kind, int minutes) {
            this.kind = kind;
            this.minutes = minutes;
        }
    }
}
