/*
 * Keeps one static list of the launchable apps, built from leanback and regular launcher
 * activities with one entry per package and this launcher left out. all() fills the list when it
 * is empty or the language has changed. After 20 seconds it also starts a background rescan that
 * compares the sorted component names with the stored ones. A package broadcast or a rescan that
 * finds a difference clears the list through changed(), which also drops stored pictures and
 * refreshes the home screen. The rest of the class keeps the user's hidden set, full order and
 * welcome-row dock in shared preferences and builds ordered lists from them through AppOrder.
 */
package com.lanlanex.tv.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.ui.Background;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/* The launchable apps on this television, other than this launcher. The list is read once and
   reused until a package change, a language change or a background rescan drops it. */
public final class Apps {

    /** The list read last; package broadcasts clear it. */
    private static List<AppEntry> kept;
    /**
     * The language tag the stored list was built under, because labels depend on the language.
     */
    private static String keptFor;
    /**
     * Sorted component names of the stored list, used by the rescan to spot a change.
     */
    private static String keptNames;
    /**
     * Uptime of the last read or rescan; uptime is used because it does not move when the wall
     * clock is changed.
     */
    private static long checkedAt;
    /**
     * Set once the receivers have been registered, so watch() registers them only once; it is
     * changed only inside the synchronized all().
     */
    private static boolean watching;
    private Apps() { }

    public static synchronized List<AppEntry> all(Context c) {
        // The application context is used so that the receiver it registers and the context the
        // rescan holds outlive any one activity.
        if (c.getApplicationContext() != null) c = c.getApplicationContext();
        watch(c);
        String language = Locale.getDefault().toLanguageTag();
        if (kept == null || !language.equals(keptFor)) {
            kept = read(c);
            keptFor = language;
            keptNames = names(kept);
            checkedAt = SystemClock.uptimeMillis();
        } else if (SystemClock.uptimeMillis() - checkedAt > 20000) {
            // At most every 20 seconds, rescan in the background and refresh only if the set of
            // launchable activities differs from the kept one.
            checkedAt = SystemClock.uptimeMillis();
            final Context app = c;
            Background.read(new Runnable() {
                @Override public void run() {
                    // A null map makes launchables() build only the names string, without labels
                    // or entries.
                    if (!launchables(app.getPackageManager(), app.getPackageName(), null)
                            .equals(keptNamesNow())) {
                        // changed() refreshes the home screen, so it is posted back to the UI
                        // thread.
                        Background.ui(new Runnable() {
                            @Override public void run() { changed(null); }
                        });
                    }
                }
            });
        }
        // Callers get a copy, so sorting or editing their list leaves the stored list as it was.
        return new ArrayList<>(kept);
    }

    /**
     * Locked because the rescan reads this from a background thread while all() may be rewriting
     * it.
     */
    private static synchronized String keptNamesNow() { return keptNames == null ? "" : keptNames; }

    private static void changed(String pkg) {
        // Only the clearing needs the lock; the next all() rereads the list.
        synchronized (Apps.class) { kept = null; }
        AppEntry.dropPictures(pkg);
        MainActivity.refreshHome();
    }

