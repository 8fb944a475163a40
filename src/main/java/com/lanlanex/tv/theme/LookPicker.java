package com.lanlanex.tv.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.family.Photos;
import com.lanlanex.tv.theme.scenes.Scene;
import com.lanlanex.tv.ui.Background;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The "change the look" picker. Every look is shown as a picture: the look drawn
 * as one frame of its own screen, so a card shows what is on screen once it is
 * chosen.
 */
public final class LookPicker extends Overlay {

    public interface OnPick { void picked(Theme look); }

    /** A look drawn as one frame of its screen, delivered on the UI thread. */
    public interface OnPicture { void drawn(Bitmap image); }

    /** How many previews are kept. */
    private static final int PICTURES_KEPT = 16;

    /**
     * The previews of the looks, oldest first, bounded to {@link #PICTURES_KEPT}.
     *
     * <p>A preview is keyed by everything it is drawn from (see {@link #key}), so a
     * look whose picture or photos changed is drawn again.</p>
     */
    private static final LinkedHashMap<String, Bitmap> PICTURES = new LinkedHashMap<>();

    /** The widest a card may be, in dp. */
    private static final int CARD_MAX_DP = 184;

    private final List<Theme> looks;
    private final List<ImageView> shots = new ArrayList<>();
    private final int COLUMNS;
    private final boolean arabic;
    private int shotW, shotH;

