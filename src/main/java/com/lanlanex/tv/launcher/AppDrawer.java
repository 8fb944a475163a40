/*
 * Builds a full-screen drawer that shows the apps as a grid of tiles and sends launches and
 * long-press actions back to a Host. The constructor lays out a header with two chips, a scroll
 * area and a bottom hint, then calls fill. Each time fill runs, it builds a new grid from
 * Apps.ordered: when the hidden filter flips, and when an app is hidden or shown. A long press
 * opens an action bar whose picks either call the Host, start a Mover session on the current grid,
 * or change hidden state and refill. Both fill and arrange use the grid and columns fields, so
 * arrange always works on the grid from the latest fill.
 */
package com.lanlanex.tv.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.ActionBar;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Full-screen overlay listing every app, with actions to send an app to the Home
 *  screen, arrange, hide or uninstall it. */
final class AppDrawer extends Overlay {

    /** Callbacks to the screen that opened the drawer. */
    interface Host {
        void addCard();
        void changed();
        void closed();
        void launch(AppEntry app);
        void toHome(AppEntry app);
    }

    private final Theme theme;
    private final boolean arabic;
    private final List<AppEntry> all;
    private final Host host;
    private final FrameLayout root;
    /**
     * A single Mover is reused for every arrange session, and both dismiss and handleBack end it.
     */
    private final Mover mover = new Mover();
    private ScrollView scroll;
    private GridLayout grid;
    private LinearLayout hiddenChip;
    private TextView hint;
    /**
     * Toggled by the hidden chip and passed to Apps.ordered, so hidden apps join the grid as
     * dimmed tiles only while this is set.
     */
    private boolean showHidden;
    /** Tiles per row, recomputed on every fill. */
    private int columns;

