/*
 * Builds one focusable launcher tile: a rounded card of imageW by imageH with a one-line label 9dp
 * below it. The public constructor hands off to the protected one, then puts the app's pictures on
 * the card, either at once from AppEntry's stored pictures or later from the readPictures
 * callback. Focus changes restyle the tile through look() unless the tile is being moved.
 * setMoving(true) replaces that styling with a wider ring, a badge and an endless rocking
 * animation, and setMoving(false) removes them and restores the style for the current focus.
 */
package com.lanlanex.tv.launcher;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Ui;

/* An app tile: a rounded card that carries the app's banner or icon, with its name under it. */
public class AppTile extends LinearLayout {
    /** The entry this tile stands for. */
    public final AppEntry entry;

    /**
     * Kept so that look() and the move badge can reuse the same colours after construction.
     */
    private final Theme theme;
    /**
     * When true the label is always shown in the dim text colour; when false it shows only while
     * the tile has focus.
     */
    private final boolean labelAlways;
    /**
     * Built once in the constructor and swapped in as the card's foreground; ring marks focus and
     * movingRing marks a tile being moved.
     */
    private final Drawable ring, movingRing;
    protected final FrameLayout card;
    protected final TextView label;
    /**
     * The rocking animator, non-null only while the tile is moving; it is cancelled on put down
     * and on detach.
     */
    private ObjectAnimator stir;

    public AppTile(Context context, final AppEntry entry, final Theme theme, final int imageW, final int imageH, boolean labelAlways) {
        // A null entry gives an empty title and no pictures, so the tile keeps only its plain
        // surface card.
        this(context, entry, entry == null ? "" : entry.label, theme, imageW, imageH, labelAlways);
        if (entry == null) return;
        AppEntry.Pictures shown = entry.pictures();
        // Pictures that are already loaded go on at once; otherwise the callback adds them
        // whenever readPictures delivers, which can be after the tile is laid out.
        if (shown != null) show(context, shown, theme, imageH);
        else entry.readPictures(context, new AppEntry.OnPictures() {
            @Override public void read(AppEntry.Pictures pictures) { AppTile.this.show(context, pictures, theme, imageH); }
        });
    }