    private LookPicker(Context ctx, final Theme current, boolean arabic, String chosenId,
                       final OnPick pick) {
        super(ctx);
        this.arabic = arabic;
        // The stock looks, plus the look the family built, if there is one.
        looks = new ArrayList<>(Themes.all());
        Theme built = CustomLookStore.theme(ctx);
        if (built != null) looks.add(built);
        // How many to a row, by how many there are.
        COLUMNS = looks.size() <= 6 ? 3 : looks.size() <= 8 ? 4 : 5;

        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        int deep = Ui.mix(current.bg, current.surface, 0.35f);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{deep, current.bg2}));
        setClipChildren(false);

        // The card is sized to the room it gets across and down the screen, held
        // between 150 dp and CARD_MAX_DP.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Long and short sides are taken apart from width and height, so the cards come out the
        // same whichever way the display reports its orientation.
        int wide = Math.max(dm.widthPixels, dm.heightPixels);
        int tall = Math.min(dm.widthPixels, dm.heightPixels);
        int margin = Ui.dp(ctx, 44);
        int gap = Ui.dp(ctx, 16);
        // Rows round up. For example, 7 looks in 4 columns make (7 + 3) / 4 = 2 rows.
        int rows = (looks.size() + COLUMNS - 1) / COLUMNS;
        // This is the width each card could take across a full row, after the side margins and the
        // gaps between cards.
        int roomW = (wide - margin * 2 - gap * (COLUMNS - 1)) / COLUMNS;
        // Each row's height, less 78 dp for the name and about lines, is turned into a 16:9 width.
        // At 1920x1080 with 1 dp = 2 px and 6 looks in 2 rows: ((1080 - 240 - 32) / 2 - 156) * 16
        // / 9 = 440.
        int roomH = ((tall - Ui.dp(ctx, 120) - gap * (rows - 1)) / rows
                        - Ui.dp(ctx, 78 /* name + about + padding */)) * 16 / 9;
        // The 150 dp floor is applied last, so it wins when the room is smaller than that. In the
        // example above, min(560, 440) = 440 is capped at 368, giving shotW 368 and shotH 207.
        shotW = Math.max(Ui.dp(ctx, 150), Math.min(Ui.dp(ctx, CARD_MAX_DP), Math.min(roomW, roomH)));
        shotH = shotW * 9 / 16;

        LinearLayout book = new LinearLayout(ctx);
        book.setOrientation(LinearLayout.VERTICAL);
        book.setPadding(0, Ui.dp(ctx, 26), 0, Ui.dp(ctx, 20));
        book.setClipChildren(false);
        book.setClipToPadding(false);

        TextView title = new TextView(ctx);
        title.setText(arabic ? "اختر المظهر" : "Choose a look");
        title.setTextColor(current.text);
        title.setTextSize(26);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        book.addView(title);

        TextView sub = new TextView(ctx);
        sub.setText(arabic
                ? "اضغط على مظهر لتختاره، أو لتعدّل إعداداته: صوره، أسماءه، صلاته"
                : "Press a look to choose it, or to change its settings: its photos, its names, its prayer times");
        sub.setTextColor(current.textDim);
        sub.setTextSize(14);
        sub.setSingleLine(true);
        sub.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        sub.setPadding(0, Ui.dp(ctx, 2), 0, Ui.dp(ctx, 14));
        book.addView(sub);

        // The cards go in rows of COLUMNS.
        LinearLayout rowBox = null;
        for (int i = 0; i < looks.size(); i++) {
            if (i % COLUMNS == 0) {
                rowBox = new LinearLayout(ctx);
                rowBox.setOrientation(LinearLayout.HORIZONTAL);
                rowBox.setClipChildren(false);
                rowBox.setClipToPadding(false);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top margin, so the gap sits between rows and not
                // above the grid.
                if (i > 0) rowLp.topMargin = gap;
                book.addView(rowBox, rowLp);
            }
            final Theme look = looks.get(i);
            // A null chosenId marks no card as chosen. look.id must not be null.
            boolean chosen = look.id.equals(chosenId);
            final View card = card(ctx, current, look, chosen);
            card.setOnClickListener(new View.OnClickListener() {
                // Picking hands the look to the caller and leaves the picker open. Closing it is
                // up to the caller.
                @Override public void onClick(View v) { pick.picked(look); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(shotW,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap is a start margin, so in RTL it falls on the right. The first card of each
            // row has none.
            if (i % COLUMNS > 0) lp.setMarginStart(gap);
            // rowBox is never null here, because i = 0 always opens a row.
            rowBox.addView(card, lp);
            // Focus is posted because the picker is not yet in a window while it is being built.
            if (chosen) {
                // Focus starts on the look in use.
                card.post(new Runnable() { @Override public void run() { card.requestFocus(); } });
            }
        }
        // The grid is as wide as a full row.
        addView(book, new FrameLayout.LayoutParams(COLUMNS * shotW + (COLUMNS - 1) * gap,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private View card(Context ctx, Theme current, final Theme look, boolean chosen) {
        // The card is an image with a name and a line about the look under it.
        final FrameLayout card = new FrameLayout(ctx);
        card.setFocusable(true);
        card.setContentDescription(arabic ? look.nameAr : look.nameEn);
        float r = Ui.dp(ctx, 16);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Ui.roundRect(Ui.mix(current.surface, current.text, 0.05f), r));
        // This clips the picture to the rounded corners of the card's background.
        col.setClipToOutline(true);

        // The look, drawn as one frame of its own screen.
        FrameLayout art = new FrameLayout(ctx);
        art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{look.bg, look.bg2}));
        ImageView shot = new ImageView(ctx);
        shot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.addView(shot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Painted once the picker is in the window ({@link #onAttachedToWindow}).
        shots.add(shot);

        // The look's symbol, small, over the picture.
        FrameLayout glyph = new FrameLayout(ctx);
        glyph.setBackground(Ui.circle(look.accent));
        glyph.setElevation(Ui.dp(ctx, 3));
        int gp = Ui.dp(ctx, 8);
        glyph.setPadding(gp, gp, gp, gp);
        glyph.addView(new IconView(ctx, icon(look.id), look.bg2),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                Ui.dp(ctx, 38), Ui.dp(ctx, 38), Gravity.START | Gravity.BOTTOM);
        glp.setMargins(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10), Ui.dp(ctx, 10));
        art.addView(glyph, glp);

        // The badge of a Pro look.
        if (ProLooks.pro(look.id)) {
            LinearLayout badge = new LinearLayout(ctx);
            badge.setOrientation(LinearLayout.HORIZONTAL);
            badge.setGravity(Gravity.CENTER_VERTICAL);
            badge.setBackground(Ui.roundRect(Ui.withAlpha(0xFF000000, 150), Ui.dp(ctx, 12)));
            int bpd = Ui.dp(ctx, 7);
            badge.setPaddingRelative(bpd, Ui.dp(ctx, 3), Ui.dp(ctx, 10), Ui.dp(ctx, 3));
            LinearLayout.LayoutParams bfp = new LinearLayout.LayoutParams(
                    Ui.dp(ctx, 15), Ui.dp(ctx, 15));
            badge.addView(new IconView(ctx, 27, 0xFFFFD166), bfp);
            TextView btxt = new TextView(ctx);
            btxt.setText(arabic ? "برو TV" : "Pro TV");
            btxt.setTextColor(0xFFFFFFFF);
            btxt.setTextSize(11.5f);
            btxt.setPaddingRelative(Ui.dp(ctx, 4), 0, 0, 0);
            badge.addView(btxt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.TOP);
            blp.setMargins(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0);
            art.addView(badge, blp);
        }

        // The tag of the look in use.
        if (chosen) {
            LinearLayout tag = new LinearLayout(ctx);
            tag.setOrientation(LinearLayout.HORIZONTAL);
            tag.setGravity(Gravity.CENTER_VERTICAL);
            tag.setBackground(Ui.roundRect(current.accent, Ui.dp(ctx, 12)));
            int pd = Ui.dp(ctx, 7);
            tag.setPaddingRelative(pd, Ui.dp(ctx, 3), Ui.dp(ctx, 10), Ui.dp(ctx, 3));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    Ui.dp(ctx, 15), Ui.dp(ctx, 15));
            tag.addView(new IconView(ctx, 28, current.bg), tp);
            TextView t = new TextView(ctx);
            t.setText(arabic ? "المستخدم الآن" : "In use");
            t.setTextColor(current.bg);
            t.setTextSize(11.5f);
            t.setPaddingRelative(Ui.dp(ctx, 4), 0, 0, 0);
            tag.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.TOP);
            lp.setMargins(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0);
            art.addView(tag, lp);
        }
        // The picture area is always shotH tall, so every card's image is the same 16:9 size.
        col.addView(art, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, shotH));

        TextView name = new TextView(ctx);
        name.setText(arabic ? look.nameAr : look.nameEn);
        name.setTextColor(current.text);
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        name.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 9), Ui.dp(ctx, 12), 0);
        col.addView(name);

        // What the background is.
        TextView what = new TextView(ctx);
        what.setText(about(look.id, arabic));
        what.setTextColor(current.textDim);
        what.setTextSize(12);
        // The about text is fixed at two lines, so all cards are the same height. This is part of
        // the 78 dp set aside in the sizing.
        what.setLines(2);
        what.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        what.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 1), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        col.addView(what);
        card.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The focus ring is the card's own foreground, shown only while focused.
        final GradientDrawable ring = Ui.roundStroke(0, current.accent, Ui.dp(ctx, 3), r);
        // The ring starts hidden. The chosen card's posted focus is what first shows a ring.
        ring.setAlpha(0);
        card.setForeground(ring);
        PathInterpolator easeOut = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean focused) {
                // Zoom and lift the focused card.
                card.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f)
                        .translationZ(focused ? Ui.dp(v.getContext(), 10) : 0f)
                        .setDuration(180).setInterpolator(easeOut).start();
                ring.setAlpha(focused ? 0xFF : 0);
                name.setTextColor(focused ? current.accent : current.text);
            }
        });
        return card;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pictures are requested on every attach. Repeat attaches are served from PICTURES while
        // their keys still match.
        redraw();
    }

    /** Paints every card's picture. */
    public void redraw() {
        for (int i = 0; i < shots.size(); i++) {
            final ImageView shot = shots.get(i);
            // The callback runs straight away on a cache hit, or later on the UI thread once the
            // picture is drawn.
            picture(getContext(), looks.get(i), shotW, shotH, arabic, new OnPicture() {
                @Override public void drawn(Bitmap image) { shot.setImageBitmap(image); }
            });
        }
    }

    /**
     * The look in its own frame, delivered on the UI thread.
     *
     * <p>Served from {@link #PICTURES} when it is there; otherwise drawn through
     * {@link Background}, kept, and then delivered.</p>
     */
    public static void picture(final Context context, final Theme look,
                               final int wide, final int tall, final boolean arabic,
                               final OnPicture then) {
        // The queued work holds the application context, not the Activity.
        final Context ctx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // The key is built on the caller's thread, file timestamps and the photo list included.
        final String key = key(ctx, look, wide, tall, arabic);
        Bitmap ready;
        synchronized (PICTURES) { ready = PICTURES.get(key); }
        // A kept picture is handed over at once, on the calling thread. Call this from the UI
        // thread to keep the delivery promise.
        if (ready != null) { then.drawn(ready); return; }
        Background.draw(new Runnable() {
            @Override public void run() {
                Bitmap made;
                // Another request for the same key may have drawn it while this one waited in the
                // queue.
                synchronized (PICTURES) { made = PICTURES.get(key); }
                if (made == null) {
                    // Drawing happens outside the lock, so UI-thread lookups do not wait on it.
                    made = preview(ctx, look, wide, tall, arabic);
                    synchronized (PICTURES) {
                        PICTURES.put(key, made);
                        // Insertion order: the oldest pictures go first.
                        Iterator<String> old = PICTURES.keySet().iterator();
                        // At most PICTURES_KEPT entries stay. Evicted bitmaps are only dropped
                        // from the map, not recycled, since a card may still show one.
                        while (PICTURES.size() > PICTURES_KEPT && old.hasNext()) {
                            old.next();
                            old.remove();
                        }
                    }
                }
                final Bitmap drawn = made;
                Background.ui(new Runnable() { @Override public void run() { then.drawn(drawn); } });
            }
        });
    }

    /**
     * What {@link #PICTURES} keys a look by: everything it is drawn from, including
     * when its picture, or the newest photo of a Photos look, was last changed.
     */
    private static String key(Context ctx, Theme look, int wide, int tall, boolean arabic) {
        // Colours, face, size and direction are all in the key, so changing any of them draws the
        // look again.
        StringBuilder key = new StringBuilder(look.id).append('/')
                .append(look.face).append('/').append(wide).append('x').append(tall)
                .append(arabic ? "/rtl/" : "/ltr/")
                .append(look.bg).append(',').append(look.bg2).append(',')
                .append(look.surface).append(',').append(look.text).append(',')
                .append(look.accent);
        if (look.picture != null) {
            // A missing file reads as a timestamp of 0, which still makes a stable key.
            key.append('/').append(new File(look.picture).lastModified());
        } else if (look.scene == Theme.Scene.PHOTOS) {
            List<File> photos = Photos.list(ctx);
            if (!photos.isEmpty()) {
                // Only the newest photo's name and time are keyed, so adding a newer photo changes
                // the key.
                key.append('/').append(photos.get(0).getName())
                   .append(photos.get(0).lastModified());
            }
        }
        return key.toString();
    }

    /** Drops every picture drawn so far. */
    public static void forgetPictures() {
        // Cards keep showing their current bitmaps. Only later requests draw again.
        synchronized (PICTURES) { PICTURES.clear(); }
    }

    /**
     * Draws a look's preview: its own picture if it has one, the newest photo for a
     * Photos look, or else its scene drawn on a screen-sized canvas scaled to fill.
     */
    static Bitmap preview(Context ctx, Theme look, int wide, int tall, boolean arabic) {
        // A look with a picture in it: that is its preview.
        if (look.picture != null) {
            // If the picture cannot be read, this falls through to photos or the scene.
            Bitmap upright = small(look.picture, wide, tall);
            if (upright != null) return upright;
        }
        // A look with the family's photos in it shows the newest of them.
        if (look.scene == Theme.Scene.PHOTOS) {
            Bitmap photo = latestPhoto(ctx, wide, tall);
            if (photo != null) return photo;
        }
        // The scene is drawn at the screen's size, then scaled to fill the card.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int wide0 = Math.max(dm.widthPixels, dm.heightPixels);
        int tall0 = Math.min(dm.widthPixels, dm.heightPixels);
        Bitmap bmp = Bitmap.createBitmap(wide, tall, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The larger scale lets the screen cover the card, and the overflow is cropped evenly. For
        // a 2400x1080 screen on a 368x207 card, s = max(0.153, 0.192) = 0.192, the width drawn is
        // 460, and x shifts by -46.
        float s = Math.max((float) wide / wide0, (float) tall / tall0);
        c.translate((wide - wide0 * s) / 2f, (tall - tall0 * s) / 2f);
        c.scale(s, s);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient is in screen coordinates because the canvas is already scaled.
        fill.setShader(new LinearGradient(0, 0, 0, tall0, look.bg, look.bg2, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, wide0, tall0, fill);
        Scene scene = SceneView.sceneFor(ctx, look.scene);
        // With no scene, the gradient alone is the preview.
        if (scene != null) scene.draw(c, wide0, tall0, 0f, false, arabic, look);
        return bmp;
    }

    /** The newest photo, scaled down, or null when there is none. */
    private static Bitmap latestPhoto(Context ctx, int wide, int tall) {
        List<File> photos = Photos.list(ctx);
        return photos.isEmpty() ? null : small(photos.get(0).getPath(), wide, tall);
    }

    private static Bitmap small(String path, int wide, int tall) {
        // Decoded at the largest power-of-two sample that still covers the card;
        // null when the file cannot be read.
        BitmapFactory.Options peek = new BitmapFactory.Options();
        peek.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, peek);
        if (peek.outWidth <= 0 || peek.outHeight <= 0) return null;
        int sample = 1;
        // The sample keeps doubling while half of it still covers the card. A 4000x3000 photo for
        // 368x207 stops at 8, decoding to about 500x375.
        while (peek.outWidth / (sample * 2) >= wide && peek.outHeight / (sample * 2) >= tall) {
            sample *= 2;
        }
        BitmapFactory.Options open = new BitmapFactory.Options();
        open.inSampleSize = sample;
        // This can still return null if the full decode fails.
        return BitmapFactory.decodeFile(path, open);
    }

    public static int icon(String id) {
        switch (id) {
            case "kids": return 31;
            case "gaming": return 34;
            case "family": return 32;
            case "guests": return 33;
            case "custom": return 25;
            // Any other id gets the default symbol.
            default: return 1;
        }
    }

    /** The background in a phrase — the card names the look, this names the picture. */
    public static String about(String id, boolean arabic) {
        switch (id) {
            case "kids": return arabic ? "فضاء ملوّن بصاروخ وكوكب، وأسماء أطفالك"
                    : "A colourful space with a rocket, and your children's names";
            case "gaming": return arabic ? "غروب نيون، والألعاب أولاً"
                    : "A neon dusk, with games first";
            case "family": return arabic ? "صورك من هاتفك تملأ الشاشة"
                    : "Your own photos from your phone fill the screen";
            case "guests": return arabic ? "ترحيب بضيفك باسمه، مع القهوة العربية"
                    : "Your guest welcomed by name, with Arabic coffee";
            case "custom": return arabic ? "مظهرك الخاص: خلفيتك وألوانك واسمك"
                    : "Your own look: your picture, your colours, your name";
            // Every id not listed above gets this phrase.
            default: return arabic ? "الصلاة والأذان وآية اليوم، بخمس خلفيات تتبدّل"
                    : "Prayer times, the adhan and the day's verse, on five backgrounds that change";
        }
    }

    /** Opens the picker over an activity. Returns it so it can be closed. */
    public static LookPicker show(Activity a, Theme current, boolean arabic,
                                  String chosenId, OnPick pick) {
        // Returns null without an content view, so callers must check.
        FrameLayout content = a.findViewById(android.R.id.content);
        if (content == null) return null;
        LookPicker book = new LookPicker(a, current, arabic, chosenId, pick);
        book.attachTo(content);
        return book;
    }
}
