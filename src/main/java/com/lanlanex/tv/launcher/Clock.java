package com.lanlanex.tv.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.icu.util.ULocale;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.islamic.PrayerPrefs;

import java.util.Date;
import java.util.Locale;

/** The home's clock: the time, the day's date, and on the Islamic look the Hijri date. */
public final class Clock extends LinearLayout {
    private static final String[] MONTHS_EN = {"Muharram", "Safar", "Rabi' al-Awwal", "Rabi' al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Sha'ban", "Ramadan", "Shawwal",
            "Dhu al-Qa'dah", "Dhu al-Hijjah"};
    private static final String[] MONTHS_AR = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
            "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    private final TextView time, date;
    private final boolean arabic, withHijri;

    public Clock(Context c, Theme theme, boolean arabic, boolean withHijri, Typeface font) {
        super(c);
        this.arabic = arabic;
        this.withHijri = withHijri;
        setOrientation(VERTICAL);
        time = new TextView(c);
        time.setTextColor(theme.text);
        time.setTextSize(44);
        if (font != null) time.setTypeface(font);
        date = new TextView(c);
        date.setTextColor(theme.textDim);
        date.setTextSize(16);
        date.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        addView(time);
        addView(date);
        tick();
    }

    /** Shows the present minute. */
    public void tick() {
        Context c = getContext();
        Date now = new Date();
        time.setText(DateFormat.format(DateFormat.is24HourFormat(c) ? "HH:mm" : "h:mm", now));
        Locale l = arabic ? new Locale("ar") : Locale.ENGLISH;
        String day = new java.text.SimpleDateFormat("EEEE d MMMM", l).format(now);
        date.setText(withHijri ? day + " · " + hijri(arabic, PrayerPrefs.hijriAdjust(c)) : day);
    }

    /** Today's Umm al-Qura date moved by {@code adjustDays}, e.g. "9 Ramadan 1447". */
    public static String hijri(boolean arabic, int adjustDays) {
        android.icu.util.Calendar h = android.icu.util.Calendar.getInstance(
                new ULocale("@calendar=islamic-umalqura"));
        h.setTimeInMillis(System.currentTimeMillis() + adjustDays * 86_400_000L);
        int month = h.get(android.icu.util.Calendar.MONTH);
        return h.get(android.icu.util.Calendar.DAY_OF_MONTH) + " "
                + (arabic ? MONTHS_AR : MONTHS_EN)[month] + " " + h.get(android.icu.util.Calendar.YEAR)
                + (arabic ? " هـ" : " AH");
    }
}
