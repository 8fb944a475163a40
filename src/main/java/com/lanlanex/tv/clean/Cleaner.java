/*
 * Reads this TV's package lists, home resolver, input services and global settings through Shell
 * commands and turns them, with KnowledgeBase recommendations, into a sorted list of CleanItem
 * decisions. analyze builds that list and apply disables its unprotected items, while restore,
 * giveHomeBackFully and rollBackHome re-enable packages from an UndoRecord. Each change is written
 * into the UndoRecord first, and the caller's saved callback runs before the shell command, so an
 * interrupted run leaves a record that restore can act on. Outcomes are read back from the device
 * through disabledPackages or isHome rather than taken from a command's own answer.
 */
package com.lanlanex.tv.clean;

import com.lanlanex.tv.adb.AdbException;
import com.lanlanex.tv.adb.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the knowledge base into concrete decisions about THIS TV's own package
 * list, protects whatever must stay, applies the changes and undoes them.
 *
 * Everything device-facing goes through {@link Shell}.
 */
public final class Cleaner {

    /**
     * Every device command goes through this shell, and each method issues its own queries, so no
     * device state is cached between calls.
     */
    private final Shell sh;
    /**
     * Consulted only by analyze, with one recommend call per installed package.
     */
    private final KnowledgeBase kb;

    public Cleaner(Shell sh, KnowledgeBase kb) {
        this.sh = sh;
        this.kb = kb;
    }

    /** A single device property, trimmed. */
    public String getProp(String name) throws AdbException {
        // Trimmed so callers compare the bare value without surrounding whitespace or line breaks.
        return sh.run("getprop " + name).trim();
    }

    // ---- installed package discovery ----

    /** Packages present for our user. Includes the disabled ones. */
    public Set<String> installedPackages() throws AdbException {
        // --user 0 limits the listing to the primary user, the same user that apply and
        // takeHomeFully disable packages for.
        return parsePackages(sh.run("pm list packages --user 0"));
    }

    /** Packages disabled for our user (these are OFF; the rest are ON). */
    public Set<String> disabledPackages() throws AdbException {
        // -d keeps only disabled packages; apply, restore and the takeover code use this set as
        // the device's own answer to whether a disable took effect.
        return parsePackages(sh.run("pm list packages -d --user 0"));
    }

    /** The home activity as "package/activity", or "" when the answer is not a component. */
    public String homeComponent() throws AdbException {
        // --brief may print several lines; the resolved component is the last one
        String resolved = sh.run(HOME_QUERY).trim();
        // Splitting on an optional carriage return handles output with either line ending.
        String[] lines = resolved.split("\\r?\\n");
        String last = lines.length == 0 ? "" : lines[lines.length - 1].trim();
        // When the last line is not a single package/activity token, for example a message line,
        // the result is the empty string, which packageOf also maps to the empty string.
        return COMPONENT_LINE.matcher(last).matches() ? last : "";
    }

    /** Package part of {@link #homeComponent()}; "android" when the system chooser resolves. */
    public String homeOwner() throws AdbException {
        // packageOf keeps the text before the slash, so "com.x/.Main" gives "com.x" and an empty
        // component gives the empty string.
        return packageOf(homeComponent());
    }

    private Set<String> servicePackages(String action) throws AdbException {
        // componentPackages keeps the package half of every component token, so several services
        // from one package count once.
        return componentPackages(sh.run("cmd package query-services --brief -a " + action));
    }

    private Set<String> activityPackages(String intentArgs) throws AdbException {
        // intentArgs is appended as given, so it may carry several flags, such as an action
        // together with a MIME type.
        return componentPackages(sh.run("cmd package query-activities --brief " + intentArgs));
    }

    /** Every activity claiming the home screen, in resolver order, without duplicates. */
    private List<String> homeClaims() throws AdbException {
        // A list rather than a set keeps the resolver's order, which giveHomeBack uses when
        // picking fallbacks; the contains check keeps it free of duplicates.
        List<String> claims = new ArrayList<>();
        for (String line : sh.run("cmd package query-activities --brief " + HOME_INTENT).split("\\r?\\n")) {
            line = line.trim();
            // Only lines that are exactly one component count, so headings or messages in the
            // output are skipped.
            if (COMPONENT_LINE.matcher(line).matches() && !claims.contains(line)) claims.add(line);
        }
        return claims;
    }

    /** Whether SetupWraith owns a Wi-Fi connection according to dumpsys wifi. */
    private boolean setupwraithOwnsWifi() {
        try {
            // Every cname= token in the dump names an owner, and the first one containing
            // setupwraith answers true at once.
            Matcher m = WIFI_OWNER.matcher(sh.run("dumpsys wifi"));
            boolean other = false;
            while (m.find()) {
                if (m.group(1).contains("setupwraith")) return true;
                other = true;
            }
            // For a dump with cname=com.a and cname=com.b, other becomes true and the answer is
            // false; with no cname match at all the answer is true.
            return !other; // no other owner reported
        } catch (AdbException unreadable) {
            // Callers then treat SetupWraith as holding Wi-Fi: analyze marks it "wifi" and
            // takeHomeFully answers WIFI_HELD.
            return true; // assume it does when the dump cannot be read
        }
    }

