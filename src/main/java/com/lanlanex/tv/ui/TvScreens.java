package com.lanlanex.tv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Launching and probing the system settings screens a feature needs.
 *
 * Each screen is a list of candidate intents in priority order: fixed
 * components and implicit settings actions, plus explicit components for the
 * settings activities discovered on this device whose names match the ones
 * listed in {@link SettingsWays}.
 */
public final class TvScreens {

    /** The Android TV settings package. */
    private static final String TV_SETTINGS = "com.android.tv.settings";

    private TvScreens() {}

    /**
     * Starts the first intent that launches without an error and returns
     * whether any of them did.
     */
    public static boolean open(Context context, List<Intent> intents) {
        for (Intent intent : intents) {
            try {
                // Starting an activity from a non-Activity context needs NEW_TASK; the flag is
                // added to the caller's intent object itself.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                continue;
            }
        }
        return false;
    }

    /** Whether any of these intents resolves to an exported activity. */
    public static boolean has(Context context, List<Intent> intents) {
        PackageManager pm = context.getPackageManager();
        for (Intent intent : intents) {
            try {
                ResolveInfo ri = pm.resolveActivity(intent, 0);
                // A match that is not exported counts as absent; enabled state and required
                // permission are not checked here.
                if (ri != null && ri.activityInfo != null && ri.activityInfo.exported) return true;
            } catch (Exception ex) {
                // try the next one
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Discovery of the settings activities on this device
    // ---------------------------------------------------------------------

    /**
     * Every activity of the settings packages on this device: the TV settings
     * package, the packages answering the settings action, and the phone
     * settings package. Each is marked launchable when it is exported, enabled
     * and needs no permission.
     */
    private static List<SettingsWays.Screen> screens(final Context context) {
        PackageManager pm = context.getPackageManager();
        // Insertion order sets scan order, with TV settings first and phone settings last, and
        // repeats are dropped; the package answering ACTION_SETTINGS is often com.android.settings
        // itself.
        Set<String> packages = new LinkedHashSet<>();
        packages.add(TV_SETTINGS);
        try {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Settings.ACTION_SETTINGS), 0)) {
                if (ri.activityInfo != null) packages.add(ri.activityInfo.packageName);
            }
        } catch (Exception ex) {
            // keep the packages gathered so far
        }
        // Added after the query so it is scanned even if the query threw.
        packages.add("com.android.settings");

        List<SettingsWays.Screen> out = new ArrayList<>();
        for (String pkg : packages) {
            try {
                // Throws for a package that is absent or not visible to this app; that package is
                // skipped.
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                if (pi.activities == null) continue;
                for (ActivityInfo info : pi.activities) {
                    // Every activity is recorded, launchable or not, together with its flag.
                    out.add(new SettingsWays.Screen(pkg, info.name,
                            info.exported && info.enabled && info.permission == null));
                }
            } catch (Exception ex) {
                // package gone or not queryable: skip it, try the rest
            }
        }
        return out;
    }

    /** Appends explicit intents for the discovered screens matching these names. */
    private static void addNamed(Context context, List<Intent> out, String... names) {
        // Each call rescans all settings packages.
        for (SettingsWays.Screen screen : SettingsWays.named(screens(context), names)) {
            out.add(new Intent().setClassName(screen.pkg, screen.name));
        }
    }

    // ---------------------------------------------------------------------
    // The screens themselves, each as candidate intents in priority order.
    // ---------------------------------------------------------------------

    /** Screensaver — the TV settings daydream screen first. */
    public static List<Intent> screensaver(Context context) {
        List<Intent> intents = new ArrayList<>();
        // Fixed component first; where the device lacks it, open() moves on to the next candidate.
        intents.add(new Intent().setClassName(TV_SETTINGS,
                "com.android.tv.settings.device.display.daydream.DaydreamActivity"));
        addNamed(context, intents, SettingsWays.SCREENSAVER);
        intents.add(new Intent(Settings.ACTION_DREAM_SETTINGS));
        return intents;
    }

    /** "Display over other apps" — this package's own page first. */
    public static List<Intent> overlay(Context context) {
        List<Intent> intents = new ArrayList<>();
        // The package URI narrows the page to this app; the bare action below opens the full list.
        intents.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
        intents.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        addNamed(context, intents, SettingsWays.OVERLAY);
        return intents;
    }

    /** One accessibility service's settings page, falling back to the accessibility list. */
    public static List<Intent> accessibility(Context context, String serviceId) {
        List<Intent> intents = new ArrayList<>();
        // The service id goes in as a string extra.
        intents.add(new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                .putExtra(Intent.EXTRA_COMPONENT_NAME, serviceId));
        intents.add(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        addNamed(context, intents, SettingsWays.ACCESSIBILITY);
        return intents;
    }

    /** About (device info). */
    public static List<Intent> about(Context context) {
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
        addNamed(context, intents, SettingsWays.ABOUT);
        return intents;
    }

    /** Developer options. */
    public static List<Intent> developer(Context context) {
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        addNamed(context, intents, SettingsWays.DEVELOPER);
        return intents;
    }

    /** Wi-Fi, falling back to the wireless settings. */
    public static List<Intent> network() {
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(Settings.ACTION_WIFI_SETTINGS));
        intents.add(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        return intents;
    }

    /** Manage installed applications, falling back to the settings front page. */
    public static List<Intent> apps() {
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        intents.add(new Intent(Settings.ACTION_SETTINGS));
        return intents;
    }

    /** The system settings front page. */
    public static List<Intent> front() {
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(Settings.ACTION_SETTINGS));
        return intents;
    }
}
