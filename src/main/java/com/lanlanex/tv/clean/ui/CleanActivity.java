/*
 * An Android TV activity that drives every change through one ADB connection to the device's own
 * loopback port, running each step on a single worker thread while screen builders replace the
 * whole content view on the main thread. A launch without a tool extra shows the intro; Connect
 * then analyses the installed packages into a plan for the review screen. A launch with a tool
 * extra connects at once and dispatches that one tool. The connection, the Cleaner built on it and
 * the plan are shared fields, set on the worker and read by later screens and tasks. Changes to
 * apps, DNS and Home load the undo record, save it before and after the change, and stop if a save
 * fails; the homeSwitching flag hands the worker and connection to the Home switch so onDestroy
 * leaves them open.
 */
package com.lanlanex.tv.clean.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlanex.tv.adb.AdbConnection;
import com.lanlanex.tv.adb.AdbCrypto;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.care.CareService;
import com.lanlanex.tv.care.CareStatus;
import com.lanlanex.tv.clean.CleanItem;
import com.lanlanex.tv.clean.Cleaner;
import com.lanlanex.tv.clean.KnowledgeBase;
import com.lanlanex.tv.clean.UndoRecord;
import com.lanlanex.tv.clean.UndoStore;
import com.lanlanex.tv.home.HomeGuard;
import com.lanlanex.tv.home.HomeTakeover;
import com.lanlanex.tv.remote.RemoteAccess;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.TvScreens;
import com.lanlanex.tv.ui.Ui;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cleans the TV over a local ADB connection: reviews the installed apps,
 * disables the selected ones, and runs the single tools (Home screen, DNS
 * blocking, overlay, typing, undo). Every change is recorded before it is made
 * so that it can be undone.
 */
public class CleanActivity extends Activity {

    /**
     * ADB over TCP to the device's own loopback address, so the TV connects to itself; 5555 is the
     * usual ADB network port.
     */
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 5555;
    private static final String UNDO_FILE = "clean_undo.txt";
    private static final String LEGACY_BACKUP = "clean_backup.json";

    /** The `tool` extra: open straight on one tool instead of the main screen. */
    public static final String EXTRA_TOOL = "tool";
    /**
     * Values of the tool extra, matched in runTool; an unmatched value, TOOL_UNDO included, falls
     * through to restore().
     */
    public static final String TOOL_UNDO = "undo";
    public static final String TOOL_DNS_ON = "dns_on";
    public static final String TOOL_DNS_OFF = "dns_off";
    public static final String TOOL_HOME = "home";
    public static final String TOOL_HOME_BACK = "home_back";
    public static final String TOOL_OVERLAY = "overlay";
    public static final String TOOL_TYPING = "typing";

    /**
     * namesResolve needs every one of these hosts to resolve before a newly enabled DNS is kept.
     */
    private static final String[] DNS_PROBES = {"probe.example", "example.org", "wikipedia.org"};

    /**
     * REVIEW analyses the apps for the review screen after connecting; TOOL runs the single tool
     * named by the intent's extra.
     */
    private enum Action { REVIEW, TOOL }

    /**
     * One thread runs all ADB work in submission order, so conn, cleaner and the undo record are
     * not used by two tasks at once; screen updates are posted back with runOnUiThread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Theme theme;
    private boolean arabic;
    /**
     * Null for the intro-and-review flow; otherwise the tool extra, which runTool matches against
     * the TOOL_ values.
     */
    private String tool;

    /**
     * Created on the worker in connectThen and reused by later tasks and retries while it still
     * reports connected.
     */
    private AdbConnection conn;
    private Cleaner cleaner;
    /**
     * Result of cleaner.analyze(); refreshed after a clean, set to null after an undo, and
     * showDone offers a return to the review only while it is non-null.
     */
    private List<CleanItem> plan;

