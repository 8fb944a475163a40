/*
 * Builds one list row for a CleanItem: a 30dp status circle at the start, then a title and a
 * one-line subtitle that share the remaining width. A row that is not locked can take focus, swaps
 * to an accent-ringed background while focused, and on click flips item.selected and redraws the
 * circle through updateBox. A locked row gets no listeners and cannot take focus, so it only shows
 * the item and, through reason(), why it is kept. The arabic flag picks the language of every
 * string the row shows.
 */
package com.lanlanex.tv.clean.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.clean.CleanItem;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

/** A selectable app row (check mark, focus ring) or a locked row (lock + reason). */
final class CheckRow extends LinearLayout {

    private final Theme theme;
    private final CleanItem item;
    /**
     * Both flags are fixed at construction and read by updateBox and subtitle, so changing either
     * means building a new row.
     */
    private final boolean locked, arabic;
    /**
     * Assigned before the first updateBox call, which writes into it.
     */
    private final TextView box;

    CheckRow(Context c, final Theme theme, final CleanItem item, boolean locked, boolean arabic) {
        super(c);
        this.theme = theme;
        this.item = item;
        this.locked = locked;
        this.arabic = arabic;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(c, 12);
        setPadding(p, p, p, p);
        // Locked rows are left out of D-pad focus, so the remote can never reach or click them.
        setFocusable(!locked);
        float r = Ui.dp(c, 12);
        // Both backgrounds are built once and reused by the focus listener; they share the 12dp
        // radius so focusing only changes colour and stroke, not shape.
        final Drawable bg = Ui.roundRect(Ui.withAlpha(theme.surface, 120), r);
        final Drawable focus = Ui.roundStroke(theme.surface, theme.accent, Ui.dp(c, 2), r);
        setBackground(bg);

        box = new TextView(c);
        box.setTextSize(16);
        box.setGravity(Gravity.CENTER);
        box.setWidth(Ui.dp(c, 30));
        box.setHeight(Ui.dp(c, 30));
        // Runs before the box is attached, so the row opens already showing the item's current
        // state.
        updateBox();
        LayoutParams bp = new LayoutParams(Ui.dp(c, 30), Ui.dp(c, 30));
        bp.setMarginEnd(Ui.dp(c, 14));
        addView(box, bp);

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(c);
        title.setText(item.label);
        title.setTextColor(locked ? theme.textDim : theme.text);
        title.setTextSize(16);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        texts.addView(title);

        TextView sub = new TextView(c);
        sub.setText(subtitle());
        sub.setTextColor(theme.textDim);
        sub.setTextSize(12);
        sub.setMaxLines(1);
        sub.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        texts.addView(sub);
        // Zero width with weight 1 gives the texts whatever is left after the box and its 14dp end
        // margin, which is what lets the title ellipsize instead of pushing the row wider.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (!locked) {
            setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setBackground(hasFocus ? focus : bg);
                }
            });
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle is written straight into the shared CleanItem; the row keeps no
                    // selection of its own, so any later reader of item.selected sees it.
                    item.selected = !item.selected;
                    updateBox();
                }
            });
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 6);
        setLayoutParams(lp);
    }

    /**
     * Picks one of three looks: locked, selected (accent disc with a check) or unselected (empty
     * ring).
     */
    private void updateBox() {
        if (locked) {
            box.setText("\uD83D\uDD12");
            box.setBackground(Ui.circle(Ui.withAlpha(theme.textDim, 50)));
        } else if (item.selected) {
            box.setText("✓");
            box.setTextColor(theme.bg);
            box.setBackground(Ui.circle(theme.accent));
        } else {
            box.setText("");
            // A 15dp radius on the 30dp box turns the stroke into a full circle.
            box.setBackground(Ui.roundStroke(Color.TRANSPARENT,
                    Ui.withAlpha(theme.text, 90), Ui.dp(getContext(), 2), Ui.dp(getContext(), 15)));
        }
    }

    private String subtitle() {
        // Locked rows show only the reason, without the vote count or package.
        if (locked) return reason();
        String s = arabic
                ? "مُعطَّل على " + item.votesOff + " تلفزيون مُختبَر"
                : "disabled on " + item.votesOff + " tested TVs";
        s += " · " + category();
        // The package is added only when it differs from the label, so an app whose label is its
        // package name is not shown twice.
        if (!item.label.equals(item.pkg)) s += " · " + item.pkg;
        return s;
    }

    private String category() {
        // In English the raw category key is shown as is, for example "store_promo".
        if (!arabic) return item.category;
        switch (item.category) {
            case "ads": return "إعلانات";
            case "tracking": return "تتبّع";
            case "recommend": return "توصيات";
            case "store_promo": return "متجر/ترويج";
            case "cast": return "بث";
            case "assistant": return "مساعد صوتي";
            case "accessibility": return "وصول";
            case "update": return "تحديثات";
            case "vendor_app": return "تطبيق الشركة";
            case "ambient": return "شاشة توقف";
            case "media_dupe": return "أدوات مكرّرة";
            case "factory": return "اختبار مصنع";
            default: return "أخرى";
        }
    }

    private String reason() {
        // A null reason means the item is locked only because it is already disabled.
        if (item.protectedReason == null) return arabic ? "معطَّل حالياً" : "disabled already";
        switch (item.protectedReason) {
            case "untested": return arabic
                    ? "من النظام ولم يُجرَّب تعطيله على أي تلفزيون — لن يُحذف" : "system app no tested TV ever disabled — kept";
            case "essential": return arabic
                    ? "يشغّل الصورة/المداخل/الريموت/المتجر — لن يُحذف" : "runs picture/inputs/remote/store — kept";
            case "core": return arabic ? "أساسي لنظام أندرويد — لن يُحذف" : "core Android — kept";
            case "home": return arabic ? "الواجهة الرئيسية الحالية — لن تُحذف" : "current Home app — kept";
            case "input": return arabic ? "مشغّل مداخل HDMI — لن يُحذف" : "HDMI input driver — kept";
            case "handler": return arabic
                    ? "يفتح الإعدادات/المداخل — لن يُحذف" : "opens Settings/inputs — kept";
            case "wifi": return arabic ? "يملك شبكة الواي فاي — لن يُحذف" : "owns the Wi-Fi network — kept";
            default: return arabic ? "محميّ" : "protected";
        }
    }
}