    private Set<String> inputHardwarePackages() throws AdbException {
        String dump = sh.run(PERMISSION_DUMP);
        // The permission's own record is checked before parsing, because an answer without it
        // would parse to an empty requester set and leave the HDMI input apps unprotected.
        if (!dump.contains(PERMISSION_RECORD)) {
            // The query answered, but not with the permission record.
            throw new AdbException("the TV did not say which apps drive its " +
                    "HDMI inputs, so that check could not run. Restart the TV and try again.");
        }
        return requesters(dump, TV_INPUT_HARDWARE);
    }

    /** Only real requests count: the same text under "install permissions:" is a grant, not ownership. */
    static Set<String> requesters(String dump, String permission) {
        // Walks the dump line by line, tracking the current package section and whether the walk
        // is inside that section's requested-permissions block.
        Set<String> found = new HashSet<>();
        String pkg = null;
        boolean inRequested = false;
        int len = dump.length();
        // p moves past each newline; when no newline remains, the last line runs to the end of the
        // dump and p jumps to len, which ends the loop.
        for (int p = 0; p < len; ) {
            int nl = dump.indexOf('\n', p);
            String line = nl < 0 ? dump.substring(p) : dump.substring(p, nl);
            p = nl < 0 ? len : nl + 1;
            Matcher m = PACKAGE_HEADER.matcher(line);
            // A new package header resets the block flag, so a request listed under one package is
            // never credited to the next one.
            if (m.find()) { pkg = m.group(1); inRequested = false; }
            else if (line.contains("requested permissions:")) inRequested = true;
            else if (PERMISSIONS_END.matcher(line).find()) inRequested = false;
            else if (inRequested && pkg != null && line.contains(permission)) found.add(pkg);
        }
        // Example: "Package [com.a]", "requested permissions:", "
        // android.permission.TV_INPUT_HARDWARE" adds com.a, while the same permission appearing
        // only after "install permissions:" adds nothing.
        return found;
    }

    // ---- analysis ----

    /**
     * Build the full decision table: what each package is, whether it may be
     * touched, and what to do by default. Hard protections come from the
     * device itself (home launcher, HDMI/CEC handlers) and from CorePackages.
     */
    public List<CleanItem> analyze() throws AdbException {
        // The set keeps pm's listing order, so items stay in that order until the final sort.
        Set<String> installed = installedPackages();
        if (installed.isEmpty()) {
            // Never let protection logic run against an empty list: every app
            // is then "not installed", everything reads as safe, and it'd go.
            throw new AdbException("the TV listed no apps (pm list packages answered nothing)");
        }
        Set<String> disabled = disabledPackages();
        // The third-party list is trusted only when it includes this app
        Set<String> sideloaded = parsePackages(sh.run("pm list packages -3 --user 0"));
        // When this app is missing from the -3 list, the list is emptied, so no package counts as
        // third-party and every package unknown to the knowledge base becomes "untested".
        if (!sideloaded.contains(OUR_PKG)) sideloaded.clear();
        String home = homeOwner();

        // Every package claiming the home screen, plus the current home
        Set<String> homeApps = new HashSet<>();
        // Every component line from the home resolver contributes its package.
        for (String c : homeClaims()) homeApps.add(packageOf(c));
        // When the resolver names no claimant at all, KNOWN_LAUNCHERS are protected instead, so a
        // failed query still leaves the usual launchers untouched.
        if (homeApps.isEmpty()) homeApps.addAll(Arrays.asList(CorePackages.KNOWN_LAUNCHERS));
        // The current owner is added unless the resolver answered with the system chooser,
        // "android", or with nothing.
        if (!home.isEmpty() && !home.equals("android")) homeApps.add(home);
        homeApps.remove(OUR_PKG);

        // Apps providing TV inputs or requesting the TV input hardware permission
        Set<String> handlers = servicePackages("android.media.tv.TvInputService");
        // servicePackages returns a fresh set, so adding to it stays local; inputHardwarePackages
        // throws when the permission record is missing, so analyze fails rather than returning a
        // list without input protection.
        handlers.addAll(inputHardwarePackages());

        // Apps handling the settings and live-channel intents
        Set<String> tvSettings = activityPackages("-a android.settings.SETTINGS");
        Set<String> liveTv = activityPackages("-a android.intent.action.VIEW -t vnd.android.cursor.item/channel");

        // Because && short-circuits, the Wi-Fi dump is read only when SetupWraith is installed.
        boolean owns = installed.contains("com.google.android.tungsten.setupwraith") && setupwraithOwnsWifi();

        List<CleanItem> items = new ArrayList<>();
        for (String pkg : installed) {
            if (pkg.equals(OUR_PKG)) continue;
            KnowledgeBase.Rec r = kb.recommend(pkg);
            // protectReason checks its rules in a fixed order, so a core launcher reads "core",
            // not "home"; a package with no reason that the knowledge base does not know and that
            // is not third-party then gets "untested".
            String protect = protectReason(pkg, homeApps, handlers, tvSettings, liveTv, owns);
            // Unknown to the knowledge base and not third-party: leave it alone.
            if (protect == null && r.level == KnowledgeBase.Level.UNKNOWN && !sideloaded.contains(pkg))
                protect = "untested";
            // isDisabled comes from the -d listing, so an item that is already off is shown as
            // disabled and is never recommended.
            boolean isDisabled = disabled.contains(pkg);
            // Recommend only unprotected, enabled system apps that are known safe to turn off
            boolean recommended = protect == null && !isDisabled && !sideloaded.contains(pkg)
                    && (r.level == KnowledgeBase.Level.ON
                     || (TV_NEVER_NEEDS.contains(pkg) && widelyDisabled(r)));
            // When the knowledge base has no note, the package name itself serves as the
            // description.
            String blurb = r.note != null && !r.note.isEmpty() ? r.note : pkg;
            // recommended is true for an enabled, unprotected system app at level ON, or for a
            // TV_NEVER_NEEDS member with wide off votes; for example, com.android.egg with
            // votesOff 6 and votesKeep 1 qualifies even when its level is not ON.
            items.add(new CleanItem(pkg, blurb, r.category, r.votesOff, r.votesKeep, isDisabled, recommended, protect));
        }
        Collections.sort(items, COMPARATOR);
        return items;
    }

