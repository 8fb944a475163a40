package com.lanlanex.tv.people;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.lanlanex.tv.theme.Theme;

import java.util.List;

/** The kids look's family: the family's name as a title, and each child drawn, a boy or a girl, the name over the head. */
public final class KidsView extends View {
    private final List<Household.Child> kids;
    private final String title;
    private final Theme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dress = new Path();

    public KidsView(Context c, Theme theme, boolean arabic) {
        super(c);
        this.theme = theme;
        kids = HouseholdPrefs.children(c);
        String family = HouseholdPrefs.familyName(c);
        title = family.isEmpty() ? "" : (arabic ? "عائلة " + family : "The " + family + " family");
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float d = getResources().getDisplayMetrics().density;
        paint.setColor(theme.text);
        paint.setTextSize(26 * d);
        if (!title.isEmpty()) c.drawText(title, w / 2f, 30 * d, paint);
        if (kids.isEmpty()) return;
        float slot = (float) w / kids.size(), size = Math.min(slot * 0.5f, h * 0.5f);
        float ground = h - 8 * d;
        for (int i = 0; i < kids.size(); i++) {
            Household.Child k = kids.get(i);
            float x = slot * (i + 0.5f), head = size * 0.22f;
            float neck = ground - size * 0.75f;
            // The body: a dress for a girl, a tunic and legs for a boy.
            paint.setColor(k.girl ? 0xFFE0569A : 0xFF3D7BE0);
            if (k.girl) {
                dress.reset();
                dress.moveTo(x, neck);
                dress.lineTo(x + size * 0.3f, ground - size * 0.15f);
                dress.lineTo(x - size * 0.3f, ground - size * 0.15f);
                dress.close();
                c.drawPath(dress, paint);
            } else {
                c.drawRect(x - size * 0.2f, neck, x + size * 0.2f, ground - size * 0.25f, paint);
            }
            paint.setColor(0xFF5A3A22);
            c.drawRect(x - size * 0.15f, ground - size * 0.25f, x - size * 0.05f, ground, paint);
            c.drawRect(x + size * 0.05f, ground - size * 0.25f, x + size * 0.15f, ground, paint);
            paint.setColor(0xFFF2C9A0);
            c.drawCircle(x, neck - head, head, paint);
            paint.setColor(theme.text);
            paint.setTextSize(18 * d);
            c.drawText(k.name, x, neck - head * 2 - 8 * d, paint);
        }
    }
}
