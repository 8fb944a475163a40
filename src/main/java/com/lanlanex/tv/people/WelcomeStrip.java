/*
 * Builds a vertical, horizontally centred header of three children: a single-line title, a drawn
 * ornament and a single-line welcome text. The constructor reads the guest and family names from
 * HouseholdPrefs, asks Household for the title and the list of welcome lines, and shows the first
 * line. Each next() call advances a wrapping index and swaps the text, with a fade when animation
 * is allowed. The tiny flag picks the larger text sizes, the wider ornament and the bigger
 * margins, and animation is off when reduced is set or the system reports a low-RAM device.
 */
package com.lanlanex.tv.people;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Ui;

import java.util.List;

/**
 * A centred welcome: the guest title in Amiri when the font loads, an ornament
 * under it, and a line of welcome text that {@link #next()} cycles through.
 */
public final class WelcomeStrip extends LinearLayout {

    /**
     * Must hold at least one entry, since the constructor reads index 0 and next() takes the index
     * modulo its size.
     */
    private final List<String> lines;
    /**
     * Fixed at construction; when false, next() swaps the text at once with no fade.
     */
    private final boolean animate;
    private final TextView line;
    /**
     * Position in lines of the text now shown; starting at 0 matches the constructor's first line.
     */
    private int index;

    public WelcomeStrip(Context context, Theme theme, boolean single,
            boolean tiny, boolean reduced) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager counts as not low-RAM, so animation then depends only on reduced.
        animate = !reduced && (am == null || !am.isLowRamDevice());
        lines = Household.welcomeLines(single, HouseholdPrefs.familyName(context));
        Typeface amiri = null;
        // Any failure while loading the font is swallowed; amiri stays null and the title keeps
        // the default typeface.
        try {
            amiri = Typeface.createFromAsset(context.getAssets(), "fonts/Amiri-Regular.ttf");
        } catch (Throwable ignored) {
        }
        TextView title = new TextView(context);
        title.setText(Household.guestTitle(HouseholdPrefs.guestName(context), single));
        title.setTextColor(theme.accent);
        title.setTextSize(tiny ? 44 : 31);
        if (amiri != null) title.setTypeface(amiri);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(Ui.dp(context, 10), 0, Ui.dp(context, 2), 0x88000000);
        addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ornament is 150×12 dp when tiny and 120×12 dp otherwise; its drawing scales from this
        // height.
        LinearLayout.LayoutParams ornament = new LinearLayout.LayoutParams(Ui.dp(context, tiny ? 150 : 120),
                Ui.dp(context, 12));
        ornament.topMargin = Ui.dp(context, tiny ? 8 : 2);
        addView(new Ornament(context, theme.accent), ornament);
        line = new TextView(context);
        line.setTextColor(Ui.withAlpha(theme.text, 235));
        line.setTextSize(tiny ? 24 : 18);
        line.setGravity(Gravity.CENTER);
        line.setSingleLine(true);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setShadowLayer(Ui.dp(context, 6), 0, Ui.dp(context, 1), 0x66000000);
        // Sets the first line now so that the visible text and index 0 agree before next() is
        // first called.
        line.setText(lines.get(0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(context, tiny ? 10 : 6);
        addView(line, lp);
    }

    /**
     * Wraps after the last line: with three lines, index goes 0, 1, 2, 0.
     */
    public void next() {
        index = (index + 1) % lines.size();
        // Final so that the end action shows the line chosen by this call.
        final String text = lines.get(index);
        if (!animate) {
            line.setText(text);
            return;
        }
        // Fades out over 380 ms, swaps the text while it is invisible, then fades back in over 520
        // ms.
        line.animate().alpha(0f).setDuration(380).withEndAction(new Runnable() {
            @Override public void run() {
                line.setText(text);
                line.animate().alpha(1f).setDuration(520).start();
            }
        }).start();
    }

    /** Thin rules either side of a filled diamond flanked by two dots. */
    private static final class Ornament extends View {

        /**
         * One paint serves both the stroke pass and the fill pass, so onDraw sets the style and
         * alpha before each pass.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused across draws; rewind() empties it before it is rebuilt.
         */
        private final Path diamond = new Path();

        Ornament(Context ctx, int colour) {
            super(ctx);
            paint.setColor(colour);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // The diamond's half-size is 0.38 of the height: with h = 12 px, r ≈ 4.56 px, so the
            // diamond is about 9.1 px tall.
            float r = h * 0.38f;
            paint.setStyle(Paint.Style.STROKE);
            // At least 1 px, otherwise 9% of the height: 12 px gives 1.08 px.
            paint.setStrokeWidth(Math.max(1f, h * 0.09f));
            paint.setAlpha(150);
            // The rules stop 2.2r from the centre, beyond the dots, which sit at 1.6r with radius
            // 0.28r; with r = 4.56 the dots are centred 7.3 px out and the rules begin 10.0 px
            // out.
            canvas.drawLine(0, cy, cx - r * 2.2f, cy, paint);
            canvas.drawLine(cx + r * 2.2f, cy, w, cy, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            diamond.rewind();
            diamond.moveTo(cx, cy - r);
            diamond.lineTo(cx + r, cy);
            diamond.lineTo(cx, cy + r);
            diamond.lineTo(cx - r, cy);
            diamond.close();
            canvas.drawPath(diamond, paint);
            canvas.drawCircle(cx - r * 1.6f, cy, r * 0.28f, paint);
            canvas.drawCircle(cx + r * 1.6f, cy, r * 0.28f, paint);
        }
    }
}