    static boolean widelyDisabled(KnowledgeBase.Rec r) {
        // Needs at least five off votes and at least five times as many off votes as keep votes:
        // 10 off and 2 keep passes (10 >= 10), 10 off and 3 keep fails (10 < 15), and 4 off always
        // fails.
        return r.votesOff >= 5 && r.votesOff >= 5 * r.votesKeep;
    }

    private static final Comparator<CleanItem> COMPARATOR = new Comparator<CleanItem>() {
        public int compare(CleanItem a, CleanItem b) {
            // Recommended items come first, then higher off votes, then package name, so a
            // recommended item with 2 off votes still precedes an unrecommended one with 50.
            if (a.recommended != b.recommended) return a.recommended ? -1 : 1;
            if (a.votesOff != b.votesOff) return b.votesOff - a.votesOff;
            return a.pkg.compareTo(b.pkg);
        }
    };

    private String protectReason(String pkg, Set<String> homeApps, Set<String> handlers,
                                 Set<String> tvSettings, Set<String> liveTv, boolean owns) {
        // The first matching rule wins, and its short word becomes the item's protect reason; null
        // means the package may be touched.
        if (CorePackages.isCore(pkg)) return "core";
        if (homeApps.contains(pkg)) return "home";
        if (handlers.contains(pkg)) return "input";
        if (tvSettings.contains(pkg) || liveTv.contains(pkg)) return "handler";
        // SetupWraith is protected only while setupwraithOwnsWifi reported ownership when analyze
        // ran.
        if (pkg.equals("com.google.android.tungsten.setupwraith") && owns) return "wifi";
        // The name test applies anywhere in the package name and ignores case, so a package whose
        // name contains keyboard or bluetooth is protected even without a knowledge-base entry.
        if (ESSENTIAL_NAME.matcher(pkg).matches()) return "essential";
        return null;
    }

    /**
     * Wrapped in .* on both ends and used with matches, so each alternative acts as a substring
     * test; literal dots are escaped.
     */
    private static final Pattern ESSENTIAL_NAME = Pattern.compile(
        "(?i).*(tvinput|tvcenter|livetv|\\.tv\\.live|inputservice|hdmi|tvsettings|tv\\.settings|"
        + "inputmethod|\\.ime\\b|keyboard|latin|bluetooth|\\.bt\\.|remote|rcu|"
        + "com\\.android\\.vending|com\\.google\\.android\\.gms|com\\.google\\.android\\.gsf|"
        + "launcher|tvlauncher|setupwizard|globalkey|keyhandler|partnercustomizer).*");

    // ---- apply ----

    public interface Progress {
        /**
         * Called once per item in list order, with applied false for skipped protected items and
         * done counting from 1 up to total.
         */
        void step(String pkg, boolean applied, int done, int total);
    }

    /**
     * Disable every unprotected item for the primary user. This is a toggle
     * rather than a removal.
     *
     * Returns the packages that did NOT end up disabled, read back from the device.
     */
    public List<String> apply(List<CleanItem> items, Progress prog) throws AdbException {
        int done = 0, total = items.size();
        for (CleanItem it : items) {
            // Items whose isProtected answers true get no pm command and are only reported to
            // prog.
            boolean go = !it.isProtected();
            // pm disable-user turns the package off for the primary user only, which the pm enable
            // in restore reverses.
            if (go) sh.run("pm disable-user --user 0 " + it.pkg);
            if (prog != null) prog.step(it.pkg, go, ++done, total);
        }
        // Verify against the device.
        Set<String> now = disabledPackages();
        List<String> pinned = new ArrayList<>();
        for (CleanItem it : items) {
            // Every item is checked, protected ones included, so a protected package that stayed
            // enabled is also in the returned list.
            if (!now.contains(it.pkg)) pinned.add(it.pkg);
        }
        return pinned;
    }

