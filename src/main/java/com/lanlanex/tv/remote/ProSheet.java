package com.lanlanex.tv.remote;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Ui;

/** What the Pro TV pass gives, and that the owner gets it on the account; its button links the TV. */
public final class ProSheet extends Overlay {

    private ProSheet(Activity a, Theme t, boolean arabic, final Runnable onLink) {
        super(a);
        setBackgroundColor(Ui.withAlpha(Color.BLACK, 170));
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.roundRect(t.surface, Ui.dp(a, 18)));
        int pad = Ui.dp(a, 24);
        card.setPadding(pad, pad, pad, pad);
        card.addView(new IconView(a, IconView.CROWN, t.accent),
                new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView head = new TextView(a);
        head.setText(arabic ? "بطاقة التلفزيون Pro" : "The Pro TV pass");
        head.setTextColor(t.text);
        head.setTextSize(21);
        head.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        card.addView(head);
        TextView body = new TextView(a);
        body.setText(arabic
                ? "مظاهر الأطفال والضيوف ومظهرك الخاص، والرسم معاً على الشاشة من الجوالات.\n"
                + "يحصل عليها صاحب الحساب من حسابه؛ اربط التلفزيون بحسابك أولاً."
                : "The kids, guests and your own looks, and drawing together on the screen from phones.\n"
                + "The account's owner gets it on the account; link this TV to your account first.");
        body.setTextColor(t.textDim);
        body.setTextSize(15);
        body.setLineSpacing(Ui.dp(a, 3), 1f);
        body.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        body.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 16));
        card.addView(body);
        final TextView link = new TextView(a);
        link.setText(arabic ? "اربط التلفزيون" : "Link the TV");
        link.setTextSize(16);
        link.setTextColor(t.bg);
        link.setGravity(Gravity.CENTER);
        link.setFocusable(true);
        link.setPadding(Ui.dp(a, 26), Ui.dp(a, 12), Ui.dp(a, 26), Ui.dp(a, 12));
        link.setBackground(Ui.roundRect(t.accent, Ui.dp(a, 16)));
        link.setOnFocusChangeListener((v, has) -> link.setBackground(has
                ? Ui.roundStroke(t.accent, t.text, Ui.dp(a, 2), Ui.dp(a, 16)) : Ui.roundRect(t.accent, Ui.dp(a, 16))));
        link.setOnClickListener(v -> { dismiss(); onLink.run(); });
        card.addView(link, new LinearLayout.LayoutParams(-2, -2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(a, 560), -2);
        lp.gravity = Gravity.CENTER;
        addView(card, lp);
        link.post(link::requestFocus);
    }

    public static void show(Activity a, Theme t, boolean arabic, Runnable onLink) {
        FrameLayout root = a.findViewById(android.R.id.content);
        if (root != null) new ProSheet(a, t, arabic, onLink).attachTo(root);
    }
}
