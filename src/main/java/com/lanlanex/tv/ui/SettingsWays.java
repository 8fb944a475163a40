package com.lanlanex.tv.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The class-name pieces of the settings screens, as TV and phone settings packages name them. */
public final class SettingsWays {
    private SettingsWays() {}

    /** One activity of a settings package. */
    public static final class Screen {
        final String pkg, name;
        final boolean launchable;
        public Screen(String pkg, String name, boolean launchable) {
            this.pkg = pkg; this.name = name; this.launchable = launchable;
        }
    }

    public static final String[] SCREENSAVER = {"DaydreamActivity", "ScreensaverActivity", "DreamSettings", "Daydream", "Screensaver"};
    public static final String[] OVERLAY = {"OverlaySettingsActivity", "SystemAlertWindow", "DrawOverlay", "ManageOverlay", "Overlay"};
    public static final String[] ACCESSIBILITY = {"AccessibilityActivity", "AccessibilitySettings", "Accessibility"};
    public static final String[] ABOUT = {"AboutActivity", "DeviceInfoSettings", "DeviceInfo", "About"};
    public static final String[] DEVELOPER = {"DevelopmentActivity", "DevelopmentSettings", "DeveloperOptions", "Development"};

    /**
     * The launchable screens whose class name (without its package) holds one of the names,
     * in the order of the names; each screen once.
     */
    public static List<Screen> named(List<Screen> screens, String... names) {
        List<Screen> out = new ArrayList<>();
        for (String piece : names) {
            String want = piece.toLowerCase(Locale.ROOT);
            for (Screen s : screens) {
                String simple = s.name.substring(s.name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                if (s.launchable && simple.contains(want) && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }
}
