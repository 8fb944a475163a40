package com.lanlanex.tv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

/** A list to pick one from, the current one marked and focused. */
public final class Chooser extends Overlay {

    public interface OnPick { void picked(int index); }

    private Chooser(Activity a, Theme theme, boolean arabic, String title, String[] names,
                    String[] hints, int selected, final OnPick onPick) {
        super(a);
        setBackgroundColor(Ui.withAlpha(Color.BLACK, 170));
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.roundRect(theme.surface, Ui.dp(a, 18)));
        int pad = Ui.dp(a, 20);
        card.setPadding(pad, pad, pad, pad);
        TextView heading = new TextView(a);
        heading.setText(title);
        heading.setTextColor(theme.text);
        heading.setTextSize(19);
        heading.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        card.addView(heading);

        Rows rows = new Rows(a, theme);
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            rows.add(names[i], hints != null && i < hints.length ? hints[i] : null, null,
                    i == selected ? 1 : 0, false, () -> {
                        // Closed first: the pick may open another chooser.
                        dismiss();
                        onPick.picked(index);
                    });
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(rows);
        card.addView(scroll);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(a, 520), -2);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = lp.bottomMargin = Ui.dp(a, 30);
        addView(card, lp);
        final int first = selected >= 0 && selected < names.length ? selected : 0;
        rows.post(() -> rows.focus(first));
    }

    public static void show(Activity a, Theme theme, boolean arabic, String title, String[] names,
                            int selected, OnPick onPick) {
        show(a, theme, arabic, title, names, null, null, selected, onPick);
    }

    /** {@code unused} is always null in the callers. */
    public static void show(Activity a, Theme theme, boolean arabic, String title, String[] names,
                            String[] hints, Object unused, int selected, OnPick onPick) {
        FrameLayout root = a.findViewById(android.R.id.content);
        if (root == null) return;
        new Chooser(a, theme, arabic, title, names, hints, selected, onPick).attachTo(root);
    }
}
