package com.lanlanex.tv.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.cards.Card;
import com.lanlanex.tv.cards.CardFetcher;
import com.lanlanex.tv.cards.CardStore;
import com.lanlanex.tv.cards.CardTile;
import com.lanlanex.tv.cards.CardsActivity;
import com.lanlanex.tv.care.CareStatus;
import com.lanlanex.tv.draw.DrawActivity;
import com.lanlanex.tv.family.PhotoLayer;
import com.lanlanex.tv.family.Photos;
import com.lanlanex.tv.family.PhotosActivity;
import com.lanlanex.tv.games.GamesActivity;
import com.lanlanex.tv.people.HouseholdPrefs;
import com.lanlanex.tv.people.KidsView;
import com.lanlanex.tv.people.WelcomeStrip;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.remote.LinkActivity;
import com.lanlanex.tv.remote.ProSheet;
import com.lanlanex.tv.settings.SettingsActivity;
import com.lanlanex.tv.theme.LookPicker;
import com.lanlanex.tv.theme.LookSettingsActivity;
import com.lanlanex.tv.theme.PictureLayer;
import com.lanlanex.tv.theme.ProLooks;
import com.lanlanex.tv.theme.SceneView;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.theme.islamic.AdhanAlert;
import com.lanlanex.tv.theme.islamic.CannonView;
import com.lanlanex.tv.theme.islamic.IftarCannon;
import com.lanlanex.tv.theme.islamic.PrayerPrefs;
import com.lanlanex.tv.theme.islamic.PrayerStrip;
import com.lanlanex.tv.theme.islamic.Ramadan;
import com.lanlanex.tv.theme.islamic.Verses;
import com.lanlanex.tv.ui.ActionBar;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The home screen: the look's background, the clock and the look's strip, the main row of apps,
 * the YouTube cards, and a row of what the app offers. MainActivity builds a new one on every
 * resume, so every timer stops on detach.
 */
public final class HomeView extends FrameLayout {
    private static final long MINUTE = 60_000L, WELCOME_MS = 8_000L;

    private final Activity act;
    private final Theme theme;
    private final boolean arabic;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AppEntry> all;
    private final LinearLayout rows;
    private final Mover mover = new Mover();
    private final Strip strip;
    private final TextView care;
    private LinearLayout dock;
    private View background;

    private final CareStatus.Listener careListener = (line, running) -> setCare(line);
    private final Runnable shot = this::fireCannon;
    private final Runnable minute = new Runnable() {
        @Override public void run() {
            // A new look or a new face of it (by the hour) builds the home again; each is one instance.
            if (theme != Themes.wearing(getContext())) { MainActivity.refreshHome(); return; }
            strip.tick();
            main.postDelayed(this, MINUTE);
        }
    };
    private final Runnable welcome = new Runnable() {
        @Override public void run() {
            if (strip.welcome != null) strip.welcome.next();
            main.postDelayed(this, WELCOME_MS);
        }
    };