    /** Shows the app's own banner when it has one, otherwise its icon on its own color. */
    private void show(Context context, AppEntry.Pictures pictures, Theme theme, int imageH) {
        if (pictures.banner != null) {
            ImageView art = new ImageView(context);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setImageDrawable(pictures.banner);
            // Index 0 puts the picture beneath any child added earlier, such as a move badge added
            // before the pictures arrived.
            card.addView(art, 0, new FrameLayout.LayoutParams(-1, -1));
        } else {
            int tint = pictures.tint;
            // A tint of 0 means the icon brought no colour, so the gradient is taken from the
            // theme; otherwise the tint is mixed with black, 0.42 at the top and 0.68 at the
            // bottom.
            int top = tint == 0 ? Ui.mix(theme.surface, theme.text, 0.10f) : Ui.mix(tint, 0xFF000000, 0.42f);
            int bottom = tint == 0 ? theme.surface : Ui.mix(tint, 0xFF000000, 0.68f);
            GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
            card.setBackground(base);
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(pictures.icon);
            // The icon is capped at 52dp but also leaves 13dp above and below; with a 60dp card it
            // is min(52, 60-26) = 34dp square.
            int size = Math.min(Ui.dp(context, 52), imageH - Ui.dp(context, 26));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size);
            p.gravity = Gravity.CENTER;
            card.addView(icon, 0, p);
        }
    }

    /** Builds the tile around one rounded card; the label sits under it. */
    protected AppTile(Context context, AppEntry entry, String title, final Theme theme, final int imageW, final int imageH, boolean labelAlways) {
        super(context);
        this.entry = entry;
        this.theme = theme;
        this.labelAlways = labelAlways;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The tile takes focus from the remote's D-pad but not from touch.
        setFocusable(true); setFocusableInTouchMode(false);
        // Clipping is off so the card, scaled to 1.10 or 1.16, can draw past the tile's bounds.
        setClipChildren(false); setClipToPadding(false);
        setContentDescription(title);

        final float radius = Ui.dp(context, 16);
        card = new FrameLayout(context);
        card.setClipToOutline(true);
        // This rounded outline, together with setClipToOutline, crops a banner to the card's 16dp
        // corners.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        card.setBackground(Ui.roundRect(theme.surface, radius));
        card.setElevation(Ui.dp(context, 2));
        addView(card, new LinearLayout.LayoutParams(imageW, imageH));

        ring = Ui.roundStroke(Color.TRANSPARENT, theme.accent, Ui.dp(context, 3), radius);
        // The moving ring is 1dp wider than the focus ring and adds a dark fill over the card.
        movingRing = Ui.roundStroke(Ui.withAlpha(0xFF000000, 110), theme.accent, Ui.dp(context, 4), radius);

        label = new TextView(context);
        label.setText(title);
        label.setTextSize(12);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(labelAlways ? theme.textDim : theme.text);
        // With labelAlways off the label starts invisible, and look() fades it in on focus.
        label.setAlpha(labelAlways ? 1f : 0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageW, Ui.dp(context, 20));
        lp.topMargin = Ui.dp(context, 9);
        addView(label, lp);
    }

    /** The tile's full height for a given image height, so rows can size themselves. */
    public static int cellHeight(Context context, int imageH) { return Ui.dp(context, 29) + imageH; }

    @Override protected void onFocusChanged(boolean gained, int dir, Rect prev) {
        super.onFocusChanged(gained, dir, prev);
        // While the tile is moving its moving style stays; setMoving(false) reapplies the focus
        // look itself.
        if (!moving) look(gained);
    }

    private boolean moving;

    /**
     * Grows the focused card by 10% and lifts it 10dp; the label brightens, fades in if hidden and
     * moves down 4dp to clear the larger card. Each animation takes 150ms.
     */
    private void look(boolean focused) {
        if (focused) card.setForeground(ring); else card.setForeground(null);
        card.animate().scaleX(focused ? 1.10f : 1f).scaleY(focused ? 1.10f : 1f)
                .translationZ(focused ? Ui.dp(getContext(), 10) : 0f).setDuration(150).start();
        label.setTextColor(focused ? theme.text : (labelAlways ? theme.textDim : theme.text));
        label.animate().alpha(focused || labelAlways ? 1f : 0f)
                .translationY(focused ? Ui.dp(getContext(), 4) : 0f).setDuration(150).start();
    }

    private View moveMark;

    /** Picks the tile up for moving, or puts it down. A moving tile wears a wide ring, lifts
     *  clear of its neighbours, carries a round move mark and keeps rocking until put down. */
    public void setMoving(boolean move, boolean horizontal) {
        moving = move;
        if (move) {
            card.setForeground(movingRing);
            card.animate().scaleX(1.16f).scaleY(1.16f).translationZ(Ui.dp(getContext(), 16))
                    .setDuration(150).start();
            // A round accent mark whose icon shows the direction the tile moves in.
            if (moveMark == null) {
                FrameLayout badge = new FrameLayout(getContext());
                badge.setBackground(Ui.circle(theme.accent));
                int pad = Ui.dp(getContext(), 7);
                badge.setPadding(pad, pad, pad, pad);
                badge.addView(new IconView(getContext(), horizontal ? 17 : 18, theme.bg),
                        new FrameLayout.LayoutParams(-1, -1));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        Ui.dp(getContext(), 38), Ui.dp(getContext(), 38));
                lp.gravity = Gravity.CENTER;
                card.addView(badge, lp);
                moveMark = badge;
            }
            // Cancelling first keeps two animators from fighting over the card's rotation.
            if (stir != null) stir.cancel();
            // The card swings between -1.6 and +1.6 degrees, each swing 170ms, so a full rock
            // takes 340ms.
            stir = ObjectAnimator.ofFloat(card, "rotation", -1.6f, 1.6f);
            stir.setDuration(170);
            stir.setRepeatMode(ObjectAnimator.REVERSE);
            stir.setRepeatCount(ObjectAnimator.INFINITE);
            stir.start();
        } else {
            if (stir != null) { stir.cancel(); stir = null; }
            // Cancel leaves the rotation wherever the swing stopped, so it is reset to level.
            card.setRotation(0f);
            if (moveMark != null) { card.removeView(moveMark); moveMark = null; }
            // Returns to the focused or unfocused style, whichever now applies.
            look(isFocused());
        }
    }

    public boolean isMoving() { return moving; }

    /** Greys the tile's card out. */
    public void setDim(boolean dim) {
        // Only the card fades; the label keeps its own alpha.
        card.setAlpha(dim ? 0.42f : 1f);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats forever, so it must be stopped once the view leaves the window.
        if (stir != null) { stir.cancel(); stir = null; }
    }
}