    /** Registers once for package changes, external apps coming and going, and language changes.
        A failed registration is ignored. */
    private static void watch(Context c) {
        if (watching) return;
        watching = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A removal that is part of an update is skipped, because the update is also
                // reported by ACTION_PACKAGE_REPLACED.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                        && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                // Package broadcasts carry "package:<name>"; the language and external-storage
                // broadcasts carry no data, so pkg is null.
                changed(intent.getData() == null ? null : intent.getData().getSchemeSpecificPart());
            }
        };
        // Two filters are needed because a filter with a data scheme does not match broadcasts
        // without data, such as a language change.
        try {
            IntentFilter packages = new IntentFilter();
            packages.addAction(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packages.addDataScheme("package");
            c.registerReceiver(receiver, packages);
            IntentFilter availability = new IntentFilter();
            availability.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            availability.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            availability.addAction(Intent.ACTION_LOCALE_CHANGED);
            c.registerReceiver(receiver, availability);
        } catch (Exception fallback) { }
    }

    /**
     * Apps with a banner come first, then the rest by label ignoring case; for example a bannered
     * "Zeta" sorts before a plain "Alpha".
     */
    private static List<AppEntry> read(Context c) {
        PackageManager pm = c.getPackageManager();
        Map<String, AppEntry> byPkg = new LinkedHashMap<>();
        launchables(pm, c.getPackageName(), byPkg);
        ArrayList<AppEntry> out = new ArrayList<>(byPkg.values());
        Collections.sort(out, new Comparator<AppEntry>() {
            @Override public int compare(AppEntry a, AppEntry b) {
                if (a.hasBanner() != b.hasBanner()) return a.hasBanner() ? -1 : 1;
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return out;
    }

    private static String names(List<AppEntry> apps) {
        TreeSet<String> names = new TreeSet<>();
        // Short component names look like "pkg/.Activity"; the TreeSet sorts them and drops
        // duplicates.
        for (AppEntry a : apps) names.add(a.launch.getComponent().flattenToShortString());
        return names.toString();
    }

    /** Resolves one launchable activity per package, other than our own, and returns their
        sorted component names; fills entries into the map when one is given. */
    private static String launchables(PackageManager pm, String ownPackage,
            Map<String, AppEntry> output) {
        TreeSet<String> names = new TreeSet<>();
        Set<String> seen = new HashSet<>();
        // Leanback activities are tried first, so a package that has both kinds keeps its TV
        // activity, and the seen set skips it in the second pass.
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo ri : pm.queryIntentActivities(query, 0)) {
                String pkg = ri.activityInfo.packageName;
                if (pkg.equals(ownPackage) || !seen.add(pkg)) continue;
                ComponentName cn = new ComponentName(pkg, ri.activityInfo.name);
                names.add(cn.flattenToShortString());
                if (output != null) {
                    CharSequence label = ri.loadLabel(pm);
                    // The launch intent names the exact component; NEW_TASK is needed to start an
                    // activity from an application context, and RESET_TASK_IF_NEEDED lets the
                    // app's task be reset when it is brought forward.
                    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(cn).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
                    // An app counts as a game if it declares the game category or sets the game
                    // flag.
                    boolean game = appInfo != null && (appInfo.category == ApplicationInfo.CATEGORY_GAME
                            || (appInfo.flags & ApplicationInfo.FLAG_IS_GAME) != 0);
                    // An app whose label does not load is shown under its package name.
                    output.put(pkg, new AppEntry(pkg, label == null ? pkg : label.toString(), ri.activityInfo, launch, game));
                }
            }
        }
        // TreeSet order makes the string independent of the order the package manager returns
        // activities in.
        return names.toString();
    }

    /** The apps that announce themselves as games, in their own order. */
    public static List<AppEntry> games(List<AppEntry> all) {
        ArrayList<AppEntry> out = new ArrayList<>();
        for (AppEntry a : all) if (a.game) out.add(a);
        return out;
    }

    private static final String KEY_HIDDEN = "apps_hidden";
    private static final String KEY_ORDER = "apps_order";

    /** The packages on the welcome screen, comma-separated, in the order the user left them. */
    private static final String KEY_DOCK = "dock";
    public static final int MAIN_MAX = 12;

    /**
     * Saved dock packages that are hidden or no longer installed are skipped, and the saved order
     * is kept. If none remain, the first five apps of the user's visible order are returned, and
     * that default is not saved.
     */
    public static List<AppEntry> dock(Context c, List<AppEntry> all) {
        Map<String, AppEntry> have = new LinkedHashMap<>();
        for (AppEntry a : all) have.put(a.pkg, a);
        for (String gone : hidden(c)) have.remove(gone);
        ArrayList<AppEntry> out = new ArrayList<>();
        String saved = prefs(c).getString(KEY_DOCK, "");
        if (!saved.isEmpty()) {
            for (String pkg : saved.split(",")) {
                AppEntry a = have.get(pkg);
                if (a != null) out.add(a);
            }
        }
        // With nothing saved, the welcome screen shows the first five apps in the user's order.
        if (out.isEmpty()) {
            for (AppEntry a : ordered(c, all, false)) {
                out.add(a);
                if (out.size() == 5) break;
            }
        }
        return out;
    }

    public static void saveDockOrder(Context c, List<String> order) {
        prefs(c).edit().putString(KEY_DOCK, AppOrder.join(order)).apply();
    }

    /**
     * Keeps fullOrder as given, then adds every app from visible, hidden ones included, that it
     * lacks, in the current saved order, so no app loses its place.
     */
    public static void saveOrder(Context c, List<AppEntry> visible, List<String> fullOrder) {
        List<String> next = new ArrayList<>(fullOrder);
        for (AppEntry app : ordered(c, visible, true)) if (!next.contains(app.pkg)) next.add(app.pkg);
        prefs(c).edit().putString(KEY_ORDER, AppOrder.join(next)).apply();
    }

    public static void saveDock(Context c, List<AppEntry> dock) {
        StringBuilder out = new StringBuilder();
        for (AppEntry a : dock) {
            if (out.length() > 0) out.append(',');
            out.append(a.pkg);
        }
        prefs(c).edit().putString(KEY_DOCK, out.toString()).apply();
    }

    /**
     * Keyed by package, so a duplicate package keeps its first position and takes the last entry's
     * value. AppOrder lays the packages out by the saved order string and then removes hidden ones
     * unless includeHidden is set.
     */
    public static List<AppEntry> ordered(Context c, List<AppEntry> all, boolean includeHidden) {
        Map<String, AppEntry> by = new LinkedHashMap<>();
        for (AppEntry e : all) by.put(e.pkg, e);
        List<String> ordered = AppOrder.ordered(new ArrayList<>(by.keySet()), prefs(c).getString(KEY_ORDER, ""));
        List<AppEntry> out = new ArrayList<>();
        for (String pkg : AppOrder.visible(ordered, hidden(c), includeHidden)) out.add(by.get(pkg));
        return out;
    }

    public static Set<String> hidden(Context c) { return AppOrder.parse(prefs(c).getString(KEY_HIDDEN, "")); }

    public static void toggleHidden(Context c, String pkg) {
        Set<String> next = AppOrder.toggled(hidden(c), pkg);
        // The hidden set and any dock change go into one editor, so a single apply writes both.
        SharedPreferences.Editor edit = prefs(c).edit().putString(KEY_HIDDEN, AppOrder.join(next));
        // Hiding an app also takes it off the main row.
        if (next.contains(pkg)) {
            Set<String> dock = AppOrder.parse(prefs(c).getString(KEY_DOCK, ""));
            if (dock.remove(pkg)) edit.putString(KEY_DOCK, AppOrder.join(dock));
        }
        edit.apply();
    }

    /** Adds or removes one app from the welcome screen, never past twelve. */
    public static void toggleMain(Context c, List<AppEntry> all, String pkg) {
        // This may be the default five when nothing is saved, so the first toggle saves them as
        // well; for example, adding an app outside those five saves six.
        List<AppEntry> dock = dock(c, all);
        boolean changed = false;
        for (int i = 0; i < dock.size(); i++) {
            if (dock.get(i).pkg.equals(pkg)) { dock.remove(i); changed = true; break; }
        }
        // Once the dock holds 12 apps an add is ignored, but the dock is still written back.
        if (!changed && dock.size() < MAIN_MAX) {
            for (AppEntry a : all) if (a.pkg.equals(pkg)) { dock.add(a); break; }
        }
        saveDock(c, dock);
    }

    public static boolean isInDock(Context c, String pkg) {
        // A plain split on commas, so only a whole package name matches; an empty dock splits to
        // one empty string.
        return Arrays.asList(prefs(c).getString(KEY_DOCK, "").split(",")).contains(pkg);
    }

    /**
     * Returns the button word in Arabic when arabic is true, otherwise in English.
     */
    public static String uninstallWord(boolean arabic) {
        return arabic ? "\u062d\u0630\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642" : "Uninstall";
    }

    /** Asks the television to remove one of its non-system apps; null on success, or the
     *  words to show. */
    public static String uninstall(Context c, AppEntry app, boolean arabic) {
        boolean system;
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(app.pkg, 0);
            system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            // A failed lookup means the package is no longer installed, and the message says so in
            // the chosen language.
            return arabic
                    ? "\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u00ab" + app.label
                    + "\u00bb \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f \u0639\u0644\u0649 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646"
                    : "\"" + app.label + "\" is not on this TV";
        }
        // Apps with the system flag get a message pointing to the TV's own settings, and no
        // uninstall is tried.
        if (system) {
            return arabic
                    ? "\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u00ab" + app.label
                    + "\u00bb \u0645\u0646 \u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0646\u0641\u0633\u0647 \u0648\u0644\u0627 \u064a\u064f\u062d\u0630\u0641 \u0645\u0646 \u0647\u0646\u0627. "
                    + "\u0623\u062e\u0641\u0650\u0647\u060c \u0623\u0648 \u0623\u0632\u0644\u0647 \u0645\u0646: \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u2190 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u2190 \u062a\u0646\u0638\u064a\u0641 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646"
                    : "\"" + app.label + "\" came with the TV and cannot be uninstalled here. "
                    + "Hide it, or remove it in: Settings \u2192 TV \u2192 Clean my TV";
        }
        try {
            // ACTION_DELETE with a "package:" URI opens the system uninstall screen; null means
            // that screen was started, not that the app is gone.
            c.startActivity(new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + app.pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        } catch (Exception e) {
            // Starting the uninstall screen failed, so a message in the chosen language is
            // returned.
            return arabic ? "\u0647\u0630\u0627 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0644\u0627 \u064a\u0633\u0645\u062d \u0628\u062d\u0630\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0645\u0646 \u0647\u0646\u0627"
                    : "This TV does not let apps be uninstalled from here";
        }
    }

    /**
     * The same private preferences file holds the hidden set, the order and the dock.
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE); }
}
