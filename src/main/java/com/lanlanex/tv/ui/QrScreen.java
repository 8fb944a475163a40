package com.lanlanex.tv.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.qr.QrDraw;

/**
 * The screen a phone joins from: a title, the QR code of the address with the address as text,
 * a lead line and a note; without an address, a screen with a lead tells how to join the TV to
 * Wi-Fi instead. Built the way PhotosActivity builds its own.
 */
public final class QrScreen {
    public final View root;
    private final Context c;
    private final Theme theme;
    private final LinearLayout text;
    private final LinearLayout actions;
    private View first;

    public QrScreen(Activity a, Theme theme, boolean arabic, String title, String url,
                    String lead, String note) {
        this(a, theme, arabic, title, url, lead, note, null);
    }

    public QrScreen(Activity a, Theme theme, boolean arabic, String title, String url,
                    String lead, String note, String problem) {
        this.c = a;
        this.theme = theme;
        FrameLayout frame = new FrameLayout(a);
        frame.setBackgroundColor(theme.bg);
        frame.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 44);
        col.setPadding(pad, Ui.dp(a, 32), pad, Ui.dp(a, 32));
        col.addView(label(title, 30, theme.text));

        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        if (url == null) {
            if (lead != null) text.addView(label(arabic ? "وصّل التلفزيون بالواي فاي أولاً، ثم ارجع لهذه الصفحة."
                    : "Connect the TV to Wi-Fi first, then open this screen again.", 16, theme.textDim));
        } else {
            try {
                Bitmap qr = QrDraw.toBitmap(url, Ui.dp(a, 276), 0xFFFFFFFF, 0xFF2A1D1E);
                ImageView qrView = new ImageView(a);
                qrView.setImageBitmap(qr);
                qrView.setBackground(Ui.roundRect(0xFFFFFFFF, Ui.dp(a, 14)));
                int m = Ui.dp(a, 12);
                qrView.setPadding(m, m, m, m);
                LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(Ui.dp(a, 300), Ui.dp(a, 300));
                qlp.setMarginEnd(Ui.dp(a, 40));
                row.addView(qrView, qlp);
            } catch (Throwable ignored) {
                // The address below is still enough to type.
            }
            if (lead != null) text.addView(label(lead, 16, theme.textDim));
            TextView addr = label(url, 24, theme.accent);
            // Kept left-to-right so it reads correctly inside an Arabic layout.
            addr.setTextDirection(View.TEXT_DIRECTION_LTR);
            addr.setPadding(0, Ui.dp(a, 12), 0, 0);
            text.addView(addr);
        }
        if (note != null) {
            TextView n = label(note, 13, theme.textDim);
            n.setPadding(0, Ui.dp(a, 12), 0, 0);
            text.addView(n);
        }
        if (problem != null) {
            TextView p = label(problem, 16, theme.accent);
            p.setPadding(0, Ui.dp(a, 12), 0, 0);
            text.addView(p);
        }
        actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, 0, 1);
        rlp.topMargin = Ui.dp(a, 16);
        col.addView(row, rlp);
        scroll.addView(col);
        frame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        root = frame;
    }

    private TextView label(String s, float sp, int colour) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(colour);
        t.setTextSize(sp);
        t.setLineSpacing(Ui.dp(c, 3), 1f);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    /** Adds a status line under the text. */
    public TextView line(String s, int sp, int colour) {
        TextView t = label(s, sp, colour);
        t.setPadding(0, Ui.dp(c, 22), 0, 0);
        text.addView(t);
        return t;
    }

    /** Adds a button to the row of buttons. */
    public View button(String label, boolean primary, Runnable onClick) {
        View b = button(c, theme, label, primary, onClick);
        if (actions.getParent() == null) text.addView(actions);
        actions.addView(b);
        if (first == null) first = b;
        return b;
    }

    /** Ends building: focus goes to the first button. */
    public void done() {
        if (actions.getParent() == null) text.addView(actions);
        if (first != null) first.post(first::requestFocus);
    }

    /** A focusable button: filled when primary, outlined otherwise. */
    public static TextView button(Context c, Theme theme, String label, boolean primary, final Runnable action) {
        final TextView b = new TextView(c);
        b.setText(label);
        b.setTextSize(16);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        int p = Ui.dp(c, 14);
        b.setPadding(Ui.dp(c, 26), p, Ui.dp(c, 26), p);
        float r = Ui.dp(c, 16);
        final Drawable normal = primary ? Ui.roundRect(theme.accent, r)
                : Ui.roundStroke(Ui.withAlpha(theme.surface, 160), Ui.withAlpha(theme.text, 40), Ui.dp(c, 1), r);
        final Drawable focus = Ui.roundStroke(primary ? theme.accent : theme.surface, theme.accent, Ui.dp(c, 2), r);
        b.setBackground(normal);
        b.setTextColor(primary ? theme.bg : theme.text);
        b.setOnFocusChangeListener((v, has) -> b.setBackground(has ? focus : normal));
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(c, 20);
        lp.setMarginEnd(Ui.dp(c, 14));
        b.setLayoutParams(lp);
        return b;
    }
}
