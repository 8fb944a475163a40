package com.lanlanex.tv.theme.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class PrayerTimesTest {
    @Test public void sharjahOnAFixedDayRunsInOrderAroundNoon() {
        Cities.City c = Cities.defaultCity();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dubai"));
        day.clear();
        day.set(2026, Calendar.MARCH, 20, 12, 0);
        PrayerTimes t = PrayerTimes.compute(c.lat, c.lng, day,
                PrayerTimes.methodById(c.country.method), 1);
        // Solar noon in Sharjah that day is about 12:26; the UAE method adds three minutes.
        int dhuhr = t.minuteOfDay(2);
        assertTrue("dhuhr " + dhuhr, Math.abs(dhuhr - (12 * 60 + 29)) <= 2);
        for (int p = 1; p < 6; p++) assertTrue("prayer " + p, t.minuteOfDay(p) > t.minuteOfDay(p - 1));
        assertTrue(Math.abs(t.minuteOfDay(4) - t.minuteOfDay(1) - 12 * 60) <= 15);
        // After Isha the next is Fajr of the next day.
        assertEquals(0, t.nextIndex(t.minuteOfDay(5) + 1));
        assertEquals(2, t.nextIndex(t.minuteOfDay(1)));
    }
}