    public HomeView(Activity a) {
        super(a);
        act = a;
        theme = Themes.wearing(a);
        arabic = Themes.isArabic(a);
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setBackgroundColor(theme.bg);
        background = background(a, theme, arabic);
        addView(background, new LayoutParams(-1, -1));

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 40);
        rows.setPadding(pad, Ui.dp(a, 28), pad, Ui.dp(a, 20));
        strip = new Strip(a, theme, arabic, false);
        rows.addView(strip);
        all = Apps.all(a);
        buildRows();
        care = text(a, "", 13, theme.textDim);
        rows.addView(care);
        scroll.addView(rows);
        addView(scroll, new LayoutParams(-1, -1));
    }

    /** The look's background, the clock and the look's strip; nothing focusable. */
    public static View resting(Context c) {
        Theme t = Themes.wearing(c);
        boolean ar = Themes.isArabic(c);
        FrameLayout f = new FrameLayout(c);
        f.setLayoutDirection(ar ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        f.addView(background(c, t, ar), new LayoutParams(-1, -1));
        Strip s = new Strip(c, t, ar, true);
        int pad = Ui.dp(c, 48);
        s.setPadding(pad, pad, pad, pad);
        f.addView(s, new LayoutParams(-1, -2));
        f.setFocusable(false);
        f.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        return f;
    }

    private static boolean reduced(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).getBoolean("reduced_motion", false);
    }

    /** PictureLayer for a look with a picture, PhotoLayer for the album with photos, else the scene. */
    static View background(Context c, Theme t, boolean ar) {
        if (t.picture != null) {
            PictureLayer p = new PictureLayer(c, t, true);
            if (p.ready()) return p;
        }
        if (t.scene == Theme.Scene.PHOTOS && Photos.count(c) > 0) return new PhotoLayer(c);
        SceneView s = new SceneView(c);
        s.setRtl(ar);
        s.setTheme(t, reduced(c));
        s.setRamadan(PrayerPrefs.ramadanNow(c));
        return s;
    }

    /** The clock, and what the look shows under it. */
    static final class Strip extends LinearLayout {
        final Clock clock;
        PrayerStrip prayers;
        TextView verse, countdown;
        WelcomeStrip welcome;
        CannonView cannon;
        private final Theme theme;
        private final boolean arabic;
        private List<Verses.Verse> verses = new ArrayList<>();

        Strip(Context c, Theme t, boolean ar, boolean resting) {
            super(c);
            theme = t;
            arabic = ar;
            setOrientation(VERTICAL);
            Typeface font = null;
            try { if (t.fontAsset != null) font = Typeface.createFromAsset(c.getAssets(), "fonts/" + t.fontAsset); }
            catch (Throwable ignored) { }
            clock = new Clock(c, t, ar, t.islamic, font);
            addView(clock);
            if (t.islamic) {
                boolean ramadan = PrayerPrefs.ramadanNow(c);
                prayers = new PrayerStrip(c, t, ar, ramadan);
                addView(prayers);
                try (java.io.InputStream in = c.getAssets().open("verses.txt")) { verses = Verses.parse(in); }
                catch (Exception ignored) { }
                verse = text(c, "", 18, t.text);
                addView(verse);
                if (ramadan) {
                    countdown = text(c, "", 16, t.accent);
                    addView(countdown);
                    cannon = new CannonView(c, t.accent, !ar);
                    addView(cannon, new LayoutParams(Ui.dp(c, 200), Ui.dp(c, 74)));
                }
            } else if ("guests".equals(t.base)) {
                String guest = HouseholdPrefs.guestName(c);
                welcome = new WelcomeStrip(c, t, !guest.matches(".*(\\sو|\\band\\b|,|&).*"), resting, reduced(c));
                addView(welcome);
            } else if ("kids".equals(t.base)) {
                addView(new KidsView(c, t, ar), new LayoutParams(-1, Ui.dp(c, 170)));
            }
            tick();
        }

        /** The minute: the clock, the prayers, the verse of the turn, the countdown and the cannon. */
        void tick() {
            clock.tick();
            if (prayers != null) prayers.refresh();
            if (verse != null) {
                long now = System.currentTimeMillis();
                int[] h = PrayerPrefs.hijriToday(getContext());
                int month = h == null ? 0 : h[0], day = h == null ? 0 : h[1];
                Verses.Verse v = Verses.ofTurn(verses, Math.floorDiv(now, Verses.TURN_MS),
                        Verses.season(month, day, PrayerPrefs.ramadanNow(getContext())), month, day);
                verse.setText(v == null ? "" : v.text + "  (" + Verses.reference(v, arabic) + ")");
            }
            if (countdown != null) {
                countdown.setText(Ramadan.greeting(arabic) + " · "
                        + Ramadan.text(PrayerPrefs.countdown(getContext()), arabic));
                long now = System.currentTimeMillis();
                IftarCannon.State s = IftarCannon.at(now, PrayerPrefs.iftarAt(getContext(), now));
                cannon.setVisibility(s == IftarCannon.State.AWAY ? GONE : VISIBLE);
                if (s == IftarCannon.State.FIRED && !cannon.fired()) cannon.rest();
            }
        }
    }

    private void fireCannon() {
        if (strip.cannon != null) main.post(() -> strip.cannon.fire(true));
    }

    private void buildRows() {
        Context c = getContext();
        if (dock != null) {
            // Rebuilds after a change: the rows after the strip go, the care line stays last.
            while (rows.getChildCount() > 1 && rows.getChildAt(1) != care) rows.removeViewAt(1);
        }
        int at = 1;
        List<AppEntry> first = "gaming".equals(theme.base) ? Apps.games(all) : null;
        if (first != null && !first.isEmpty()) rows.addView(row(appTiles(first), null), at++);
        dock = appTiles(Apps.dock(c, all));
        dock.addView(tile(IconView.GRID, arabic ? "كل التطبيقات" : "All apps", this::openDrawer));
        dock.addView(tile(IconView.INPUTS, arabic ? "المصادر" : "Inputs", () -> InputsPopup.show(this, theme, arabic)));
        rows.addView(row(dock, theme.dockBg), at++);
        LinearLayout cards = cardTiles();
        if (cards.getChildCount() > 0) rows.addView(row(cards, null), at++);
        LinearLayout offers = new LinearLayout(c);
        offers.addView(tile(LookPicker.icon(theme.id), arabic ? "المظهر" : "Look", this::pickLook));
        offers.addView(tile(IconView.GAMEPAD, arabic ? "ألعاب" : "Games", () -> open(GamesActivity.class)));
        offers.addView(tile(IconView.BOARD, arabic ? "الرسم" : "Drawing", () -> {
            if (Account.open(act)) open(DrawActivity.class); else proSheet();
        }));
        offers.addView(tile(IconView.PLAY, arabic ? "بطاقات يوتيوب" : "YouTube cards", () -> open(CardsActivity.class)));
        offers.addView(tile(IconView.ALBUM, arabic ? "ألبوم الصور" : "Photo album", () -> open(PhotosActivity.class)));
        offers.addView(tile(IconView.GEAR, arabic ? "الإعدادات" : "Settings", () -> open(SettingsActivity.class)));
        rows.addView(row(offers, null), at);
        // The first app takes focus, unless a layer (the drawer) is on top and keeps it.
        View firstApp = dock.getChildAt(0);
        if (firstApp != null && !(getChildAt(getChildCount() - 1) instanceof Overlay)) firstApp.post(firstApp::requestFocus);
    }

    private View row(LinearLayout items, Integer bg) {
        HorizontalScrollView h = new HorizontalScrollView(getContext());
        h.setHorizontalScrollBarEnabled(false);
        h.setClipChildren(false);
        items.setPadding(Ui.dp(getContext(), 8), Ui.dp(getContext(), 8), Ui.dp(getContext(), 8), Ui.dp(getContext(), 8));
        if (bg != null) items.setBackground(Ui.roundRect(bg, Ui.dp(getContext(), 18)));
        h.addView(items);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(getContext(), 16);
        h.setLayoutParams(lp);
        return h;
    }

    private LinearLayout appTiles(List<AppEntry> apps) {
        Context c = getContext();
        final LinearLayout line = new LinearLayout(c);
        int w = Ui.dp(c, 160), h = Ui.dp(c, 90);
        for (final AppEntry app : apps) {
            final AppTile t = new AppTile(c, app, theme, w, h, false);
            t.setOnClickListener(v -> launch(app));
            t.setOnLongClickListener(v -> { appActions(line, t); return true; });
            line.addView(t);
        }
        return line;
    }

    /** Holding OK on an app of the main row: remove from the home, arrange, hide, uninstall. */
    private void appActions(final LinearLayout line, final AppTile tile) {
        final AppEntry app = tile.entry;
        final Context c = getContext();
        ActionBar.Item[] items = {
                new ActionBar.Item(IconView.REMOVE, arabic ? "إزالة من الشاشة الرئيسية" : "Remove from Home"),
                new ActionBar.Item(IconView.MOVE, arabic ? "ترتيب" : "Arrange"),
                new ActionBar.Item(IconView.HIDE, arabic ? "إخفاء" : "Hide"),
                new ActionBar.Item(IconView.TRASH, Apps.uninstallWord(arabic))};
        ActionBar.show(this, theme, arabic, app.label, items, which -> {
            if (which == 0) { Apps.toggleMain(c, all, app.pkg); changed(); }
            else if (which == 1) {
                final boolean inDock = line == dock;
                int movable = inDock ? Apps.dock(c, all).size() : line.getChildCount();
                mover.start(tile, line, movable, 0, () -> {
                    if (!inDock) return;
                    List<String> order = new ArrayList<>();
                    for (int i = 0; i < movable; i++) order.add(((AppTile) line.getChildAt(i)).entry.pkg);
                    Apps.saveDockOrder(c, order);
                }, tile::requestFocus);
            } else if (which == 2) { Apps.toggleHidden(c, app.pkg); changed(); }
            else {
                String why = Apps.uninstall(c, app, arabic);
                if (why != null) android.widget.Toast.makeText(c, why, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    private LinearLayout cardTiles() {
        final Context c = getContext();
        final LinearLayout line = new LinearLayout(c);
        for (final Card card : CardStore.list(c)) {
            final CardTile t = new CardTile(c, card, theme, Ui.dp(c, 160), Ui.dp(c, 90));
            t.setOnClickListener(v -> CardStore.open(c, card));
            t.setOnLongClickListener(v -> {
                ActionBar.show(this, theme, arabic, card.title.isEmpty() ? card.watchUrl() : card.title,
                        new ActionBar.Item[]{new ActionBar.Item(IconView.MOVE, arabic ? "ترتيب" : "Arrange"),
                                new ActionBar.Item(IconView.TRASH, arabic ? "إزالة" : "Remove")}, which -> {
                            if (which == 1) { CardStore.remove(c, card.id); changed(); return; }
                            mover.start(t, line, line.getChildCount(), 0, () -> {
                                List<String> ids = new ArrayList<>();
                                for (int i = 0; i < line.getChildCount(); i++) ids.add(((CardTile) line.getChildAt(i)).video.id);
                                CardStore.reorder(c, ids);
                            }, t::requestFocus);
                        });
                return true;
            });
            line.addView(t);
            if (CardFetcher.incomplete(c, card)) CardFetcher.fetch(c, card, () -> main.post(this::changed));
        }
        return line;
    }

    /** A tile of what the app offers: an icon and a word. */
    private View tile(int icon, String label, final Runnable onClick) {
        Context c = getContext();
        final LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        int p = Ui.dp(c, 10);
        t.setPadding(p, p, p, p);
        t.addView(new IconView(c, icon, theme.text), new LinearLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44)));
        t.addView(text(c, label, 14, theme.text));
        float r = Ui.dp(c, 14);
        final Drawable normal = Ui.roundRect(Ui.withAlpha(theme.surface, 200), r);
        final Drawable focused = Ui.roundStroke(theme.surface, theme.accent, Ui.dp(c, 3), r);
        t.setBackground(normal);
        t.setOnFocusChangeListener((v, has) -> t.setBackground(has ? focused : normal));
        t.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 130), Ui.dp(c, 100));
        lp.setMarginEnd(Ui.dp(c, 12));
        t.setLayoutParams(lp);
        return t;
    }

    private static TextView text(Context c, String s, float sp, int colour) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    private void openDrawer() {
        new AppDrawer(this, theme, arabic, all, new AppDrawer.Host() {
            @Override public void addCard() { open(CardsActivity.class); }
            @Override public void changed() { HomeView.this.changed(); }
            @Override public void closed() { if (dock.getChildAt(0) != null) dock.getChildAt(0).requestFocus(); }
            @Override public void launch(AppEntry app) { HomeView.this.launch(app); }
            @Override public void toHome(AppEntry app) {
                // An app the row already shows (the first apps, while none are saved) stays, and so does the row.
                List<AppEntry> row = Apps.dock(getContext(), all);
                if (row.contains(app)) Apps.saveDock(getContext(), row); else Apps.toggleMain(getContext(), all, app.pkg);
                HomeView.this.changed();
            }
        }).attachTo(this);
    }

    private void pickLook() {
        LookPicker.show(act, theme, arabic, Themes.chosen(act), look -> {
            if (ProLooks.pro(look.id) && !Account.open(act)) {
                // A look with a page of its own opens it: its names are written before the pass opens.
                if (LookSettingsActivity.has(look.id)) {
                    act.startActivity(new Intent(act, LookSettingsActivity.class).putExtra(LookSettingsActivity.EXTRA_LOOK, look.id));
                } else proSheet();
                return;
            }
            // The look already chosen opens its settings.
            if (look.id.equals(Themes.chosen(act))) {
                SettingsActivity.lookSettings(act);
                return;
            }
            Themes.set(act, look.id);
            MainActivity.refreshHome();
        });
    }

    /** The Pro pass's sheet; its button links the TV. */
    private void proSheet() { ProSheet.show(act, theme, arabic, () -> open(LinkActivity.class)); }

    private void launch(AppEntry app) {
        try { act.startActivity(new Intent(app.launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) { }
    }

    private void open(Class<?> screen) { act.startActivity(new Intent(act, screen)); }

    /** The rows again, after an app or a card changed. */
    void changed() { buildRows(); }

    private void setCare(String line) {
        care.setText(line == null ? "" : line);
        care.setVisibility(line == null || line.isEmpty() ? GONE : VISIBLE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CareStatus.listen(careListener);
        AdhanAlert.setHost(this);
        IftarCannon.setHome(shot);
        Calendar now = Calendar.getInstance();
        main.postDelayed(minute, MINUTE - (now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND)));
        main.postDelayed(welcome, WELCOME_MS);
    }

    @Override protected void onDetachedFromWindow() {
        main.removeCallbacksAndMessages(null);
        CareStatus.unlisten(careListener);
        AdhanAlert.clearHost(this);
        IftarCannon.clearHome(shot);
        super.onDetachedFromWindow();
    }

    @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent e) {
        if (background instanceof SceneView) ((SceneView) background).ownerMoved();
        return super.dispatchGenericMotionEvent(e);
    }

    @Override public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        if (background instanceof SceneView) ((SceneView) background).ownerMoved();
        return super.dispatchKeyEvent(e);
    }
}
