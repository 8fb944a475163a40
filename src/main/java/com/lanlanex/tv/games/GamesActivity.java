package com.lanlanex.tv.games;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.QrScreen;
import com.lanlanex.tv.ui.Ui;
import com.lanlanex.tv.ui.qr.QrDraw;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Party games with phones as controllers: the menu of games, a lobby with the join QR and the
 * players, and the game's stage, ticked on a timer. Back goes game → lobby → menu → out.
 */
public class GamesActivity extends Activity implements GameServer.Listener {

    /** The games by shelf, as GameLayout keeps them; ids are also the name sent to the phones. */
    static final String[][] SHELVES = {
            {"quiz", "sums", "truth", "who", "outsider"},
            {"reflex", "tug", "camel", "scatter"},
            {"memory", "fold"}};
    private static final String ORDER = "games_order";
    private static final long TICK_MS = 200;
    private static final int ROUND = 7;

    final Party party = new Party();
    Theme theme;
    boolean arabic;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Set<Integer>> used = new HashMap<>();
    private GameServer server;
    private GameLayout layout;
    private LinearLayout column;
    private Stage stage;
    private String game;
    private String lastSound;
    private TextView lobbyStatus;
    private LinearLayout lobbyChips;
    private String moving;

    /** The parts of the top line every stage has: its heading and the players' chips. */
    static final class Top {
        TextView head;
        LinearLayout chips;
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (stage != null) {
                long now = System.currentTimeMillis();
                if (stage.tick(now)) changed(true);
                if (stage != null) main.postDelayed(this, TICK_MS);
            }
        }
    };

    static String name(Party.Player p) { return p == null ? "" : p.name; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);
        layout = new GameLayout(SHELVES, prefs().getString(ORDER, ""));
        server = new GameServer(this, this);
        try { server.start(); } catch (Exception ignored) { /* the lobby then says to join Wi-Fi */ }
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{theme.bg, theme.bg2}));
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(44), dp(26), dp(44), dp(20));
        scroll.addView(column);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        menu();
    }

    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        stage = null;
        if (server != null) server.stop();
        super.onDestroy();
    }

    private SharedPreferences prefs() { return getSharedPreferences("lanlanex_tv", MODE_PRIVATE); }

    // ── the menu ─────────────────────────────────────────────────────────────

    private String title(String id) {
        switch (id) {
            case "quiz": return arabic ? "سؤال وجواب" : "Quiz";
            case "sums": return arabic ? "سباق الأرقام" : "Number run";
            case "truth": return arabic ? "صح أم خطأ" : "True or false";
            case "who": return arabic ? "مين فينا؟" : "Who of us?";
            case "outsider": return arabic ? "برّا السالفة" : "The outsider";
            case "reflex": return arabic ? "الأسرع" : "Reflex";
            case "tug": return arabic ? "شدّ الحبل" : "Tug of war";
            case "camel": return arabic ? "سباق الهجن" : "Camel race";
            case "scatter": return arabic ? "النقاط" : "Scatter";
            case "memory": return arabic ? "الذاكرة" : "Memory";
            default: return arabic ? "المعركة" : "Fold";
        }
    }

    private static int icon(String id) {
        switch (id) {
            case "quiz": return IconView.QUESTION;
            case "sums": return IconView.SUMS;
            case "truth": return IconView.TRUE_FALSE;
            case "who": return IconView.WHO;
            case "outsider": return IconView.SPY;
            case "reflex": return IconView.BOLT;
            case "tug": return IconView.ROPE;
            case "camel": return IconView.CAMEL;
            case "scatter": return IconView.BALLOON;
            case "memory": return IconView.BRAIN;
            default: return IconView.TARGET;
        }
    }

    private void menu() {
        stop();
        game = null;
        column.removeAllViews();
        column.addView(text(arabic ? "ألعاب مع الجوالات" : "Games with phones", 30, theme.text));
        column.addView(text(arabic ? "اضغط مطوّلاً على لعبة لترتيبها بالأسهم" : "Hold OK on a game to arrange it with the arrows",
                14, theme.textDim));
        View focus = null;
        for (int s = 0; s < layout.count(); s++) {
            LinearLayout shelf = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(18);
            for (final String id : layout.section(s)) {
                View t = gameTile(id);
                shelf.addView(t);
                if (focus == null || id.equals(moving)) focus = t;
            }
            column.addView(shelf, lp);
        }
        if (focus != null) { final View f = focus; f.post(f::requestFocus); }
    }

    private View gameTile(final String id) {
        final LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        t.setPadding(dp(10), dp(10), dp(10), dp(10));
        t.addView(new IconView(this, icon(id), theme.text), new LinearLayout.LayoutParams(dp(48), dp(48)));
        t.addView(text(title(id), 15, theme.text));
        float r = dp(16);
        final boolean grabbed = id.equals(moving);
        final Drawable normal = grabbed ? Ui.roundStroke(theme.surface, theme.text, dp(3), r)
                : Ui.roundRect(Ui.withAlpha(theme.surface, 210), r);
        final Drawable focused = Ui.roundStroke(theme.surface, theme.accent, dp(3), r);
        t.setBackground(normal);
        t.setOnFocusChangeListener((v, has) -> t.setBackground(has && !grabbed ? focused : normal));
        t.setOnClickListener(v -> { if (moving == null) lobby(id); });
        t.setOnLongClickListener(v -> { moving = id; menu(); return true; });
        t.setOnKeyListener((v, code, e) -> moving != null && arrange(code, e));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(150), dp(120));
        lp.setMarginEnd(dp(12));
        t.setLayoutParams(lp);
        return t;
    }

    /** Arrows move the held game within its shelf and between shelves; OK or Back drops it. */
    private boolean arrange(int code, KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        boolean rtl = arabic;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT: layout.step(moving, rtl ? 1 : -1); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: layout.step(moving, rtl ? -1 : 1); break;
            case KeyEvent.KEYCODE_DPAD_UP: layout.jump(moving, -1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: layout.jump(moving, 1); break;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BACK:
                String held = moving;
                moving = null;
                menu();
                focusGame(held);
                return true;
            default: return false;
        }
        prefs().edit().putString(ORDER, layout.save()).apply();
        menu();
        return true;
    }

    private void focusGame(String id) {
        int s = layout.sectionOf(id), i = layout.indexOf(id);
        if (s < 0 || i < 0) return;
        View t = ((LinearLayout) column.getChildAt(2 + s)).getChildAt(i);
        t.post(t::requestFocus);
    }

    // ── the lobby ────────────────────────────────────────────────────────────

    private void lobby(String id) {
        stop();
        game = id;
        column.removeAllViews();
        column.addView(text(title(id), 30, theme.text));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        String url = server == null ? null : server.url();
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        if (url != null) {
            try {
                Bitmap qr = QrDraw.toBitmap(url, dp(236), 0xFFFFFFFF, 0xFF2A1D1E);
                ImageView q = new ImageView(this);
                q.setImageBitmap(qr);
                q.setBackground(Ui.roundRect(0xFFFFFFFF, dp(14)));
                q.setPadding(dp(12), dp(12), dp(12), dp(12));
                LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(260), dp(260));
                qp.setMarginEnd(dp(36));
                row.addView(q, qp);
            } catch (Throwable ignored) { }
            side.addView(text(arabic ? "امسح الرمز بكاميرا جوالك واكتب اسمك، أو افتح:" : "Scan with your phone's camera and type your name, or open:", 16, theme.textDim));
            TextView a = text(url, 22, theme.accent);
            a.setTextDirection(View.TEXT_DIRECTION_LTR);
            side.addView(a);
        } else {
            side.addView(text(arabic ? "وصّل التلفزيون بالواي فاي أولاً، ثم ارجع لهذه الصفحة."
                    : "Connect the TV to Wi-Fi first, then open this screen again.", 16, theme.textDim));
        }
        lobbyChips = new LinearLayout(this);
        side.addView(lobbyChips);
        lobbyStatus = text("", 17, theme.text);
        side.addView(lobbyStatus);
        View start = button(arabic ? "ابدأ" : "Start", true, this::start);
        side.addView(start);
        row.addView(side, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dp(16);
        column.addView(row, rp);
        start.post(start::requestFocus);
        lobbyChanged();
    }

    private void lobbyChanged() {
        if (lobbyChips == null) return;
        fillChips(lobbyChips, true, 0);
        int n = party.present();
        Ui.put(lobbyStatus, n == 0 ? (arabic ? "بانتظار اللاعبين…" : "Waiting for players…")
                : (arabic ? n + " لاعبين جاهزون" : n + " players ready"));
        for (Party.Player p : party.players()) if (p.here) server.sendTo(p.id, GameWire.lobby(party, p.id, game));
        keepOn();
    }

    // ── a game ───────────────────────────────────────────────────────────────

    private InputStream deck(String name) throws Exception {
        return getAssets().open("games/" + name + (arabic ? "-ar" : "-en") + ".txt");
    }

    private <T> List<T> pick(String deck, List<T> pool, int size) {
        Set<Integer> seen = used.computeIfAbsent(deck, k -> new java.util.HashSet<>());
        List<T> out = new ArrayList<>();
        for (int i : Questions.round(pool.size(), size, seen, System.nanoTime())) out.add(pool.get(i));
        return out;
    }

    /** The stage for the game, or null when the game can't be built. */
    private Stage build(String id, long now) throws Exception {
        long seed = System.nanoTime();
        switch (id) {
            case "quiz": return new QuizStage(this, new QuizGame(party, pick("quiz", Questions.parse(deck("quiz")), ROUND), seed, now));
            case "sums": return new QuizStage(this, new QuizGame(party, Decks.sums(ROUND, seed, arabic), seed, now));
            case "truth": return new TruthStage(this, new TruthGame(party, pick("truth", Decks.statements(deck("truth")), ROUND), now));
            case "who": return new WhoStage(this, new WhoGame(party, pick("who", Decks.prompts(deck("who")), 5), now));
            case "outsider": return new OutsiderStage(this, new OutsiderGame(party, Decks.words(deck("words")),
                    used.computeIfAbsent("words", k -> new java.util.HashSet<>()), seed, now));
            case "memory": return new MemoryStage(this, new MemoryGame(party, Decks.words(deck("words")),
                    used.computeIfAbsent("memory", k -> new java.util.HashSet<>()), seed, now));
            case "reflex": return new ReflexStage(this, new ReflexGame(party, seed, now));
            case "tug": return new TugStage(this, new TugGame(party, seed, now));
            case "camel": return new CamelStage(this, new CamelGame(party, seed, now));
            case "scatter": return new ScatterStage(this, new ScatterGame(party, seed, now));
            default:
                int a = 0, b = 0;
                for (Party.Player p : party.players()) if (p.here) { if (a == 0) a = p.id; else if (b == 0) b = p.id; }
                return new FoldStage(this, new FoldGame(party, a, b, seed, now));
        }
    }

    /** Starts the chosen game with the players here; too few players or an empty deck refuse it. */
    void start() {
        if (game == null || stage != null) return;
        party.fresh();
        long now = System.currentTimeMillis();
        Stage s;
        try { s = build(game, now); } catch (Exception e) { s = null; }
        if (s == null || s.over()) {
            lobbyChanged();
            Ui.put(lobbyStatus, arabic ? "لا تبدأ هذه اللعبة بهذا العدد من اللاعبين." : "This game can't start with these players.");
            return;
        }
        stage = s;
        lobbyChips = null;
        lastSound = null;
        column.removeAllViews();
        stage.show(column);
        changed(true);
        main.postDelayed(ticker, TICK_MS);
    }

    /** After a change: redraw, and every connected phone gets its state; at the end, the scores. */
    private void changed(boolean arrived) {
        if (stage == null) return;
        long now = System.currentTimeMillis();
        if (stage.over()) {
            for (Party.Player p : party.players()) if (p.here) server.sendTo(p.id, GameWire.over(party, p.id, game));
            String done = game;
            stage = null;
            lobby(done);
            StringBuilder scores = new StringBuilder();
            for (Party.Player p : party.ranked()) scores.append(p.name).append(' ').append(p.score).append("   ");
            Ui.put(lobbyStatus, (arabic ? "انتهت اللعبة: " : "Game over: ") + scores.toString().trim());
            return;
        }
        stage.render(arrived);
        for (Party.Player p : party.players()) if (p.here) server.sendTo(p.id, stage.state(p.id, now));
    }

    /** A change made on the TV itself. */
    void moved() { changed(true); }

    private void stop() {
        main.removeCallbacks(ticker);
        stage = null;
    }

    @Override public void onBackPressed() {
        if (moving != null) return;
        if (stage != null) lobby(game);
        else if (game != null) menu();
        else finish();
    }

    private void keepOn() {
        if (party.present() > 0) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ── the phones ───────────────────────────────────────────────────────────

    @Override public void onCame(int phone) {
        if (party.of(phone) != null) {
            party.back(phone);
            refresh();
        } else {
            server.sendTo(phone, GameWire.hello(party, game == null ? "" : game));
        }
    }

    @Override public void onGone(int phone) {
        party.away(phone);
        refresh();
    }

    @Override public void onMessage(int phone, GameWire.In in) {
        long now = System.currentTimeMillis();
        switch (in.kind) {
            case GameWire.PING: return;
            case GameWire.JOIN:
                if (party.join(phone, in.name) == null) server.sendTo(phone, GameWire.hello(party, game == null ? "" : game));
                refresh();
                return;
            case GameWire.START:
                if (stage == null && party.of(phone) != null) start();
                return;
            case GameWire.NAME:
                if (stage == null) { party.join(phone, in.name); refresh(); return; }
                break;
            default:
                break;
        }
        if (stage != null && party.of(phone) != null && stage.message(phone, in, now)) changed(true);
    }

    private void refresh() {
        keepOn();
        if (stage != null) changed(false);
        else if (lobbyChips != null) lobbyChanged();
    }

    // ── what the stages draw with ────────────────────────────────────────────

    int dp(float v) { return Ui.dp(this, v); }

    TextView text(CharSequence s, float sp, int colour) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    Top top(LinearLayout root) {
        Top t = new Top();
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        t.head = text("", 22, theme.text);
        line.addView(t.head, new LinearLayout.LayoutParams(0, -2, 1));
        t.chips = new LinearLayout(this);
        line.addView(t.chips);
        root.addView(line, new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    TextView status(LinearLayout root) {
        TextView s = text("", 18, theme.text);
        s.setGravity(Gravity.CENTER);
        s.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(14);
        root.addView(s, lp);
        return s;
    }

    View countdown(LinearLayout root) {
        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.roundRect(Ui.withAlpha(theme.text, 40), dp(3)));
        View fill = new View(this);
        fill.setBackground(Ui.roundRect(theme.accent, dp(3)));
        fill.setPivotX(0);
        track.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(6));
        lp.topMargin = dp(12);
        root.addView(track, lp);
        return track;
    }

    /** Runs the bar down to the deadline; calling it again for the same deadline does nothing. */
    void run(View bar, long deadline) {
        if (Long.valueOf(deadline).equals(bar.getTag())) return;
        bar.setTag(deadline);
        final View fill = ((FrameLayout) bar).getChildAt(0);
        Object old = fill.getTag();
        if (old instanceof ValueAnimator) ((ValueAnimator) old).cancel();
        long left = Math.max(0, deadline - System.currentTimeMillis());
        fill.setScaleX(left > 0 ? 1f : 0f);
        if (left == 0) return;
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        a.setDuration(left);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(x -> fill.setScaleX((float) x.getAnimatedValue()));
        fill.setTag(a);
        a.start();
    }

    /** Plays the tone once for each new key; -1 is silence. */
    void sound(String key, int tone) {
        if (key.equals(lastSound)) return;
        lastSound = key;
        if (tone >= 0) GameSound.play(tone);
    }

    /** The players as chips, with their scores when asked, the one given marked. */
    void fillChips(LinearLayout chips, boolean scores, int highlightId) {
        chips.removeAllViews();
        for (Party.Player p : party.players()) {
            View c = small(p.name + (scores ? "  " + p.score : ""), p.colour, p.id == highlightId, 0);
            c.setAlpha(p.here ? 1f : 0.4f);
            chips.addView(c);
        }
    }

    /** A player's chip: a coloured dot and the text; {@code width} in dp, 0 to fit. */
    View small(String s, int colour, boolean marked, int width) {
        TextView t = text("●  " + s, 15, theme.text);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.text.SpannableString dot = new android.text.SpannableString(t.getText());
        dot.setSpan(new android.text.style.ForegroundColorSpan(colour), 0, 1, 0);
        t.setText(dot);
        t.setPadding(dp(10), dp(5), dp(10), dp(5));
        t.setBackground(marked ? Ui.roundStroke(Ui.withAlpha(colour, 70), theme.accent, dp(2), dp(14))
                : Ui.roundRect(Ui.withAlpha(theme.surface, 190), dp(14)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width > 0 ? dp(width) : -2, -2);
        lp.setMarginEnd(dp(6));
        lp.topMargin = dp(4);
        t.setLayoutParams(lp);
        return t;
    }

    /** The views in lines of {@code perLine}. */
    void fillLines(LinearLayout box, List<View> views, int perLine) {
        box.removeAllViews();
        LinearLayout line = null;
        for (int i = 0; i < views.size(); i++) {
            if (i % perLine == 0) {
                line = new LinearLayout(this);
                line.setGravity(Gravity.CENTER_HORIZONTAL);
                box.addView(line);
            }
            line.addView(views.get(i));
        }
    }

    View button(String label, boolean primary, Runnable onClick) {
        return QrScreen.button(this, theme, label, primary, onClick);
    }
}
