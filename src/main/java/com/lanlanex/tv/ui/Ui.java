package com.lanlanex.tv.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Small drawing and view helpers shared by the overlays, whose views are
 * built in code.
 */
public final class Ui {

    private Ui() {}

    /** A device-independent pixel count, scaled to the display density. */
    public static int dp(Context context, float value) {
        // Rounded to the nearest pixel: 24dp at density 1.5 gives 36px, and 1dp at density 0.75
        // gives 1px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** Scale-independent pixels (same conversion as {@link #dp}, different unit). */
    public static int sp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** A flat rounded-rectangle fill. */
    public static GradientDrawable roundRect(int color, float cornerRadiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadiusPx);
        return drawable;
    }

    /** {@link #roundRect} with an outline. */
    public static GradientDrawable roundStroke(int fillColor, int strokeColor, int strokePx,
            float cornerRadiusPx) {
        GradientDrawable drawable = roundRect(fillColor, cornerRadiusPx);
        drawable.setStroke(strokePx, strokeColor);
        return drawable;
    }

    /** A flat circle. */
    public static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /** Linear blend of two ARGB colors at {@code t} in [0,1]. */
    public static int mix(int from, int to, float t) {
        // An unsigned shift, so an opaque alpha reads 255 rather than -1.
        int a = from >>> 24;
        int r = (from >> 16) & 0xFF;
        int g = (from >> 8) & 0xFF;
        int b = from & 0xFF;
        // Each channel is truncated, e.g. 0 to 255 at t=0.5 gives 127. t is not clamped; outside
        // [0,1] a channel can leave 0..255 and spill into its neighbour.
        return (int) (((to >>> 24) - a) * t + a) << 24
                | (int) ((((to >> 16) & 0xFF) - r) * t + r) << 16
                | (int) ((((to >> 8) & 0xFF) - g) * t + g) << 8
                | (int) (((to & 0xFF) - b) * t + b);
    }

    /** {@code color} with a replaced alpha (0..255). */
    public static int withAlpha(int color, int alpha) {
        // Alpha is not masked; only its low 8 bits survive the shift. withAlpha(BLACK, 170) gives
        // 0xAA000000.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Sets text only when it actually changed. */
    public static void put(TextView view, CharSequence text) {
        // Compares contents, so equal text skips setText and the relayout it causes.
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }
}
