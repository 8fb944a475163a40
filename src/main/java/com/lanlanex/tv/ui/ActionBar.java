package com.lanlanex.tv.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

/** A bar of icon buttons along the bottom of a screen; a pick closes it, then acts. */
public final class ActionBar extends Overlay {

    public static final class Item {
        final int iconKind;
        final String label;
        public Item(int iconKind, String label) { this.iconKind = iconKind; this.label = label; }
    }

    public interface OnPick { void picked(int index); }

    private ActionBar(Context c, Theme t, boolean arabic, String title, Item[] items, final OnPick onPick) {
        super(c);
        setBackgroundColor(Ui.withAlpha(Color.BLACK, 120));
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(Ui.roundRect(t.surface, Ui.dp(c, 18)));
        int pad = Ui.dp(c, 16);
        bar.setPadding(pad, pad, pad, pad);
        TextView head = new TextView(c);
        head.setText(title);
        head.setTextColor(t.text);
        head.setTextSize(17);
        head.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        bar.addView(head);
        LinearLayout buttons = new LinearLayout(c);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            final LinearLayout b = new LinearLayout(c);
            b.setOrientation(LinearLayout.VERTICAL);
            b.setGravity(Gravity.CENTER_HORIZONTAL);
            b.setFocusable(true);
            int p = Ui.dp(c, 10);
            b.setPadding(p, p, p, p);
            b.addView(new IconView(c, items[i].iconKind, t.text),
                    new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 40)));
            TextView label = new TextView(c);
            label.setText(items[i].label);
            label.setTextColor(t.text);
            label.setTextSize(13);
            label.setGravity(Gravity.CENTER);
            b.addView(label);
            float r = Ui.dp(c, 12);
            final Drawable normal = Ui.roundRect(0, r);
            final Drawable focused = Ui.roundStroke(Ui.withAlpha(t.accent, 60), t.accent, Ui.dp(c, 2), r);
            b.setBackground(normal);
            b.setOnFocusChangeListener((v, has) -> b.setBackground(has ? focused : normal));
            b.setOnClickListener(v -> {
                dismiss();
                onPick.picked(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 150), -2);
            lp.setMarginEnd(Ui.dp(c, 8));
            buttons.addView(b, lp);
            if (i == 0) b.post(b::requestFocus);
        }
        bar.addView(buttons);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(c, 40);
        addView(bar, lp);
    }

    public static void show(FrameLayout root, Theme t, boolean arabic, String title, Item[] items,
                            OnPick onPick) {
        new ActionBar(root.getContext(), t, arabic, title, items, onPick).attachTo(root);
    }
}
