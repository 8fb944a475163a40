package com.lanlanex.tv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

/** A modal card over the activity: a title, a body and one button. Back closes it. */
public final class Notice extends Overlay {

    private Notice(Activity a, Theme t, boolean arabic, String title, String body, String button,
                   final Runnable onButton) {
        super(a);
        setBackgroundColor(Ui.withAlpha(Color.BLACK, 170));
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.roundRect(t.surface, Ui.dp(a, 18)));
        int pad = Ui.dp(a, 24);
        card.setPadding(pad, pad, pad, pad);
        TextView head = new TextView(a);
        head.setText(title);
        head.setTextColor(t.text);
        head.setTextSize(20);
        head.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        card.addView(head);
        TextView text = new TextView(a);
        text.setText(body);
        text.setTextColor(t.textDim);
        text.setTextSize(15);
        text.setLineSpacing(Ui.dp(a, 3), 1f);
        text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        text.setPadding(0, Ui.dp(a, 10), 0, 0);
        card.addView(text);
        final View b = QrScreen.button(a, t, button, true, () -> {
            dismiss();
            if (onButton != null) onButton.run();
        });
        card.addView(b);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(a, 560), -2);
        lp.gravity = Gravity.CENTER;
        addView(card, lp);
        b.post(b::requestFocus);
    }

    public static void show(Activity a, Theme t, boolean arabic, String title, String body,
                            String button, Runnable onButton) {
        FrameLayout root = a.findViewById(android.R.id.content);
        if (root != null) new Notice(a, t, arabic, title, body, button, onButton).attachTo(root);
    }
}