    /**
     * The drawer keeps a reference to the list all rather than a copy, and reads it in fill,
     * actions and arrange. It then fades in while rising 46dp over 210ms.
     */
    AppDrawer(FrameLayout root, Theme theme, boolean arabic, List<AppEntry> all, Host host) {
        super(root.getContext());
        this.root = root;
        this.theme = theme;
        this.arabic = arabic;
        this.all = all;
        this.host = host;
        Context cx = getContext();
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Ui.mix(theme.bg, theme.surface, 0.35f), theme.bg2}));

        LinearLayout col = new LinearLayout(cx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(cx, 44), Ui.dp(cx, 30), Ui.dp(cx, 44), 0);
        col.setClipChildren(false);
        col.setClipToPadding(false);

        LinearLayout head = new LinearLayout(cx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setClipChildren(false);
        TextView title = new TextView(cx);
        title.setText(arabic ? "كل التطبيقات" : "All apps");
        title.setTextColor(theme.text);
        title.setTextSize(26);
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(chip(24, arabic ? "بطاقة يوتيوب" : "YouTube card",
                new Runnable() {
                    public void run() { host.addCard(); }
                }));
        // The label starts empty because fill sets it. fill reaches the label as child 1, after
        // the icon, so this relies on the child order chip builds.
        hiddenChip = chip(21, "", new Runnable() {
            public void run() {
                showHidden = !showHidden;
                fill(null);
            }
        });
        head.addView(hiddenChip);
        col.addView(head);

        scroll = new ScrollView(cx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, Ui.dp(cx, 18), 0, Ui.dp(cx, 60));
        col.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        hint = new TextView(cx);
        hint.setTextColor(theme.text);
        hint.setTextSize(13);
        hint.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        int h = Ui.dp(cx, 18), v = Ui.dp(cx, 8);
        hint.setPadding(h, v, h, v);
        hint.setBackground(Ui.roundRect(Ui.withAlpha(theme.surface, 235), Ui.dp(cx, 18)));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = Ui.dp(cx, 16);
        addView(hint, hp);

        // Both calls must follow the creation of hint, hiddenChip and scroll, since restHint
        // writes to the hint and fill writes to the chip and the scroll view.
        restHint();
        fill(null);

        setAlpha(0f);
        setTranslationY(Ui.dp(cx, 46));
        animate().alpha(1f).translationY(0f).setDuration(210).start();
    }

    private void restHint() {
        hint.setText(arabic
                ? "اضغط مطوّلاً على تطبيق: نقله للشاشة الرئيسية، ترتيبه، إخفاؤه، أو حذفه"
                : "Hold OK on an app: send it to the Home screen, arrange it, hide it, "
                        + "or uninstall it");
    }

    /**
     * Each call builds a fresh GridLayout and swaps it into the scroll view, so tiles and
     * listeners are recreated every time. focusPkg picks the tile to focus; null means the first
     * tile.
     */
    private void fill(String focusPkg) {
        Context cx = getContext();
        Set<String> hidden = Apps.hidden(cx);
        int hiddenCount = 0;
        for (AppEntry a : all) {
            if (hidden.contains(a.pkg)) hiddenCount++;
        }
        // Index 1 is the label that chip adds after its icon.
        TextView label = (TextView) hiddenChip.getChildAt(1);
        label.setText(showHidden
                ? (arabic ? "إخفاء المخفي" : "Hide hidden")
                : (arabic ? "إظهار المخفي (" + hiddenCount + ")"
                          : "Show hidden (" + hiddenCount + ")"));
        // The chip stays visible while showHidden is on, even with zero hidden apps, so the filter
        // can always be turned back off.
        hiddenChip.setVisibility(hiddenCount > 0 || showHidden ? VISIBLE : GONE);

        int tileW = Ui.dp(cx, 154);
        int tileH = Ui.dp(cx, 86);
        int gap = Ui.dp(cx, 10);
        // Each column takes tileW plus a gap on both sides. Example at one pixel per dp: a 1920px
        // screen leaves 1920-88=1832, and 1832/174 gives 10, which is clamped to 8. A 960px screen
        // gives 872/174 = 5. The result always stays between 2 and 8.
        columns = Math.max(2, Math.min(8,
                (getResources().getDisplayMetrics().widthPixels - 2 * Ui.dp(cx, 44))
                        / (tileW + 2 * gap)));
        grid = new GridLayout(cx);
        grid.setColumnCount(columns);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        AppTile focus = null;
        for (AppEntry a : Apps.ordered(cx, all, showHidden)) {
            AppTile tile = new AppTile(cx, a, theme, tileW, tileH, true);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = tileW;
            p.height = AppTile.cellHeight(cx, tileH);
            p.setMargins(gap, gap, gap, gap);
            tile.setLayoutParams(p);
            // Hidden tiles only appear while showHidden is set, and they are marked dim so they
            // stand apart.
            tile.setDim(hidden.contains(a.pkg));
            final AppEntry app = a;
            tile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.launch(app); }
            });
            // The long-press handler needs a final copy of this iteration's tile to pass to
            // actions.
            final AppTile started = tile;
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    actions(started);
                    return true;
                }
            });
            grid.addView(tile);
            // Focus the requested app when the rebuilt grid has it, the first tile otherwise.
            if (focus == null || app.pkg.equals(focusPkg)) focus = tile;
        }
        scroll.removeAllViews();
        scroll.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (focus != null) {
            final AppTile sel = focus;
            // Posting queues the focus request to run after the current work, once the new grid
            // has been added to the scroll view.
            focus.post(new Runnable() {
                public void run() { sel.requestFocus(); }
            });
        }
    }

    /**
     * Dock and hidden state are read at the moment of the long press. The item positions are
     * fixed: 0 is Home, 1 is Arrange, 2 is Hide or Show, 3 is Uninstall. picked relies on these
     * indexes.
     */
    private void actions(final AppTile tile) {
        final Context cx = getContext();
        final AppEntry app = tile.entry;
        final boolean onHome = Apps.isInDock(cx, app.pkg);
        final boolean hidden = Apps.hidden(cx).contains(app.pkg);
        ActionBar.Item[] items = {
                onHome
                        ? new ActionBar.Item(19, arabic
                                ? "إزالة من الشاشة الرئيسية" : "Remove from Home")
                        : new ActionBar.Item(22, arabic
                                ? "نقل للشاشة الرئيسية" : "Move to the Home screen"),
                new ActionBar.Item(17, arabic ? "ترتيب" : "Arrange"),
                hidden
                        ? new ActionBar.Item(21, arabic ? "إظهار" : "Show")
                        : new ActionBar.Item(20, arabic ? "إخفاء" : "Hide"),
                new ActionBar.Item(26, Apps.uninstallWord(arabic))
        };
        ActionBar.show(root, theme, arabic, app.label, items, new ActionBar.OnPick() {
            public void picked(int which) {
                // onHome was captured when the bar opened. A pick of 0 therefore removes the app
                // from Home only if it was on Home then; otherwise the Host handles moving it
                // there.
                if (which == 0 && onHome) {
                    Apps.toggleMain(cx, all, app.pkg);
                    host.changed();
                    hint.setText(arabic
                            ? "أُزيل «" + app.label + "» من الشاشة الرئيسية"
                            : "\"" + app.label + "\" is off the Home screen");
                } else if (which == 0) {
                    host.toHome(app);
                } else if (which == 1) {
                    arrange(tile);
                } else if (which == 3) {
                    // A non-null result is a message explaining why the uninstall did not go
                    // ahead, and it is shown in the hint.
                    String blocked = Apps.uninstall(cx, app, arabic);
                    if (blocked != null) hint.setText(blocked);
                } else {
                    // This branch is reached for index 2. The app's hidden state flips, the Host
                    // is told, and the grid is rebuilt.
                    Apps.toggleHidden(cx, app.pkg);
                    host.changed();
                    // If the app was hidden and is now shown, focus follows it. If it was just
                    // hidden, its tile may be gone when showHidden is off, so focus falls to the
                    // first tile.
                    fill(hidden ? app.pkg : null);
                }
            }
        });
    }

    /**
     * Swaps the hint for arrow instructions and hands the Mover the chosen tile, the grid, its
     * child count and the column count from the latest fill. The first runnable saves the order of
     * the grid's children at the moment it runs, and the second restores the resting hint.
     */
    private void arrange(final AppTile tile) {
        hint.setText(arabic
                ? "حرّكه بالأسهم إلى مكانه، ثم اضغط OK"
                : "Carry it with the arrows to its place, then press OK");
        mover.start(tile, grid, grid.getChildCount(), columns, new Runnable() {
            public void run() {
                // The grid's order is the drawer's order: remember it.
                List<String> order = new ArrayList<>();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    // The cast holds because fill only adds AppTile children to the grid.
                    order.add(((AppTile) grid.getChildAt(i)).entry.pkg);
                }
                Apps.saveOrder(getContext(), all, order);
            }
        }, new Runnable() {
            public void run() { restHint(); }
        });
    }

    /**
     * Builds a focusable pill with the icon as child 0 and the label as child 1. When focused, it
     * swaps to an accent background and draws its icon and text in theme.bg. Both backgrounds are
     * created once per chip and swapped on focus changes.
     */
    private LinearLayout chip(int icon, String text, final Runnable action) {
        Context cx = getContext();
        final LinearLayout chip = new LinearLayout(cx);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setFocusable(true);
        chip.setPaddingRelative(Ui.dp(cx, 14), Ui.dp(cx, 9), Ui.dp(cx, 18), Ui.dp(cx, 9));
        final IconView glyph = new IconView(cx, icon, theme.text);
        chip.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(cx, 20), Ui.dp(cx, 20)));
        final TextView label = new TextView(cx);
        label.setText(text);
        label.setTextColor(theme.text);
        label.setTextSize(14);
        label.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(Ui.dp(cx, 8));
        chip.addView(label, lp);
        final float r = Ui.dp(cx, 22);
        final Drawable normal = Ui.roundStroke(Ui.withAlpha(theme.surface, 200),
                Ui.withAlpha(theme.text, 30), Ui.dp(cx, 1), r);
        final Drawable lit = Ui.roundRect(theme.accent, r);
        chip.setBackground(normal);
        chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                chip.setBackground(focused ? lit : normal);
                int fg = focused ? theme.bg : theme.text;
                glyph.setColor(fg);
                label.setTextColor(fg);
            }
        });
        chip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.setMarginStart(Ui.dp(cx, 10));
        // The layout params are set here, so head.addView(chip) without params picks up this 10dp
        // start margin.
        chip.setLayoutParams(wrap);
        return chip;
    }

    @Override
    public void dismiss() {
        // The Mover is ended before the overlay itself is dismissed, and the Host hears closed
        // last.
        mover.end();
        super.dismiss();
        host.closed();
    }

    @Override
    protected boolean handleBack() {
        // Back first cancels an active move and consumes the key. Returning false leaves Back to
        // Overlay's own handling.
        if (mover.active()) {
            mover.end();
            return true;
        }
        return false;
    }
}
