/*
 * Decides whether a package name belongs to the protected core set: it must fully match CORE and
 * not match the CORE_OK exceptions. It also holds launcher package names and one setup package
 * name as constants for other code.
 */
package com.lanlanex.tv.clean;

import java.util.regex.Pattern;

/** Core framework and provider packages that must never be offered for
 * disabling, whatever the knowledge base says. */
public final class CorePackages {
    private CorePackages() {}

    /**
     * Matches whole names only. The com(.google)?.android group covers both the com.android and
     * com.google.android form of each listed name, and the overlay modules and providers entries
     * accept any suffix.
     */
    private static final Pattern CORE = Pattern.compile(
            "^(android"
                    + "|android\\.ext\\.(services|shared)"
                    + "|com\\.android\\.sdksandbox"
                    + "|com\\.android\\.location\\.fused"
                    + "|com\\.android\\.systemui"
                    + "|com\\.android\\.shell"
                    + "|com\\.android\\.phone"
                    + "|com\\.android\\.settings"
                    + "|com\\.android\\.tv\\.settings"
                    + "|com\\.(google\\.)?android\\.(permissioncontroller"
                    + "|packageinstaller|ext\\.services|ext\\.shared"
                    + "|modulemetadata)"
                    + "|com\\.google\\.android\\.overlay\\.modules.*"
                    + "|com\\.android\\.providers\\..*"
                    + "|com\\.cltv\\.mal"
                    + "|com\\.mediatek\\.(tis|tv\\.service|tv\\.agent))$");
    // Providers exempt from the core guard: calendar, contacts, user
    // dictionary and blocked numbers.
    private static final Pattern CORE_OK = Pattern.compile(
            "^com\\.android\\.providers\\.(calendar|contacts|userdictionary"
                    + "|blockednumber)$");

    /**
     * com.android.providers.media matches CORE but not CORE_OK, so it is core;
     * com.android.providers.contacts matches both, so it is not.
     */
    public static boolean isCore(String pkg) {
        return CORE.matcher(pkg).matches() && !CORE_OK.matcher(pkg).matches();
    }

    // Known TV launcher packages.
    public static final String[] KNOWN_LAUNCHERS = {
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher",
            "com.mitv.tvhome"
    };

    public static final String SETUPWRAITH =
            "com.google.android.tungsten.setupwraith";
}