    /**
     * Re-enable every package the record says WE disabled, then give back the
     * home screen, DNS and ADB window settings we changed. Returns the packages
     * of ours that are still disabled; only those stay on the record.
     */
    public List<String> restore(UndoRecord rec) throws AdbException {
        // Only packages that are both disabled now and recorded as disabled by this app are
        // enabled, so packages disabled in other ways stay off.
        for (String p : disabledPackages()) {
            if (rec.disabledByUs(p)) sh.run("pm enable " + p);
        }
        // Keep what is still disabled on the record so a retry can reach it
        List<String> done = new ArrayList<>();
        // The disabled list is read again after enabling, and only recorded packages that are
        // still off are kept; the three record lists are then cut down to that set.
        for (String p : disabledPackages()) if (rec.disabledByUs(p)) done.add(p);
        Collections.sort(done);
        rec.disabled.retainAll(done);
        rec.legacyEnabled.retainAll(done);
        rec.homeDisabled.retainAll(done);
        // The home fields are cleared only when giveHomeBack succeeds, so a failed handover keeps
        // homeTaken and homeBefore for a later try.
        if (rec.homeTaken && giveHomeBack(rec.homeBefore)) {
            rec.homeTaken = false;
            rec.homeBefore = "";
        }
        if (rec.dnsChanged) { // only what we wrote
            // putSetting deletes the key when the recorded value is empty, so a setting that did
            // not exist before is removed rather than written as an empty value.
            putSetting("private_dns_mode", rec.dnsModeBefore);
            putSetting("private_dns_specifier", rec.dnsHostBefore);
            rec.dnsChanged = false;
            rec.dnsModeBefore = "";
            rec.dnsHostBefore = "";
        }
        restoreAdbWindow(rec);
        return done;
    }

    // ---- home screen ----

    /** True when this app owns "press Home". */
    public boolean isHome() throws AdbException {
        return homeOwner().equals(OUR_PKG);
    }

    /**
     * Make this app the home activity, recording the previous one first.
     * Returns true only when the change took effect.
     */
    public boolean takeHome(UndoRecord rec, Runnable saved) throws AdbException {
        String was = homeComponent();
        // Returns early, without touching the record, when this app already owns home.
        if (packageOf(was).equals(OUR_PKG)) return true;
        // first is true when no earlier takeover is on record; only then is the record cleared
        // after a failure, so an earlier takeover's saved launcher survives.
        boolean first = !rec.homeTaken;
        // A system-chooser answer is recorded as the empty string, so a later giveHomeBack has no
        // specific component to prefer and falls back to known launchers.
        rec.rememberHome(packageOf(was).equals("android") ? "" : was);
        // saved runs after the record changes and before the device changes, so the caller can
        // persist undo state ahead of the command.
        if (saved != null) saved.run();
        sh.run("cmd package set-home-activity " + HOME_COMPONENT);
        // The outcome is read back through isHome rather than taken from the command's output.
        if (!isHome()) {
            if (first) { rec.homeTaken = false; rec.homeBefore = ""; }
            return false;
        }
        return true;
    }

    /**
     * Hand the home screen to another launcher: the given component first, then
     * the known launchers, then any other claimant. Returns true once we no
     * longer hold home.
     */
    public boolean giveHomeBack(String component) throws AdbException {
        // When this app no longer holds home, there is nothing to hand back, and that counts as
        // success.
        if (!isHome()) return true;
        List<String> rows = homeClaims();
        List<String> candidates = new ArrayList<>();
        // The requested component is used only while it still claims home, so a launcher that has
        // since been disabled is skipped.
        if (component != null && rows.contains(component)) candidates.add(component);
        // KNOWN_LAUNCHERS are added in array order, each with all of its claiming rows.
        for (String p : CorePackages.KNOWN_LAUNCHERS)
            for (String r : rows) if (packageOf(r).equals(p) && !candidates.contains(r)) candidates.add(r);
        for (String r : rows) {
            String p = packageOf(r);
            // The remaining claimants are added, except this app, the listed non-launcher
            // packages, and fallback or factory-test activities.
            if (!p.equals(OUR_PKG) && !NOT_LAUNCHER_PKGS.contains(p)
                    && !NOT_A_LAUNCHER.matcher(r).matches() && !candidates.contains(r))
                candidates.add(r);
        }
        // Each candidate is tried in turn and the device is asked again after each one; the first
        // candidate that takes home ends the loop.
        for (String launcher : candidates) {
            sh.run("cmd package set-home-activity " + launcher);
            if (!isHome()) return true;
        }
        // False when no candidate took home, including when no other launcher claims home at all.
        return false;
    }

