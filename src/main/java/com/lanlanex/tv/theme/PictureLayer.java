package com.lanlanex.tv.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanlanex.tv.family.Photos;
import com.lanlanex.tv.ui.Ui;

import java.io.File;

/**
 * A look's own picture as its background: cropped from its centre to fill the view,
 * under a shade in the look's colours.
 */
public final class PictureLayer extends View {

    private final Bitmap picture;
    private final Theme theme;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private LinearGradient shade;
    private int shadeH;

    /**
     * The last decoded picture, reused while the same file is asked for and has not
     * changed since.
     */
    private static Bitmap kept;
    private static String keptPath;
    private static long keptStamp;

    public PictureLayer(Context ctx, Theme theme, boolean detailed) {
        super(ctx);
        this.theme = theme;
        picture = read(ctx, theme.picture, detailed);
        setFocusable(false);
    }

    /** Whether the picture could be decoded. */
    public boolean ready() {
        return picture != null;
    }

    private static synchronized Bitmap read(Context ctx, String path, boolean detailed) {
        if (path == null) return null;
        File file = new File(path);
        // The kept bitmap is reused only for the same path with an unchanged timestamp. It is one
        // entry shared by every layer.
        if (kept != null && path.equals(keptPath)
                && file.lastModified() == keptStamp) {
            return kept;
        }
        // Decoded at the screen's long side, capped at 1920; with the flag set, at
        // half of that, but no less than 640.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // A 3840x2160 screen decodes at 1920, or 960 with the flag. A 1280x720 screen decodes at
        // 1280, or 640 with the flag.
        int wide = Math.min(1920, Math.max(dm.widthPixels, dm.heightPixels));
        kept = Photos.decodeUpright(file, detailed ? Math.max(640, wide / 2) : wide);
        // A failed decode clears the path, so the next request tries again.
        keptPath = kept != null ? path : null;
        keptStamp = file.lastModified();
        return kept;
    }

    /** Lets go of the kept picture. */
    static synchronized void forget() {
        // The bitmap is dropped, not recycled, since a layer may still be drawing it.
        kept = null;
        keptPath = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        if (picture != null) {
            int pw = picture.getWidth();
            int ph = picture.getHeight();
            // Crop the source to the target's ratio, then scale that crop to fill.
            int cw = pw;
            // For example, a 1920x1080 picture in a 1000x1000 view gives ch = 1920 > 1080, so the
            // crop is 1080x1080 at (420, 0).
            int ch = Math.round((float) pw * h / w);
            if (ch > ph) {
                ch = ph;
                cw = Math.round((float) ph * w / h);
            }
            src.set((pw - cw) / 2, (ph - ch) / 2, (pw + cw) / 2, (ph + ch) / 2);
            dst.set(0, 0, w, h);
            // The same paint carries the shade, so its shader must be cleared before the bitmap is
            // drawn.
            paint.setShader(null);
            canvas.drawBitmap(picture, src, dst, paint);
        }

        // The shade over the picture, rebuilt when the height changes: the look's
        // pictureDim percent (at most 80) at the top, a little more at the foot.
        if (shade == null || shadeH != h) {
            // pictureDim is clamped to 0..80 percent. At 50 the top alpha is 128 and the foot is
            // 158. At 80 they are 204 and 234.
            int a = Math.round(Math.max(0, Math.min(80, theme.pictureDim)) * 255 / 100f);
            shade = new LinearGradient(0, 0, 0, h, Ui.withAlpha(theme.bg, a),
                    Ui.withAlpha(theme.bg2, Math.min(255, a + 30)), Shader.TileMode.CLAMP);
            shadeH = h;
        }
        paint.setShader(shade);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
    }
}
