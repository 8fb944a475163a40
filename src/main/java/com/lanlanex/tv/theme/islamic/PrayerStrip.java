/*
 * Builds a horizontal row with a caption and the chosen city, an Imsak cell in Ramadan only, and
 * one name-over-time cell per prayer in PrayerTimes.PRAYERS order. The constructor creates every
 * view once and then calls refresh. refresh re-reads the city and the day's times from PrayerPrefs
 * on each call and fills in the texts. It re-colors the highlighted prayer only when the next
 * prayer differs from the one marked last time.
 */
package com.lanlanex.tv.theme.islamic;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

import java.util.Calendar;

/**
 * A row with the city and the day's five prayer times, the next one
 * lit.
 */
public final class PrayerStrip extends LinearLayout {

    private final boolean arabic, ramadan;
    private final Theme theme;
    /**
     * Sized to match the five entries of PrayerTimes.PRAYERS; slot i holds the views for shown[i],
     * not for prayer index i.
     */
    private final TextView[] nameViews = new TextView[5];
    private final TextView[] timeViews = new TextView[5];
    private TextView cityView;
    private TextView imsakView;
    private final int[] shown = PrayerTimes.PRAYERS;
    /**
     * nextIndex only returns an index from PRAYERS or 0, never -2, so the first refresh always
     * colors every cell.
     */
    private int marked = -2;

    public PrayerStrip(Context ctx, Theme theme, boolean arabic, boolean ramadan) {
        super(ctx);
        this.theme = theme;
        this.arabic = arabic;
        this.ramadan = ramadan;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(ctx, 12);
        setPadding(p, p, p, p);
        setBackground(Ui.roundRect(Ui.withAlpha(theme.surface, 150),
                Ui.dp(ctx, 18)));
        build(ctx);
        refresh();
    }

    private void build(Context ctx) {
        // The place first - it is what the times below it belong to.
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(VERTICAL);
        info.setGravity(Gravity.CENTER);
        info.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 4), Ui.dp(ctx, 16), Ui.dp(ctx, 4));

        TextView cap = new TextView(ctx);
        cap.setText(arabic ? "مواقيت الصلاة" : "Prayer times");
        cap.setTextColor(theme.textDim);
        cap.setTextSize(13);
        cap.setGravity(Gravity.CENTER);
        info.addView(cap);

        cityView = new TextView(ctx);
        cityView.setTextColor(theme.text);
        cityView.setTextSize(17);
        cityView.setGravity(Gravity.CENTER);
        cityView.setSingleLine(true);
        info.addView(cityView);
        // Weight 1.15 against 1 for each prayer cell gives the city column a slightly wider share
        // of the row.
        addView(info, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.15f));

        String[] names = arabic ? PrayerTimes.NAMES_AR : PrayerTimes.NAMES_EN;
        // Imsak leads the row in Ramadan.
        if (ramadan) {
            TextView[] c = cell(ctx, arabic ? "الإمساك" : "Imsak");
            // Only the time view is kept because its label never changes; imsakView stays null
            // outside Ramadan, and refresh uses that null to skip the Imsak cell.
            imsakView = c[1];
        }
        for (int i = 0; i < shown.length; i++) {
            String label = names[shown[i]];
            // Index 4 is Maghrib in the NAMES order.
            if (ramadan && shown[i] == 4) {
                // The one column that already carries the sunset.
                label += arabic ? " · الإفطار" : " · Iftar";
            }
            TextView[] cell = cell(ctx, label);
            nameViews[i] = cell[0];
            timeViews[i] = cell[1];
        }
    }

    /** A name over a time; the cells sit closer in Ramadan. */
    private TextView[] cell(Context ctx, String name) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER);
        int ph = Ui.dp(ctx, ramadan ? 6 : 16);
        cell.setPadding(ph, Ui.dp(ctx, 4), ph, Ui.dp(ctx, 4));
        TextView n = new TextView(ctx);
        n.setText(name);
        n.setTextColor(theme.textDim);
        n.setTextSize(13);
        n.setGravity(Gravity.CENTER);
        n.setSingleLine(true);
        cell.addView(n);
        TextView t = new TextView(ctx);
        t.setTextColor(theme.text);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        cell.addView(t);
        addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return new TextView[]{n, t};
    }

    public void refresh() {
        Cities.City city = PrayerPrefs.city(getContext());
        Ui.put(cityView, arabic ? city.nameAr : city.nameEn);

        Calendar now = Calendar.getInstance();
        PrayerTimes pt = PrayerPrefs.times(getContext(), now);
        // Whole minutes are used, and nextIndex needs a time strictly later than now, so a prayer
        // at the current minute is already passed. For example, at 12:10 with Dhuhr at 12:10, Asr
        // is lit.
        int next = pt.nextIndex(now.get(Calendar.HOUR_OF_DAY) * 60.0
                + now.get(Calendar.MINUTE));

        if (imsakView != null) {
            // minuteOfDay gives -1 when Fajr has no time that day; a negative result from
            // Ramadan.imsak shows a dash.
            int imsak = Ramadan.imsak(pt.minuteOfDay(0));
            Ui.put(imsakView, imsak < 0 ? "—" : PrayerTimes.format(imsak, false));
        }

        for (int i = 0; i < shown.length; i++) {
            int p = shown[i];
            // A prayer whose time is NaN formats as "--:--".
            Ui.put(timeViews[i], PrayerTimes.format(pt.minutes[p], false));

            // Re-color only when the next prayer changes.
            if (next != marked) {
                boolean isNext = p == next;
                timeViews[i].setTextColor(isNext ? theme.accent : theme.text);
                nameViews[i].setTextColor(isNext ? theme.accent : theme.textDim);
                timeViews[i].setTypeface(null, isNext
                        ? android.graphics.Typeface.BOLD
                        : android.graphics.Typeface.NORMAL);
            }
        }
        // Updated only after the loop, so every cell is compared against the same old mark in one
        // pass.
        marked = next;
    }
}