    /** Matched against the ACTIVITY of a resolver row, not its package. */
    private static final Pattern NOT_A_LAUNCHER = Pattern.compile("(?i).*(/[^ ]*FallbackHome$|factorytest|factory_test|factorymode).*");

    /** Packages claiming the home category that are not real launchers. */
    private static final Set<String> NOT_LAUNCHER_PKGS = new HashSet<>(Arrays.asList(
        "com.google.android.tungsten.setupwraith",
        "com.android.tv.settings", "com.android.settings", "com.android.provision"));

    /**
     * System apps a TV has no use for. Recommended disabled by default when the
     * knowledge base shows them widely disabled.
     */
    static final Set<String> TV_NEVER_NEEDS = new HashSet<>(Arrays.asList(
        "com.google.android.feedback",
        "com.google.android.syncadapters.calendar",
        "com.android.printspooler",
        "com.android.bips",
        "com.google.android.play.games",
        "com.android.egg",
        "com.android.wallpaperbackup",
        "com.android.wallpaper.livepicker"
    ));

    /** Launchers that need SetupWraith disabled along with them to give up home. */
    static final Set<String> NEEDS_WRAITH_TOO = new HashSet<>(Arrays.asList(
        "com.google.android.apps.tv.launcherx"));

    /**
     * Group 1 is the dump field, group 2 the package and group 3 the activity, which may be
     * written in relative form as ".Main"; the u\d+ part skips the user id.
     */
    private static final Pattern RESUMED = Pattern.compile("(topResumedActivity|ResumedActivity|mCurrentFocus)\\s*[:=]\\s*(?:ActivityRecord|Window)\\{[0-9a-fA-F]+ u\\d+ ([A-Za-z0-9_.]+)/([A-Za-z0-9_.$]+)");

    /**
     * DONE means home is ours; WIFI_HELD means SetupWraith had to stay because it held Wi-Fi; HELD
     * means a launcher could not be disabled or home did not move; ROLLED_BACK means home moved
     * but the later checks failed and the changes were undone.
     */
    public enum Takeover { DONE, WIFI_HELD, HELD, ROLLED_BACK }

    /** What the device shows in front after a Home press. */
    public enum HomeKey { OURS, OTHER, UNKNOWN }

    /** The resumed component named in a dumpsys dump, '' when none. Pure text work. */
    static String resumedComponent(String dump) {
        String best = "";
        // Ranks prefer topResumedActivity (3) over ResumedActivity (2) over mCurrentFocus (1);
        // among equal ranks the first match wins, since only a strictly higher rank replaces it.
        int bestRank = 0;
        Matcher m = RESUMED.matcher(dump == null ? "" : dump);
        while (m.find()) {
            int rank = m.group(1).equals("topResumedActivity") ? 3
                    : m.group(1).equals("ResumedActivity") ? 2 : 1;
            if (rank > bestRank) {
                // A relative activity is expanded with its package, so "com.x/.Main" becomes
                // "com.x/com.x.Main", the same full form as HOME_COMPONENT.
                best = m.group(2) + "/" + (m.group(3).startsWith(".") ? m.group(2) + m.group(3) : m.group(3));
                bestRank = rank;
            }
        }
        return best;
    }