    /**
     * Set while Home is being switched; onDestroy then leaves the worker and
     * the connection to the switch, which releases them itself.
     */
    private volatile boolean homeSwitching;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);
        // The extra is read once here; Try again in showError reuses it to choose between the
        // review and the tool.
        tool = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TOOL);
        // A tool connects straight away instead of showing the intro.
        if (tool != null) connectThen(Action.TOOL);
        else showIntro();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // While Home is being switched the worker task owns shutdown and close; otherwise
        // shutdownNow interrupts any running task (namesResolve treats that interrupt as failure)
        // and the connection is closed.
        if (homeSwitching) return;
        worker.shutdownNow();
        if (conn != null) conn.close();
    }

    private void showIntro() {
        // Built on the UI thread; the Connect button starts the REVIEW flow.
        LinearLayout col = screen(arabic ? "تنظيف التلفزيون" : "Clean my TV");
        col.addView(para(arabic ?
                "راميرا بتشيل إعلانات وتطبيقات الشركة المصنّعة اللي ما بتحتاجها، وبتخلي تلفزيونك أسرع وأنظف. ما بينحذف شي نهائياً — كل تغيير بيرجع بضغطة. ولا بينحذف أي شي أساسي للتلفزيون."
                : "Lanlanex disables manufacturer ads and apps you don't need, for a faster, cleaner TV. Nothing is uninstalled — every change is reversible, and nothing essential is ever touched."));
        col.addView(step(arabic ? "١) على التلفزيون: الإعدادات ← تفضيلات الجهاز ← حول ← اضغط «الإصدار» ٧ مرات."
                : "1) On the TV: Settings → Device Preferences → About → press Build 7 times."));
        col.addView(step(arabic ? "٢) ارجع ← خيارات المطوّر ← فعّل «تصحيح أخطاء USB» و«تصحيح الشبكة/ADB» إن وُجد."
                : "2) Back → Developer options → turn on USB debugging and Network/ADB debugging."));
        col.addView(step(arabic ? "٣) اضغط «اتصال»، ووافق على رسالة «السماح بتصحيح الأخطاء؟» على الشاشة."
                : "3) Press Connect, then approve \"Allow debugging?\" on the TV."));
        col.addView(button(arabic ? "اتصال" : "Connect", true, true, new Runnable() {
            @Override public void run() { connectThen(Action.REVIEW); }
        }));
        // Steps 1 and 2 get buttons that open their settings screens.
        debuggingDoors(col);
        col.addView(para(arabic ?
                "الشاشة الرئيسية، حظر الإعلانات، و«تراجع عن كل التغييرات»: كل واحد سطر لحاله في الإعدادات ← التلفزيون."
                : "The Home screen, ad blocking and \"Undo everything\" are each a row of their own in Settings → TV."));
        setContentScreen(col);
    }

    /** Buttons that open the TV's About and Developer options screens. */
    private void debuggingDoors(LinearLayout col) {
        col.addView(button(arabic ? "افتح «حول» (للخطوة ١)" : "Open About (step 1)", false, false,
                new Runnable() { @Override public void run() { openTvScreen(TvScreens.about(CleanActivity.this)); } }));
        col.addView(button(arabic ? "افتح «خيارات المطوّر» (للخطوة ٢)" : "Open Developer options (step 2)",
                false, false, new Runnable() {
                    @Override public void run() { openTvScreen(TvScreens.developer(CleanActivity.this)); }
                }));
    }

    /**
     * Try the given screens, then the TV's own settings; if neither opens,
     * say so.
     */
    private void openTvScreen(final List<Intent> screens) {
        // Tries the requested intents first, then TvScreens.front() as a fallback, and shows the
        // toast only when neither could be opened.
        if (TvScreens.open(this, screens)) return;
        if (TvScreens.open(this, TvScreens.front())) return;
        Toast.makeText(this, arabic ? "هذا التلفزيون لا يفتح إعداداته من هنا"
                : "This TV does not open its settings from here", Toast.LENGTH_LONG).show();
    }

    private void showConnecting() {
        // Called directly rather than posted, because connectThen is only started from onCreate or
        // a button click, both on the UI thread.
        LinearLayout col = screen(arabic ? "جارِ الاتصال…" : "Connecting…");
        col.addView(spinner());
        col.addView(para(arabic ? "وافق على رسالة «السماح بتصحيح الأخطاء؟» على شاشة التلفزيون إذا ظهرت."
                : "If the TV shows \"Allow debugging?\", approve it with the remote."));
        setContentScreen(col);
    }

    private void showWorking(final String line) {
        // Posted to the UI thread so worker tasks can call it; each screen replaces the whole
        // content view.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                LinearLayout col = screen(line);
                col.addView(spinner());
                setContentScreen(col);
            }
        });
    }

    private void showError(String m) {
        // Short form for failures after connecting, such as a clean that threw; it offers no
        // debugging-settings buttons.
        showError(arabic ? "تعذّر الاتصال" : "Couldn't connect", m, false);
    }

    private void showError(final String title, final String m, final boolean debugging) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                LinearLayout col = screen(title);
                col.addView(para(m));
                col.addView(button(arabic ? "إعادة المحاولة" : "Try again", true, true, new Runnable() {
                    // Try again repeats the same flow: the review when no tool was requested, the
                    // tool otherwise.
                    @Override public void run() { connectThen(tool == null ? Action.REVIEW : Action.TOOL); }
                }));
                // Offer the debugging settings when the connection itself failed.
                if (debugging) debuggingDoors(col);
                col.addView(button(arabic ? "رجوع" : "Back", false, false, new Runnable() {
                    @Override public void run() { finish(); }
                }));
                setContentScreen(col);
            }
        });
    }

    // ───────────────────────── The review ─────────────────────────

    private void showReview() {
        // Each item lands in exactly one group, checked in this order: protected first, then
        // already disabled, then recommended, else optional; a protected app that is also disabled
        // shows only under Protected.
        LinearLayout col = screen(arabic ? "راجع قبل التنظيف" : "Review before cleaning");
        List<CleanItem> reco = new ArrayList<CleanItem>();
        List<CleanItem> optional = new ArrayList<CleanItem>();
        List<CleanItem> were_off = new ArrayList<CleanItem>();
        List<CleanItem> prot = new ArrayList<CleanItem>();
        for (CleanItem it : plan) {
            if (it.isProtected()) prot.add(it);
            else if (it.currentlyDisabled) were_off.add(it);
            else if (it.recommended) reco.add(it);
            else optional.add(it);
        }
        col.addView(para(arabic
                ? "اخترنا لك " + reco.size() + " تطبيق للحذف (إعلانات وتتبّع، وخدمات ما بيحتاجها التلفزيون). "
                  + "تقدر تعدّل الاختيار. " + prot.size() + " تطبيق محميّ (أساسي للتلفزيون) ما بينحذف."
                : "We pre-selected " + reco.size() + " apps (ads and tracking, and services a TV never uses). "
                  + "Adjust as you like. " + prot.size() + " protected (essential) apps are held back."));
        // Both Clean buttons share one Runnable; applyClean reads each item's selected flag back
        // from the objects in plan.
        final Runnable clean = new Runnable() { @Override public void run() { applyClean(); } };
        col.addView(button(arabic ? "نظّف الآن" : "Clean now", true, true, clean));
        addGroup(col, arabic ? "موصى بحذفها" : "Recommended", reco, false, true);
        addGroup(col, arabic ? "اختيارية" : "Optional", optional, false, true);
        // Repeat the button below long lists.
        if (reco.size() + optional.size() > 6) {
            // For example, 5 recommended and 2 optional make 7 rows, so a second Clean button,
            // without first focus, goes below them.
            col.addView(button(arabic ? "نظّف الآن" : "Clean now", true, false, clean));
        }
        // Already-disabled and protected rows are built locked and start collapsed.
        addGroup(col, arabic ? "معطّلة حالياً" : "Already disabled", were_off, true, false);
        addGroup(col, arabic ? "محميّة (لن تُحذف)" : "Protected (kept)", prot, true, false);
        setContentScreen(col);
    }

    /**
     * Adds a titled group of rows. A collapsed group builds its rows only when
     * it is first opened.
     */
    private void addGroup(LinearLayout col, final String title, final List<CleanItem> items,
            final boolean locked, boolean expanded) {
        // An empty group adds nothing, not even its heading.
        if (items.isEmpty()) return;
        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        final Runnable fill = new Runnable() {
            @Override public void run() {
                // The child-count check means closing and reopening a group never adds its rows
                // twice.
                if (rows.getChildCount() > 0) return;
                for (CleanItem it : items) rows.addView(new CheckRow(CleanActivity.this, theme, it, locked, arabic));
            }
        };
        // For example "Optional  (3)"; collapsed headings also get a ▾ or ▴ showing whether their
        // rows are open.
        final String heading = title + "  (" + items.size() + ")";
        final TextView head = new TextView(this);
        head.setTextColor(theme.accent);
        head.setTextSize(15);
        int pv = Ui.dp(this, 8), ph = Ui.dp(this, 10);
        // Only collapsed headings get horizontal padding, since only they carry a rounded
        // background and take focus.
        head.setPadding(expanded ? 0 : ph, pv, expanded ? 0 : ph, pv);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = Ui.dp(this, 14);
        head.setLayoutParams(hp);
        col.addView(head);
        col.addView(rows);
        // Expanded groups are filled at once and stay plain headings with no toggle.
        if (expanded) { head.setText(heading); fill.run(); return; }
        head.setText(heading + "  ▾");
        rows.setVisibility(View.GONE);
        // A focusable heading lets the remote reach it to open the group.
        head.setFocusable(true);
        final float r = Ui.dp(this, 12);
        final android.graphics.drawable.Drawable plain = Ui.roundRect(Ui.withAlpha(theme.surface, 110), r);
        final android.graphics.drawable.Drawable fringed = Ui.roundStroke(theme.surface, theme.accent, Ui.dp(this, 2), r);
        head.setBackground(plain);
        head.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) { head.setBackground(f ? fringed : plain); }
        });
        head.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each click toggles; opening fills the rows on first use and then shows them.
                boolean open = rows.getVisibility() != View.VISIBLE;
                if (open) fill.run();
                rows.setVisibility(open ? View.VISIBLE : View.GONE);
                head.setText(heading + (open ? "  ▴" : "  ▾"));
            }
        });
    }

    // ───────────────────────── Applying ─────────────────────────

    private void showApplying(final int total) {
        // Posted to the UI thread; applyClean calls it just before queuing the task whose progress
        // callback updates this bar.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                LinearLayout col = screen(arabic ? "جارِ التنظيف…" : "Cleaning…");
                // A determinate bar, advanced as each app is done.
                ProgressBar bar = new ProgressBar(CleanActivity.this, null,
                        android.R.attr.progressBarStyleHorizontal);
                // Max is the number of selected apps, so progress counts apps done, for example 3
                // of 8.
                bar.setMax(total);
                // This id and the one on the text line let applyClean's progress callback find
                // these views again with findViewById.
                bar.setId(0x7ABC01);
                col.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(CleanActivity.this, 12)));
                TextView line = new TextView(CleanActivity.this);
                line.setId(0x7ABC02);
                line.setTextColor(theme.textDim);
                line.setTextSize(14);
                line.setPadding(0, Ui.dp(CleanActivity.this, 12), 0, 0);
                col.addView(line);
                setContentScreen(col);
            }
        });
    }

    /**
     * Reached from applyClean after the plan has been re-analysed, so Back to the review shows the
     * current state.
     */
    private void showDone(final String line) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                LinearLayout col = screen(arabic ? "تم" : "Done");
                col.addView(para(line));
                col.addView(para(arabic
                        ? "للتراجع، أو لجعل راميرا TV الشاشة الرئيسية، أو لحظر الإعلانات: "
                          + "الإعدادات ← التلفزيون، كل واحد سطر لحاله."
                        : "To undo, to make Lanlanex TV the Home screen, or to block ads: "
                          + "Settings → TV, each a row of its own."));
                col.addView(button(arabic ? "إنهاء" : "Finish", true, true, new Runnable() {
                    @Override public void run() { finish(); }
                }));
                // plan is null after an undo, so the review button is left out then.
                if (plan != null) {
                    col.addView(button(arabic ? "رجوع للمراجعة" : "Back to the review", false, false, new Runnable() {
                        @Override public void run() { showReview(); }
                    }));
                }
                setContentScreen(col);
            }
        });
    }

    // ───────────────────────── Tools ─────────────────────────

    private void showResult(final String title, final String line) {
        // Used by the Home switch when the activity is still alive; Done closes it.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                LinearLayout col = screen(title);
                col.addView(para(line));
                col.addView(button(arabic ? "تم" : "Done", true, true, new Runnable() {
                    @Override public void run() { finish(); }
                }));
                setContentScreen(col);
            }
        });
    }

    /** Finish on the UI thread, unless the Activity is already going away. */
    private void close() {
        // Can be called from the worker; the check avoids calling finish again once the activity
        // is already finishing or destroyed.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!isFinishing() && !isDestroyed()) finish();
            }
        });
    }

    // ───────────────────────── ADB work ─────────────────────────

    private void connectThen(final Action then) {
        // Runs on the UI thread; connecting, loading and analysis all happen afterwards on the
        // worker.
        showConnecting();
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // A live connection from an earlier attempt is kept rather than reopened.
                    if (conn == null || !conn.isConnected()) {
                        // The key pair is loaded or created on each new connection; a key the TV
                        // has not approved surfaces as NotAuthorized in the catch below.
                        AdbCrypto crypto = AdbKeyStore.loadOrCreate(CleanActivity.this);
                        conn = AdbConnection.connect(HOST, PORT, crypto, 4000, 90000);
                        // Destroyed while connecting: onDestroy may have found no connection to close.
                        if (isDestroyed()) conn.close();
                    }
                    // Reached only once conn is connected, either newly or from before.
                    CareService.adbAllowed(CleanActivity.this);
                    // The knowledge base is rebuilt from three bundled asset files on every
                    // connect and handed, with the connection, to a fresh Cleaner.
                    KnowledgeBase kb = KnowledgeBase.load(
                            getAssets().open("kb/packages.json"),
                            getAssets().open("kb/models.json"),
                            getAssets().open("kb/meta.json"));
                    cleaner = new Cleaner(conn, kb);

                    // Keep the ADB link on Android 11+, except when the tool is undo.
                    boolean beforeItStops = then == Action.TOOL && TOOL_UNDO.equals(tool);
                    // SDK level 30 is Android 11.
                    if (Build.VERSION.SDK_INT >= 30 && !beforeItStops) {
                        // This step is best effort: any failure, including a failed save of the
                        // record, is swallowed and the flow carries on.
                        try {
                            CareService.setKeepLink(CleanActivity.this, true);
                            // The record is saved through the callback while keepAdbLink runs and
                            // once more after it returns.
                            final UndoRecord r = loadRecord();
                            cleaner.keepAdbLink(r, new Runnable() {
                                @Override public void run() { saveRecord(r); }
                            });
                            saveRecord(r);
                        } catch (Exception ignored) {}
                    }

                    // Tools skip the analysis and stop here; only the review flow continues below.
                    if (then == Action.TOOL) { runTool(); return; }

                    // A thrown safety check must stop the clean, never be read
                    // as an empty list.
                    List<CleanItem> analysed;
                    try {
                        // Only AdbException gets the safety-check message here; other exceptions
                        // from analyze reach the general catch below.
                        analysed = cleaner.analyze();
                    } catch (com.lanlanex.tv.adb.AdbException ae) {
                        showError(arabic ? "تعذّر فحص التلفزيون" : "Couldn't check the TV",
                                arabic
                                ? "التلفزيون ما جاوب على فحوصات الأمان، فما رح نعرض شي للحذف. "
                                  + "أعد تشغيل التلفزيون ثم حاول مرة ثانية.\n\nالتفاصيل: " + msg(ae)
                                : "The TV didn't answer the safety checks, so nothing is offered for "
                                  + "removal. Restart the TV, then try again.\n\nDetails: " + msg(ae), false);
                        return;
                    }
                    // Written on the worker and read later on the UI thread by showReview and
                    // applyClean.
                    plan = analysed;
                    runOnUiThread(new Runnable() {
                        @Override public void run() { showReview(); }
                    });
                } catch (AdbConnection.NotAuthorized na) {
                    // Passing true offers the debugging-settings buttons, as the general
                    // connection failure below also does.
                    showError(arabic ? "تعذّر الاتصال" : "Couldn't connect", arabic
                            ? "التلفزيون ما وافق على الاتصال. وافق على رسالة «السماح بتصحيح الأخطاء؟» "
                              + "على الشاشة، ثم أعد المحاولة."
                            : "The TV didn't authorize this. Approve \"Allow debugging?\" on the TV, "
                              + "then try again.", true);
                } catch (Exception e) {
                    showError(arabic ? "تعذّر الاتصال" : "Couldn't connect", arabic
                            ? "تأكد أن «تصحيح الشبكة/ADB» مفعّل على التلفزيون (خيارات المطوّر). "
                              + "بعض تلفزيونات Google TV الجديدة تستخدم «تصحيح لاسلكي» برمز اقتران، "
                              + "وهذا غير مدعوم في هذه النسخة بعد.\n\nالتفاصيل: " + msg(e)
                            : "Make sure Network/ADB debugging is on (Developer options). Some newer "
                              + "Google TV sets use Wireless debugging with a pairing code, which this "
                              + "version doesn't support yet.\n\nDetails: " + msg(e), true);
                }
            }
        });
    }

    /**
     * Runs on the worker from connectThen; the Home switch needs confirmation first, so only its
     * screen is posted to the UI thread, while the other tools run right here.
     */
    private void runTool() {
        if (TOOL_HOME.equals(tool)) runOnUiThread(new Runnable() {
            @Override public void run() { showHomeConfirm(); }
        });
        else if (TOOL_HOME_BACK.equals(tool)) doGiveHomeBack();
        else if (TOOL_DNS_ON.equals(tool)) doDnsOn();
        else if (TOOL_DNS_OFF.equals(tool)) doDnsOff();
        else if (TOOL_OVERLAY.equals(tool)) allowOverlay();
        else if (TOOL_TYPING.equals(tool)) enableTyping();
        else restore();
    }

    /** Grant Lanlanex the permission to show over other apps, over ADB. */
    private void allowOverlay() {
        // The working screen is posted, while the shell command and polling below run on the
        // worker.
        showWorking(arabic ? "لحظة…" : "One moment…");
        try {
            // The appops shell command sets the SYSTEM_ALERT_WINDOW operation to allow for this
            // app's own package.
            conn.run("cmd appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow");
            // Confirm rather than assume: poll until the permission shows.
            boolean ok = false;
            // At most 12 checks with a 250 ms pause after each failed one, so it gives up after
            // about 3 seconds.
            for (int i = 0; i < 12 && !ok; i++) {
                ok = Screens.canDraw(this);
                if (!ok) Thread.sleep(250);
            }
            toast(ok ? (arabic ? "تم ✓ سُمح لراميرا بالظهور فوق التطبيقات"
                    : "Done ✓ Lanlanex may show over other apps")
                    : (arabic ? "لم يقبل التلفزيون التغيير" : "The TV didn't accept the change"));
        } catch (Exception e) {
            toast(msg(e));
        }
        // Every outcome ends by closing the activity; the toast carries the result.
        close();
    }

    /** Turn on typing from the phone. */
    private void enableTyping() {
        showWorking(arabic ? "لحظة…" : "One moment…");
        try {
            // The && short-circuits: if RemoteAccess.built(this) is false, the service is never
            // enabled over ADB and the failure toast shows.
            boolean ok = RemoteAccess.built(this) && HomeTakeover.enableService(conn);
            toast(ok ? (arabic ? "تم ✓ فُعّلت الكتابة من الجوال"
                    : "Done ✓ Typing from the phone is on")
                    : (arabic ? "لم يقبل التلفزيون التغيير" : "The TV didn't accept the change"));
        } catch (Exception e) {
            toast(msg(e));
        }
        close();
    }

    /**
     * Runs on the UI thread from a Clean button.
     */
    private void applyClean() {
        final List<CleanItem> selected = new ArrayList<CleanItem>();
        for (CleanItem it : plan) {
            // Protected and already-disabled items are skipped even when flagged, so only enabled,
            // unprotected, selected apps are sent.
            if (!it.selected || it.isProtected() || it.currentlyDisabled) continue;
            selected.add(it);
        }
        // With nothing selected no task is queued and the review stays on screen.
        if (selected.isEmpty()) {
            Toast.makeText(this, arabic ? "لم تختر شيئاً" : "Nothing selected", Toast.LENGTH_SHORT).show();
            return;
        }
        showApplying(selected.size());
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The record is extended and saved before any app is touched; if that save
                    // throws, apply never runs and the error screen shows.
                    UndoRecord record = loadRecord();
                    for (CleanItem it : selected) record.disabled.add(it.pkg);
                    saveRecord(record);
                    final int total = selected.size();
                    // The returned list is treated as the packages that could not be disabled.
                    List<String> failed = cleaner.apply(selected, new Cleaner.Progress() {
                        // Called once per app; each update is posted to the UI thread and looks
                        // its views up by id, doing nothing if another screen has replaced them.
                        @Override public void step(String pkg, boolean ok, final int done, int all) {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    View bar = findViewById(0x7ABC01);
                                    if (bar instanceof ProgressBar) ((ProgressBar) bar).setProgress(done);
                                    View line = findViewById(0x7ABC02);
                                    if (line instanceof TextView) ((TextView) line).setText(done + " / " + total);
                                }
                            });
                        }
                    });
                    // Keep only the packages that were actually disabled.
                    record.disabled.removeAll(failed);
                    // Saved again once the failed packages have been taken out of the record.
                    saveRecord(record);
                    for (CleanItem it : selected) it.selected = false;
                    // Re-analysed so Back to the review shows what is disabled now.
                    plan = cleaner.analyze();
                    // For example, 8 selected with 2 failures gives "6 apps disabled. 2 could not
                    // be."
                    int done = total - failed.size();
                    showDone(arabic
                            ? "تم تعطيل " + done + " تطبيق." + (failed.isEmpty() ? "" : " تعذّر " + failed.size() + ".")
                              + " تلفزيونك صار أنظف وأسرع."
                            : done + " apps disabled." + (failed.isEmpty() ? "" : " " + failed.size() + " could not be.")
                              + " Your TV is cleaner and faster.");
                } catch (Exception e) {
                    showError(msg(e));
                }
            }
        });
    }

    // ───────────────────────── Lanlanex becomes the Home screen ─────────────────────────

    private void showHomeConfirm() {
        // Built on the UI thread; nothing changes until OK is pressed.
        LinearLayout col = screen(arabic ? "راميرا TV كشاشة رئيسية" : "Lanlanex TV as the Home screen");
        col.addView(para(arabic
                ? "إذا التلفزيون ما قبل بالطريقة العادية، رح نعطّل واجهته الأصلية (تعطيل مش حذف)، "
                  + "ومعها معالج إعداد Google TV لأنه بيرجّعها. كل شي بيتسجّل قبل أي تغيير، "
                  + "وبعدها منتأكد إن زر Home صار يفتح راميرا وإن الإعدادات والمداخل (HDMI) "
                  + "لسا شغّالة — وإذا لا، بنرجّع كل شي فوراً. ما منلمس الإعدادات ولا المداخل ولا الريموت أبداً."
                : "If the TV won't accept it the normal way, its own launcher is disabled (disabled, "
                  + "not removed), with Google TV's setup wizard, which would bring it back. Everything "
                  + "is recorded first; then Home is checked to open Lanlanex and Settings and the inputs "
                  + "(HDMI) to still work — if not, everything goes back at once. Settings, the inputs "
                  + "and the remote are never touched."));
        col.addView(para(arabic
                ? "مهم: للرجوع: الإعدادات ← التلفزيون ← «الشاشة الرئيسية» ← «شاشة التلفزيون الأصلية»، "
                  + "أو «تراجع عن كل التغييرات» هناك. لا تحذف راميرا قبل التراجع — "
                  + "التلفزيون بيضل بلا شاشة رئيسية لحد «إعادة ضبط المصنع». "
                  + "لهيك راميرا بتحمي حالها من الحذف، وإذا أوقفت الحماية بترجّع الواجهة الأصلية لحالها."
                : "Important: to go back: Settings → TV → Home screen → the TV's own screen, or "
                  + "\"Undo everything\" there. Don't remove Lanlanex before undoing — the TV would have "
                  + "no Home screen until a factory reset. So Lanlanex guards itself against removal, and "
                  + "switching that guard off gives the original back by itself."));
        col.addView(button(arabic ? "موافق، اجعلها الرئيسية" : "OK, make it Home", true, true, new Runnable() {
            @Override public void run() { doTakeHome(); }
        }));
        col.addView(button(arabic ? "رجوع" : "Back", false, false, new Runnable() {
            @Override public void run() { finish(); }
        }));
        setContentScreen(col);
    }

    private void doTakeHome() {
        // The flag below is set before the task is queued, so an onDestroy in between already
        // leaves the worker and connection alone.
        showWorking(arabic ? "جارِ التبديل والتأكد أن كل شي شغّال…" : "Switching and checking everything works…");
        // Keep the worker and the connection alive through onDestroy while Home is switched.
        homeSwitching = true;
        worker.execute(new Runnable() {
            @Override public void run() {
                // A one-element array lets switchHome report "Home now opens Lanlanex" beside the
                // reason string it returns.
                final boolean[] switched = { false };
                String reason;
                try {
                    // Any exception becomes the reason text, with switched still false.
                    reason = switchHome(switched);
                } catch (Exception e) {
                    reason = msg(e);
                }
                // If neither holds, the activity is still alive and shows the result on its own
                // screen.
                if (switched[0] || isDestroyed()) {
                    // Lanlanex is now Home, or this screen is gone: report through
                    // the application context, then finish and release the
                    // worker and the connection here.
                    String say = reason;
                    boolean home = switched[0];
                    // The application context outlives this activity, so the toast can still show
                    // after it is destroyed.
                    android.content.Context app = getApplicationContext();
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            // On success the reason goes to CareStatus instead of a toast.
                            if (home) CareStatus.set(say, false);
                            else Toast.makeText(app, say, Toast.LENGTH_LONG).show();
                            if (!isFinishing() && !isDestroyed()) finish();
                        }
                    });
                    // shutdown rather than shutdownNow: this task is the one running, so it
                    // finishes normally while no new work is accepted; onDestroy skipped both
                    // steps because homeSwitching was set.
                    worker.shutdown();
                    if (conn != null) conn.close();
                    // Cleared only after the release, so an onDestroy arriving during this block
                    // still leaves it to this task.
                    homeSwitching = false;
                    return;
                }
                // Cleared before showResult so a later onDestroy releases the worker and
                // connection as usual.
                homeSwitching = false;
                showResult(arabic ? "الشاشة الرئيسية" : "The Home screen", reason);
            }
        });
    }

    /**
     * Returns what was done and why, in the form the owner reads. The flag is
     * set only when the Home key now opens Lanlanex.
     */
    private String switchHome(boolean[] switched) throws Exception {
        // Loaded fresh from UndoStore; the callback lets takeHomeFully save the record part-way,
        // and it is saved again once the call returns.
        UndoRecord r = loadRecord();
        Cleaner.Takeover took = cleaner.takeHomeFully(r, new Runnable() {
            @Override public void run() { saveRecord(r); }
        });
        saveRecord(r);

        // Any result other than DONE means the TV's launcher was left enabled. Lanlanex then tries
        // to stand in front of it instead, and the reason text says why.
        if (took != Cleaner.Takeover.DONE) {
            // WIFI_HELD and ROLLED_BACK each have their own reason; every other result that is not
            // DONE gets the safety-check text.
            return standInFront(took == Cleaner.Takeover.WIFI_HELD
                    ? (arabic
                    ? "شبكة الواي فاي محفوظة باسم معالج الإعداد، وتعطيله بيمسحها. "
                      + "إذا بدك التبديل الكامل: انسَ الشبكة من إعدادات التلفزيون "
                      + "وارجع اتصل فيها، وبعدها جرّب من جديد"
                    : "the Wi-Fi network is saved under the setup wizard, and disabling it would forget it. "
                      + "For the full switch: forget the network in the TV's settings, join it again, then try once more")
                    : took == Cleaner.Takeover.ROLLED_BACK
                    ? (arabic ? "فحص بعد التبديل ما نجح، فرجّعنا كل شي متل ما كان" : "a check after switching failed, so everything was put back")
                    : (arabic ? "واجهته الأصلية محمية بفحوصات الأمان" : "its own launcher is held by the safety checks"));
        }
        // An empty guard stops Lanlanex standing in front of a launcher. After a full takeover there
        // is none to stand in front of.
        HomeTakeover.setGuard(this, "");
        // With the TV's launcher disabled, make Lanlanex a device admin so it
        // can't simply be removed.
        boolean guarded = true;
        // The device-admin guard is needed only when a launcher was disabled. If Lanlanex were
        // removed then, the TV would be left with no Home screen.
        if (!r.homeDisabled.isEmpty()) {
            // The shell's dpm command names HomeGuard as the device-admin component for user 0.
            String out = conn.run("dpm set-active-admin --user 0 com.lanlanex.tv/.home.HomeGuard");
            // Either the command reports Success or HomeGuard already shows as active. Otherwise
            // the result warns that Lanlanex is unguarded.
            guarded = out.contains("Success") || HomeGuard.active(this);
        }
        // OTHER undoes the takeover; OURS sets the flag; any other answer keeps the switch but
        // asks the owner to try Home.
        Cleaner.HomeKey where = cleaner.pressHome();
        if (where == Cleaner.HomeKey.OTHER) {
            // The Home key still goes to the TV's own launcher: put everything back.
            cleaner.giveHomeBackFully(r);
            saveRecord(r);
            // The removal guard is released only if giving Home back left nothing in homeDisabled.
            if (r.homeDisabled.isEmpty()) HomeGuard.release(this);
            return standInFront(arabic
                    ? "زر Home بهالتلفزيون مربوط بواجهته الأصلية، فرجّعناها متل ما كانت"
                    : "this TV wires its Home key to its own launcher, so that was put back as it was");
        }
        // A true flag tells doTakeHome to finish and report through CareStatus instead of its own
        // screen.
        switched[0] = where == Cleaner.HomeKey.OURS;
        // For example, OURS with guarded false yields the Done text plus the removal warning,
        // without the Press Home hint.
        return arabic
                ? "تم ✓ راميرا TV صارت الشاشة الرئيسية."
                  + (switched[0] ? "" : " اضغط زر Home بالريموت لتجرّب.")
                  + (guarded ? ""
                  : " تنبيه: هالتلفزيون ما بيسمح بحماية راميرا من الحذف — "
                    + "لا تحذفها قبل «تراجع عن كل التغييرات».")
                : "Done ✓ Lanlanex TV is now Home." + (switched[0] ? "" : " Press Home on the remote to try it.")
                  + (guarded ? "" : " Note: this TV can't guard Lanlanex against removal — "
                    + "don't remove it before \"Undo everything\".");
    }

    /**
     * The TV's own launcher was left alone, so Lanlanex answers the Home key by
     * coming in front of it, which needs typing from the phone to be available.
     */
    private String standInFront(String why) throws Exception {
        // Without typing from the phone available, nothing is changed and the text asks for that
        // feature first.
        if (!RemoteAccess.built(this)) {
            return arabic ? "ما تغيّر شي: " + why + ". لتفتح راميرا مع زر Home على هالتلفزيون "
                    + "أضِف «الكتابة من الجوال» أولاً (الإعدادات ← التحكم عن بعد)، وبعدها جرّب من جديد."
                    : "Nothing changed: " + why + ". For Lanlanex to open on the Home key on this TV, "
                    + "add \"Typing from the phone\" first (Settings → Remote control), then try again.";
        }
        String launcher = cleaner.homeOwner();
        // An empty owner, the "android" package or Lanlanex itself leaves no launcher to stand in
        // front of. The && order means the accessibility service is enabled only when there is
        // one.
        boolean front = !launcher.isEmpty() && !launcher.equals("android")
                && !launcher.equals(getPackageName()) && HomeTakeover.enableService(conn);
        // Only after the service was enabled is the launcher package stored as the guard; setGuard
        // with an empty string, used elsewhere in this class, clears it.
        if (front) {
            HomeTakeover.setGuard(this, launcher);
            return arabic
                    ? "ما عطّلنا واجهة التلفزيون الأصلية لأن " + why + "."
                      + " بدلاً من هيك راميرا TV بتفتح كل ما تضغط Home،"
                      + " وبتطلع قدام الواجهة الأصلية إذا فتحت. جرّب زر Home هلق."
                    : "The TV's own launcher was left alone because " + why + "."
                      + " Instead Lanlanex TV opens every time you press Home, and comes in front"
                      + " of the original whenever it shows. Try Home now.";
        }
        // Reached when there is no distinct launcher or the accessibility service could not be
        // enabled.
        return arabic ? "ما تغيّر شي: " + why + "." : "Nothing changed: " + why + ".";
    }

    /** Put the TV's own Home screen back. */
    private void doGiveHomeBack() {
        // The working screen is posted right away; the ADB work below is queued on the worker.
        showWorking(arabic ? "لحظة…" : "One moment…");
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Stop standing in front of the TV's launcher first.
                    HomeTakeover.setGuard(CleanActivity.this, "");
                    // Loaded after the guard is cleared, then saved once giveHomeBackFully returns
                    // so the file keeps whatever the call changed in it.
                    UndoRecord r = loadRecord();
                    boolean back = cleaner.giveHomeBackFully(r);
                    saveRecord(r);
                    // Release the removal guard once nothing is disabled.
                    if (r.homeDisabled.isEmpty()) HomeGuard.release(CleanActivity.this);
                    // back is the boolean from giveHomeBackFully; either way the activity closes.
                    toast(back ? (arabic ? "تم ✓ رجعت الشاشة الرئيسية الأصلية"
                                   : "Done — the TV's own Home is back")
                               : (arabic ? "لم يقبل التلفزيون التغيير" : "The TV didn't accept the change"));
                    close();
                } catch (Exception e) {
                    // The exception's message becomes the toast, and the activity still closes.
                    toast(msg(e));
                    close();
                }
            }
        });
    }

    // ───────────────────────── DNS blocking ─────────────────────────

    private void doDnsOn() {
        // The DNS is switched first and then checked, so a network that can't reach it gets its
        // old setting back.
        showWorking(arabic ? "جارِ تفعيل الـ DNS والتأكد أن الإنترنت يعمل معه…"
                : "Turning the DNS on and checking the internet still works…");
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    UndoRecord r = loadRecord();
                    // The record is saved through the callback during the change and again after
                    // it, so the undo record includes the change before the check runs.
                    cleaner.enableAdGuardDns(r, new Runnable() {
                        @Override public void run() { saveRecord(r); }
                    });
                    saveRecord(r);

                    // Blocks this worker for up to about 20 seconds while the probe hosts are
                    // tried.
                    if (namesResolve()) {
                        toast(arabic ? "تم تفعيل DNS لحجب الإعلانات (لا يحجب إعلانات يوتيوب)"
                                : "Ad-blocking DNS on (doesn't block YouTube ads)");
                    } else {
                        // Names don't resolve through this DNS, so it is put straight back.
                        cleaner.restoreDns(r);
                        // Saved again after the revert.
                        saveRecord(r);
                        toast(arabic
                                ? "شبكتك لا توصل لهذا الـ DNS، فأرجعنا الإعداد كما كان. الإنترنت يعمل كالعادة."
                                : "Your network can't reach this DNS, so the setting was put back. The internet works as before.");
                    }
                    close();
                } catch (Exception e) {
                    toast(msg(e));
                    close();
                }
            }
        });
    }

    private void doDnsOff() {
        // Only the DNS change is undone, using the same undo record.
        showWorking(arabic ? "لحظة…" : "One moment…");
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    UndoRecord r = loadRecord();
                    cleaner.restoreDns(r);
                    saveRecord(r);
                    toast(arabic ? "تم إيقاف حظر الإعلانات عبر DNS" : "Ad-blocking DNS off");
                    close();
                } catch (Exception e) {
                    toast(msg(e));
                    close();
                }
            }
        });
    }

    /** True once every probe host resolves, retrying for up to 20 seconds. */
    private boolean namesResolve() {
        // The first round starts at once and later rounds follow every 2.5 s plus lookup time;
        // once a failing round ends after the 20 s deadline, the result is false.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            boolean all = true;
            // A round stops at the first host that fails, since one failure is enough to retry.
            for (String host : DNS_PROBES) {
                try {
                    InetAddress.getByName(host);
                } catch (Exception e) { all = false; break; }
            }
            if (all) return true;
            if (System.currentTimeMillis() > deadline) return false;
            // An interrupt, such as shutdownNow from onDestroy, counts as failure, so doDnsOn puts
            // the DNS back.
            try { Thread.sleep(2500); } catch (InterruptedException e) { return false; }
        }
    }

    // ───────────────────────── Undo ─────────────────────────

    private void restore() {
        // Runs on the worker through runTool, which sends any unmatched tool value here.
        showWorking(arabic ? "جارِ التراجع…" : "Undoing…");
        try {
            UndoRecord r = loadRecord();
            // An empty record means nothing was recorded; then no undo is attempted and the toast
            // says so.
            if (r.isEmpty()) {
                toast(arabic ? "لا يوجد ما يُتراجع عنه" : "Nothing to undo");
            } else {
                // restore returns what did not come back; r is then saved, so whatever state
                // restore left in it persists.
                List<String> still = cleaner.restore(r);
                // The kept ADB link was part of the cleaning, so it goes too.
                CareService.setKeepLink(this, false);
                saveRecord(r);
                HomeTakeover.setGuard(this, ""); // the takeover is over
                // Release the removal guard once nothing is disabled.
                if (r.homeDisabled.isEmpty()) HomeGuard.release(this);
                // The partial message shows when anything is left, either in still or in the saved
                // record.
                toast(!still.isEmpty() || !r.isEmpty()
                        ? (arabic ? "تم التراجع، وبقي " + still.size() + " لم يرجع — أعد المحاولة"
                                  : "Restored, but " + still.size() + " did not come back — try again")
                        : (arabic ? "تم التراجع عن كل التغييرات ✓" : "Everything restored ✓"));
            }
            // Clearing plan stops showDone from offering a stale review.
            plan = null;
            close();
        } catch (Exception e) {
            // As in applyClean, a failure here shows the error screen with Try again rather than a
            // toast.
            showError(msg(e));
        }
    }

    // ───────────────────────── Undo record (owned by UndoStore) ─────────────────────────

    private UndoRecord loadRecord() {
        // UndoStore owns the stored record; every action loads a fresh copy here.
        return UndoStore.load(this);
    }

    private void saveRecord(UndoRecord r) {
        // Any save failure becomes a RuntimeException with a readable message; callers' catch
        // blocks show it through msg(), and when thrown from a callback it leaves the cleaner call
        // that was running.
        try {
            UndoStore.save(this, r);
        } catch (Exception e) {
            // Without a saved record nothing may change, so the action stops here.
            throw new RuntimeException(arabic
                    ? "تعذّر حفظ سجل التراجع، فلم يتغيّر شيء"
                    : "Could not save the undo record, so nothing was changed", e);
        }
    }

    // ───────────────────────── Plumbing ─────────────────────────

    private void setContentScreen(View content) {
        // Each screen is a fresh tree: a themed frame holding a ScrollView, so long lists scroll
        // with the remote.
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        wrap.setBackgroundColor(theme.bg);
        // Arabic mirrors the whole layout right to left.
        wrap.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(content);
        wrap.addView(sv, new android.widget.FrameLayout.LayoutParams(-1, -1));
        setContentView(wrap);
    }

    private LinearLayout screen(String heading) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 56 dp on the sides and bottom, 44 dp on top.
        int p = Ui.dp(this, 56);
        col.setPadding(p, Ui.dp(this, 44), p, p);
        // Let focus rings and enlarged buttons draw past the column's edge.
        col.setClipChildren(false);
        col.setClipToPadding(false);
        TextView t = new TextView(this);
        t.setText(heading);
        t.setTextColor(theme.text);
        t.setTextSize(30);
        t.setPadding(0, 0, 0, Ui.dp(this, 16));
        col.addView(t);
        return col;
    }

    private TextView para(String txt) {
        TextView t = new TextView(this);
        t.setText(txt);
        t.setTextColor(theme.textDim);
        t.setTextSize(16);
        t.setLineSpacing(Ui.dp(this, 5), 1f);
        t.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 10));
        return t;
    }

    /** A numbered instruction sits in its own panel so the steps are scannable from the couch. */
    private TextView step(String txt) {
        TextView t = new TextView(this);
        t.setText(txt);
        t.setTextColor(theme.text);
        t.setTextSize(15);
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        // The panel is the surface colour at alpha 150 with 12 dp corners.
        t.setBackground(Ui.roundRect(Ui.withAlpha(theme.surface, 150), Ui.dp(this, 12)));
        return t;
    }

    private View spinner() {
        // An indeterminate spinner, 48 dp square, for screens with no measurable progress.
        ProgressBar pb = new ProgressBar(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        lp.topMargin = Ui.dp(this, 12);
        lp.bottomMargin = Ui.dp(this, 12);
        pb.setLayoutParams(lp);
        return pb;
    }

    /** TV-friendly: focusable, enlarged on focus, a theme-matched fringe. */
    private View button(String label, boolean primary, boolean firstFocus, final Runnable action) {
        final TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(17);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        int pad = Ui.dp(this, 16);
        t.setPadding(pad, pad, pad, pad);
        final float r = Ui.dp(this, 16);
        // Primary buttons get a solid accent face; secondary ones a faint surface with a thin
        // outline.
        final android.graphics.drawable.Drawable face = primary
                ? Ui.roundRect(theme.accent, r)
                : Ui.roundStroke(Ui.withAlpha(theme.surface, 160), Ui.withAlpha(theme.text, 40), Ui.dp(this, 1), r);
        final android.graphics.drawable.Drawable fringe = primary
                ? Ui.roundStroke(theme.accent, theme.text, Ui.dp(this, 2), r)
                : Ui.roundStroke(theme.surface, theme.accent, Ui.dp(this, 2), r);
        // Text on primary buttons uses the background colour so it reads over the accent face.
        final int textColor = primary ? theme.bg : theme.text;
        t.setBackground(face);
        t.setTextColor(textColor);
        t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                t.setBackground(hasFocus ? fringe : face);
                // Focus swaps in the fringe and scales the button to 103% over 120 ms, then back
                // on blur.
                v.animate().scaleX(hasFocus ? 1.03f : 1f).scaleY(hasFocus ? 1.03f : 1f).setDuration(120).start();
            }
        });
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 14);
        t.setLayoutParams(lp);
        // The focus request is posted so it runs after the view is attached to the new screen.
        if (firstFocus) t.post(new Runnable() {
            @Override public void run() { t.requestFocus(); }
        });
        return t;
    }

    private void toast(final String m) {
        // Can be called from any thread; it shows a long toast on the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() { Toast.makeText(CleanActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private static String msg(Throwable e) {
        // Falls back to the exception's simple class name when there is no message, so a bare
        // NullPointerException reads "NullPointerException".
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : m;
    }
}
