/*
 * Builds one Home-screen tile for a saved YouTube card: a dark gradient face, the card's thumbnail
 * when a file for it exists, a bottom scrim with the title, a drawn play mark and, for a card with
 * a list, a list icon. Decoded thumbnails go into a shared, size-bounded cache keyed by file,
 * modification time and face size. A rebuilt tile can therefore reuse a bitmap, and only a cache
 * miss is decoded through Background.read and handed back through Background.ui.
 */
package com.lanlanex.tv.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlanex.tv.launcher.AppTile;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Background;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Ui;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A YouTube card on the Home screen, built on an app tile. The cached thumbnail
 * fills the face; the title sits under a dark scrim; a small YouTube mark sits in
 * the corner; a card that holds a list shows a list icon.
 *
 * Decoded pictures are kept in a small cache, so a rebuilt tile does not decode again.
 */
public final class CardTile extends AppTile {

    /**
     * Access-ordered map (the true flag) whose removeEldestEntry drops the least recently used
     * bitmap once a put makes it hold 13, so at most 12 stay; every access is wrapped in
     * synchronized because the decode runnable writes to it too.
     */
    private static final LinkedHashMap<String, Bitmap> PICTURES =
        new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > 12;
            }
        };

    /**
     * The card this tile shows; inside fill the parameter named card is this same object, while
     * this.card is the face container the tile inherits.
     */
    public final Card video;

    public CardTile(Context c, Card video, Theme theme, int facePx, int sizePx) {
        super(c, null, "", theme, facePx, sizePx, false);
        this.video = video;
        // The inherited label is hidden because the title is drawn on the face instead.
        label.setVisibility(GONE);
        fill(c, video, theme, facePx, sizePx);
    }

    private void fill(final Context c, final Card card, final Theme theme,
                      final int facePx, final int sizePx) {
        this.card.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { 0xFF2B1416, 0xFF120809 }));

        File picture = CardStore.thumb(c, card.id);
        // With no thumbnail file yet, the tile keeps just the gradient, scrim, title and marks.
        if (picture.exists()) {
            final ImageView image = new ImageView(c);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Added first so the scrim, title and marks added later draw over the picture.
            this.card.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Including lastModified and facePx means a replaced file or a tile of another size
            // misses the cache and decodes anew instead of reusing a stale or wrongly sized
            // bitmap.
            final String key = picture.getPath() + "|" + picture.lastModified() + "|" + facePx;
            Bitmap cached;
            synchronized (PICTURES) { cached = PICTURES.get(key); }
            if (cached != null) {
                image.setImageBitmap(cached);
            } else {
                final File file = picture;
                Background.read(new Runnable() { public void run() {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    bounds.inSampleSize = 1;
                    while (bounds.outWidth / (bounds.inSampleSize * 2) >= facePx) bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    final Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), bounds);
                    // An unreadable file leaves the image view empty and caches nothing, so the
                    // next build tries again.
                    if (decoded == null) return;
                    synchronized (PICTURES) { PICTURES.put(key, decoded); }
                    // The bitmap is set through Background.ui because the ImageView belongs to the
                    // UI.
                    Background.ui(new Runnable() { public void run() {
                        image.setImageBitmap(decoded);
                    } });
                } });
            }
        }

        // The title sits on a scrim so it stays readable over the picture.
        View scrim = new View(c);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] { 0xE6000000, 0x00000000 }));
        FrameLayout.LayoutParams scrimLp = new FrameLayout.LayoutParams(-1,
            (int) (sizePx * 0.62f));
        scrimLp.gravity = Gravity.BOTTOM;
        this.card.addView(scrim, scrimLp);

        TextView title = new TextView(c);
        // With no fetched title, the short link to the video is shown, and "YouTube" only when the
        // card has no video id (a list-only card).
        title.setText(card.title.isEmpty()
            ? (card.video.isEmpty() ? "YouTube" : "youtu.be/" + card.video) : card.title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(13);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        int cardsPadX = Ui.dp(c, 12), cardsPadBottom = Ui.dp(c, 9);
        title.setPadding(cardsPadX, 0, cardsPadX, cardsPadBottom);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-1, -2);
        titleLp.gravity = Gravity.BOTTOM;
        this.card.addView(title, titleLp);

        View mark = new Mark(c);
        FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(
            Ui.dp(c, 34), Ui.dp(c, 24));
        markLp.gravity = Gravity.TOP | Gravity.START;
        markLp.topMargin = Ui.dp(c, 10);
        markLp.setMarginStart(Ui.dp(c, 10));
        this.card.addView(mark, markLp);

        // A card with a list gets the icon in the opposite top corner from the mark.
        if (!card.list.isEmpty()) {
            IconView lines = new IconView(c, 37, 0xFFFFFFFF);
            FrameLayout.LayoutParams linesLp = new FrameLayout.LayoutParams(
                Ui.dp(c, 22), Ui.dp(c, 22));
            linesLp.gravity = Gravity.TOP | Gravity.END;
            linesLp.topMargin = Ui.dp(c, 10);
            linesLp.setMarginEnd(Ui.dp(c, 10));
            this.card.addView(lines, linesLp);
        }
    }

    /**
     * Empties the shared cache, so the next tiles built decode their pictures again.
     */
    public static void forgetPictures() { synchronized (PICTURES) { PICTURES.clear(); } }

    /** YouTube's mark, drawn: a red rounded box with a white play triangle. */
    private static final class Mark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path tri = new Path();
        Mark(Context c) { super(c); }
        /**
         * Paint, rect and path are fields reset on each draw rather than made anew; the box corner
         * radius is 30% of the height and the triangle runs from 40% to 68% of the width, centred
         * on half the height.
         */
        @Override protected void onDraw(Canvas g) {
            float w = getWidth(), h = getHeight();
            paint.setColor(0xFFFF0033);
            r.set(0, 0, w, h);
            g.drawRoundRect(r, h * 0.3f, h * 0.3f, paint);
            paint.setColor(0xFFFFFFFF);
            tri.rewind();
            tri.moveTo(w * 0.4f, h * 0.27f);
            tri.lineTo(w * 0.68f, h * 0.5f);
            tri.lineTo(w * 0.4f, h * 0.73f);
            tri.close();
            g.drawPath(tri, paint);
        }
    }
}