    /** Press Home, then read which activity comes to front, retrying a few times. */
    public HomeKey pressHome() throws AdbException {
        sh.run("input keyevent KEYCODE_HOME");
        String fg = "";
        // Up to six readings, each after homeKeyWaitMs, so roughly three seconds at the default
        // 500 ms.
        for (int attempt = 0; attempt < 6; attempt++) {
            // An interrupt ends only this pause; the interrupt flag is set again so callers can
            // still see it, and the readings go on.
            if (homeKeyWaitMs > 0) try { Thread.sleep(homeKeyWaitMs); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // the activity stack first, the focused window when that says nothing
            fg = resumedComponent(sh.run("dumpsys activity activities | grep -E 'ResumedActivity'"));
            if (fg.isEmpty()) fg = resumedComponent(sh.run("dumpsys window windows | grep -E 'mCurrentFocus'"));
            // Only an exact match with HOME_COMPONENT counts as OURS.
            if (fg.equals(HOME_COMPONENT)) return HomeKey.OURS;
        }
        // The last reading decides: a named other activity gives OTHER, and no reading at all
        // gives UNKNOWN.
        return fg.isEmpty() ? HomeKey.UNKNOWN : HomeKey.OTHER;
    }

    /** Pause before each reading after a Home press. */
    long homeKeyWaitMs = 500;

    /**
     * Whether a launcher may be disabled to take home: never this app, core
     * packages, input handlers, settings or channel handlers, nor a
     * non-launcher home claimant other than SetupWraith.
     */
    static boolean disableAllowed(String pkg, Set<String> handlers, Set<String> routed) {
        // A null or empty package means no launcher is known, so nothing may be disabled.
        if (pkg == null || pkg.isEmpty() || pkg.equals(OUR_PKG)) return false;
        if (CorePackages.isCore(pkg)) return false;
        // takeHomeFully passes its routed set (input services plus permission requesters) as
        // handlers, and its settings and channel handlers as routed.
        if (handlers.contains(pkg) || routed.contains(pkg)) return false;
        // SetupWraith is allowed even though it is in NOT_LAUNCHER_PKGS; the other entries there
        // are never allowed.
        return pkg.equals("com.google.android.tungsten.setupwraith") || !NOT_LAUNCHER_PKGS.contains(pkg);
    }

    /**
     * Take home, disabling the launchers that hold it when a plain takeover
     * does not stick. Rolls back everything it did when anything refuses or
     * the checks afterwards fail. SetupWraith is held while it owns Wi-Fi.
     */
    public Takeover takeHomeFully(UndoRecord rec, Runnable saved) throws AdbException {
        if (isHome()) return Takeover.DONE;
        // What must keep working, read before anything changes
        Set<String> handlers = servicePackages("android.media.tv.TvInputService");
        Set<String> routed = new HashSet<>(handlers);
        routed.addAll(inputHardwarePackages());
        Set<String> tvSettings = activityPackages("-a android.settings.SETTINGS");
        tvSettings.addAll(activityPackages("-a android.intent.action.VIEW -t vnd.android.cursor.item/channel"));
        // The package that answers the settings intent now; after the takeover, the same package
        // must still answer and must stay enabled.
        String settingsPkg = packageOf(firstComponent(
                sh.run("cmd package resolve-activity --brief -a android.settings.SETTINGS")));
        // A plain set-home-activity is tried first, and launchers are disabled only when it does
        // not stick.
        if (takeHome(rec, saved)) return Takeover.DONE;
        // prevConc is the component that kept home after that plain attempt, and it is what
        // rollback hands home back to.
        String prevConc = homeComponent();
        String prevLauncher = packageOf(prevConc);
        Set<String> installed = installedPackages();
        // SetupWraith must go as well only for launchers in NEEDS_WRAITH_TOO, and only while it is
        // installed and still enabled.
        boolean wraithToo = NEEDS_WRAITH_TOO.contains(prevLauncher)
                && installed.contains("com.google.android.tungsten.setupwraith")
                && !disabledPackages().contains("com.google.android.tungsten.setupwraith"); // an already-disabled wraith is no blocker
        // Stops before any disable when SetupWraith would be needed but holds Wi-Fi.
        if (wraithToo && setupwraithOwnsWifi()) return Takeover.WIFI_HELD;
        // proceeding lists every package this call disabled, in order, so rollback re-enables
        // exactly those.
        List<String> proceeding = new ArrayList<>();
        // Up to four rounds, since disabling launcher A can hand home to launcher B, which the
        // next round then disables.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (prevLauncher.isEmpty() || prevLauncher.equals("android")) {
                // no launcher to disable: just claim home
                sh.run("cmd package set-home-activity " + HOME_COMPONENT);
            } else {
                // Rolls back and stops when the owner may not be disabled, or when it is
                // SetupWraith while it holds Wi-Fi.
                if (!disableAllowed(prevLauncher, routed, tvSettings)
                        || (prevLauncher.equals("com.google.android.tungsten.setupwraith") && setupwraithOwnsWifi())) {
                    rollBackHome(rec, saved, proceeding, prevConc);
                    return prevLauncher.equals("com.google.android.tungsten.setupwraith") ? Takeover.WIFI_HELD : Takeover.HELD;
                }
                List<String> doomed = new ArrayList<>();
                doomed.add(prevLauncher);
                // SetupWraith is added once, in the first round that disables a launcher needing
                // it.
                if (wraithToo && !proceeding.contains("com.google.android.tungsten.setupwraith")
                        && !prevLauncher.equals("com.google.android.tungsten.setupwraith"))
                    doomed.add("com.google.android.tungsten.setupwraith");
                // Record for undo BEFORE disabling anything.
                rec.rememberHome(packageOf(prevConc).equals("android") ? "" : prevConc);
                // Because this comes before the disables, giveHomeBackFully can still re-enable
                // these packages if the run stops part of the way through.
                rec.homeDisabled.addAll(doomed);
                if (saved != null) saved.run();
                // Each package joins proceeding once its command has been sent, so rollback
                // re-enables only what was actually sent.
                for (String p : doomed) { sh.run("pm disable-user --user 0 " + p); proceeding.add(p); }
                // Verify against the device, not the exit code.
                Set<String> nowDisabled = disabledPackages();
                boolean confirmed = true;
                // Every doomed package must appear in the disabled list; if one is missing, the
                // call rolls back and answers HELD.
                for (String p : doomed) confirmed = confirmed && nowDisabled.contains(p);
                if (!confirmed) {
                    rollBackHome(rec, saved, proceeding, prevConc);
                    return Takeover.HELD;
                }
                sh.run("cmd package set-home-activity " + HOME_COMPONENT);
            }
            // When home is still not ours, its new owner becomes the next round's target.
            if (isHome()) break;
            prevLauncher = homeOwner();
            // The fourth failed round rolls back everything and answers HELD.
            if (attempt == 3) {
                rollBackHome(rec, saved, proceeding, prevConc);
                return Takeover.HELD;
            }
        }
        // Home is ours. Check that inputs and settings still work before keeping it.
        Set<String> handlersAfter = servicePackages("android.media.tv.TvInputService");
        Set<String> disabledAfter = disabledPackages();
        String settingsAfter = packageOf(firstComponent(
                sh.run("cmd package resolve-activity --brief -a android.settings.SETTINGS")));
        // Home must still be ours, the same package must answer the settings intent, and that
        // package must not be disabled.
        boolean safe = isHome()                                                     // home really held
                && settingsAfter.equals(settingsPkg)                                // settings app answers
                && !disabledAfter.contains(settingsAfter);                          // and stayed enabled
        // Any input service or permission requester that is now disabled fails the check, as does
        // any input service that no longer answers.
        for (String p : routed) if (disabledAfter.contains(p)) safe = false;        // handlers stayed enabled
        for (String p : handlers) if (!handlersAfter.contains(p)) safe = false;     // TV inputs still present
        if (!safe) {
            rollBackHome(rec, saved, proceeding, prevConc);
            return Takeover.ROLLED_BACK;
        }
        return Takeover.DONE;
    }

    /** Re-enable what we disabled and, once nothing of ours stays disabled, give home back. */
    private void rollBackHome(UndoRecord rec, Runnable saved, List<String> proceeding, String prevConc)
            throws AdbException {
        // Enables every package in proceeding, then reads the disabled list once to see which ones
        // came back.
        for (String p : proceeding) sh.run("pm enable " + p);
        // Drop only what actually came back enabled; the rest stays recorded for a retry.
        Set<String> disabledNow = disabledPackages();
        for (String p : proceeding) if (!disabledNow.contains(p)) rec.homeDisabled.remove(p);
        // Home is handed back only when nothing recorded stays disabled; otherwise homeTaken and
        // homeBefore remain so a later giveHomeBackFully can finish.
        if (rec.homeDisabled.isEmpty() && giveHomeBack(prevConc)) {
            rec.homeTaken = false;
            rec.homeBefore = "";
        }
        // saved runs last, so the trimmed record is persisted even when handing home back failed.
        if (saved != null) saved.run();
    }

    /**
     * Re-enable every package disabled to take home, then give home back.
     * Packages still disabled stay on the record for the next attempt. Returns
     * true only when home was handed back.
     */
    public boolean giveHomeBackFully(UndoRecord rec) throws AdbException {
        // Every recorded package is sent pm enable, whether or not it is still off.
        for (String p : rec.homeDisabled) sh.run("pm enable " + p);
        Set<String> disabledNow = disabledPackages();
        // Keep only what is STILL disabled
        List<String> stillDown = new ArrayList<>();
        for (String p : rec.homeDisabled) if (disabledNow.contains(p)) stillDown.add(p);
        rec.homeDisabled.retainAll(stillDown);
        // While any recorded package is still disabled, home stays with this app and giveHomeBack
        // is not tried.
        if (!stillDown.isEmpty()) return false;
        if (giveHomeBack(rec.homeBefore)) { rec.homeTaken = false; rec.homeBefore = ""; return true; }
        return false;
    }

    /**
     * Returns the first line that is exactly one component, or the empty string; a missing
     * settings answer therefore compares as the empty package.
     */
    private static String firstComponent(String output) {
        for (String l : output.split("\\r?\\n")) {
            l = l.trim();
            if (COMPONENT_LINE.matcher(l).matches()) return l;
        }
        return "";
    }

    /**
     * The private DNS host that enableAdGuardDns writes and dnsIsAdGuard compares against.
     */
    public static final String ADGUARD_DNS = "dns.adguard-dns.com";

    /** True when private DNS is set to the AdGuard host. */
    public boolean dnsIsAdGuard() throws AdbException {
        // Both the hostname mode and this host must be set; the host alone under another mode does
        // not count.
        return "hostname".equals(getSetting("private_dns_mode"))
                && ADGUARD_DNS.equals(getSetting("private_dns_specifier"));
    }

    public void enableAdGuardDns(UndoRecord rec, Runnable saved) throws AdbException {
        if (dnsIsAdGuard()) return;
        // The old values are recorded and saved before either setting changes.
        rec.rememberDns(getSetting("private_dns_mode"), getSetting("private_dns_specifier"));
        if (saved != null) saved.run();
        // The specifier first, then switch the mode to use it.
        sh.run("settings put global private_dns_specifier " + ADGUARD_DNS);
        sh.run("settings put global private_dns_mode hostname");
    }

    /** Restore the recorded DNS settings, or opportunistic mode when none were recorded. */
    public void restoreDns(UndoRecord rec) throws AdbException {
        // Without a record, the mode is set to opportunistic and the specifier is left as it is.
        putSetting("private_dns_mode", rec.dnsChanged ? rec.dnsModeBefore : "opportunistic");
        if (rec.dnsChanged) putSetting("private_dns_specifier", rec.dnsHostBefore);
        rec.dnsChanged = false;
        rec.dnsModeBefore = "";
        rec.dnsHostBefore = "";
    }

    // ---- adb connection window ----

    private static final String ADB_WINDOW = "adb_allowed_connection_time";

    public boolean adbKeepsLink() throws AdbException {
        // Only the exact text 0 after cleaning counts as a kept link.
        return "0".equals(getSetting(ADB_WINDOW));
    }

    public void keepAdbLink(UndoRecord rec, Runnable saved) throws AdbException {
        // Returns without recording when the window is already 0, so a second call never
        // overwrites the saved original.
        if (adbKeepsLink()) return;
        rec.rememberAdbWindow(getSetting(ADB_WINDOW));
        if (saved != null) saved.run();
        sh.run("settings put global " + ADB_WINDOW + " 0");
    }

    public void restoreAdbWindow(UndoRecord rec) throws AdbException {
        // Does nothing unless keepAdbLink recorded a change; the recorded value is then written
        // back, or deleted when empty, and the record is cleared.
        if (!rec.adbWindowChanged) return;
        putSetting(ADB_WINDOW, rec.adbWindowBefore);
        rec.adbWindowChanged = false;
        rec.adbWindowBefore = "";
    }

    // ---- shared settings IO ----

    /** A global setting's current value, cleaned by {@link UndoRecord#cleanSetting}. */
    private String getSetting(String key) throws AdbException {
        return UndoRecord.cleanSetting(sh.run("settings get global " + key));
    }

    /** Writes a global setting, or deletes it when the value is empty. */
    private void putSetting(String key, String value) throws AdbException {
        // Values are cleaned here too, so restored values and fresh reads both pass through
        // cleanSetting.
        value = UndoRecord.cleanSetting(value);
        if (value.isEmpty()) sh.run("settings delete global " + key);
        else sh.run("settings put global " + key + " " + value);
    }

    // ---- parsing ----

    private static final Pattern PKG_LINE = Pattern.compile("package:([\\w.]+)");
    /** Same token shape with a slash, which is how --brief prints activities and services. */
    private static final Pattern COMPONENT = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*)/([A-Za-z0-9_.$]+)");
    /** A line holding exactly one component. */
    private static final Pattern COMPONENT_LINE = Pattern.compile("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+");
    /**
     * The same intent as HOME_INTENT, but resolve-activity answers with the single activity that
     * Home would open instead of every claimant.
     */
    private static final String HOME_QUERY = "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME";
    /**
     * The full component this app sets as home and the form pressHome compares against.
     */
    public static final String HOME_COMPONENT = "com.lanlanex.tv/com.lanlanex.tv.MainActivity";
    /** The start of a package's section in the dump: "Package [pkg]". */
    private static final Pattern PACKAGE_HEADER = Pattern.compile("^\\s*Package \\[([^\\]]+)\\]");
    /**
     * Lines that end a requested-permissions block in requesters: the install or runtime
     * permission headings, or a per-user section.
     */
    private static final Pattern PERMISSIONS_END = Pattern.compile("(install|runtime) permissions:|User [0-9]+:");
    // Intent arguments matching home screens
    private static final String HOME_INTENT = "-a android.intent.action.MAIN -c android.intent.category.HOME";
    private static final String OUR_PKG = "com.lanlanex.tv";

    /** The permission held by apps that drive the HDMI inputs. */
    private static final String TV_INPUT_HARDWARE = "android.permission.TV_INPUT_HARDWARE";

    private static final String PERMISSION_DUMP = "dumpsys package permission " + TV_INPUT_HARDWARE;

    /**
     * The heading that the permission dump must contain before requesters runs.
     */
    private static final String PERMISSION_RECORD = "Permission [" + TV_INPUT_HARDWARE + "]";

    /**
     * Each cname= value names a Wi-Fi owner; \S* may match an empty name, which still counts as
     * some other owner.
     */
    private static final Pattern WIFI_OWNER = Pattern.compile("cname=(\\S*)");

    private static String packageOf(String component) {
        // No slash, or a slash at index 0, gives the empty string, so "com.x" and "/x" both map to
        // "".
        int slash = component == null ? -1 : component.indexOf('/');
        return slash > 0 ? component.substring(0, slash) : "";
    }

    private static Set<String> parsePackages(String listing) {
        // LinkedHashSet keeps pm's order and drops repeated lines.
        Set<String> out = new LinkedHashSet<>();
        Matcher m = PKG_LINE.matcher(listing);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static Set<String> componentPackages(String listing) {
        // Only the package before each slash is kept; unlike COMPONENT_LINE, this pattern also
        // finds tokens inside longer lines.
        Set<String> out = new HashSet<>();
        Matcher m = COMPONENT.matcher(listing);
        while (m.find()) out.add(m.group(1));
        return out;
    }
}
