package com.lanlanex.tv.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

/**
 * A vertical list of focusable rows: a title with a smaller hint under it and the current value
 * at the end. Mark 0 is a plain row, 1 the chosen one of a list, 2 a "try it" action.
 */
public final class Rows extends LinearLayout {
    private final Theme theme;

    public Rows(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setOrientation(VERTICAL);
    }

    /** Adds one row; {@code flag} is unused by the callers and kept for their form. */
    public View add(String title, String hint, String value, int mark, boolean flag,
                    final Runnable onClick) {
        Context c = getContext();
        final LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        int p = Ui.dp(c, 14);
        row.setPaddingRelative(p, Ui.dp(c, 10), p, Ui.dp(c, 10));

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(VERTICAL);
        TextView name = new TextView(c);
        name.setText(mark == 2 ? "▶ " + title : title);
        name.setTextColor(mark == 2 ? theme.accent : theme.text);
        name.setTextSize(17);
        name.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        texts.addView(name);
        if (hint != null) {
            TextView small = new TextView(c);
            small.setText(hint);
            small.setTextColor(theme.textDim);
            small.setTextSize(12.5f);
            small.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
            texts.addView(small);
        }
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (value != null || mark == 1) {
            TextView end = new TextView(c);
            end.setText(mark == 1 ? "✓" : value);
            end.setTextColor(theme.accent);
            end.setTextSize(15);
            end.setPaddingRelative(Ui.dp(c, 12), 0, 0, 0);
            row.addView(end);
        }

        float r = Ui.dp(c, 12);
        final Drawable normal = mark == 0 ? Ui.roundRect(Ui.withAlpha(theme.surface, 140), r)
                : Ui.roundStroke(Ui.withAlpha(theme.surface, 140), Ui.withAlpha(theme.accent, 120),
                        Ui.dp(c, 1), r);
        final Drawable focused = Ui.roundStroke(Ui.withAlpha(theme.accent, 60), theme.accent,
                Ui.dp(c, 2), r);
        row.setBackground(normal);
        row.setOnFocusChangeListener((v, has) -> row.setBackground(has ? focused : normal));
        row.setOnClickListener(v -> { if (onClick != null) onClick.run(); });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 6);
        addView(row, lp);
        return row;
    }

    /** Clears the rows, lets {@code fill} add them again, and keeps focus on the same index. */
    public void rebuild(Runnable fill) {
        int at = -1;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).hasFocus()) at = i;
        removeAllViews();
        fill.run();
        if (at >= 0) focus(Math.min(at, getChildCount() - 1));
    }

    /** Focuses row {@code index}, when there is one. */
    public void focus(int index) {
        View row = getChildAt(index);
        if (row != null) row.requestFocus();
    }
}
