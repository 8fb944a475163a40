/*
 * Tracks which packages were disabled, whether a home component was taken, and the prior DNS and
 * adbWindow values, so that each change can be reversed. serialize() writes line-based key=value
 * text headed by MAGIC. parse() reads that text back, re-checking every value against the same
 * patterns. The remember methods keep only the first prior value they are given.
 */
package com.lanlanex.tv.clean;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Undo state for Clean operations. Values are validated before they can be
 * replayed; the legacy JSON format with only a package list is also read. */
public final class UndoRecord {
    /**
     * LinkedHashSet keeps insertion order, so serialize writes packages in the order they were
     * added.
     */
    public final Set<String> disabled = new LinkedHashSet<>();
    public final Set<String> legacyEnabled = new LinkedHashSet<>();
    public boolean homeTaken;
    public String homeBefore = "";
    public final Set<String> homeDisabled = new LinkedHashSet<>();
    public boolean dnsChanged;
    public String dnsModeBefore = "";
    public String dnsHostBefore = "";
    public boolean adbWindowChanged;
    public String adbWindowBefore = "";

    /**
     * Empty only when no set holds a package and no flag is set; prior-value strings alone do not
     * count.
     */
    public boolean isEmpty() {
        return disabled.isEmpty() && legacyEnabled.isEmpty()
                && homeDisabled.isEmpty() && !homeTaken && !dnsChanged
                && !adbWindowChanged;
    }
    public void rememberAdbWindow(String before) {
        // Only the first call stores a value, so the setting from before the first change survives
        // later calls; cleanSetting turns an unusable value into "".
        if (adbWindowChanged) return; adbWindowChanged = true;
        adbWindowBefore = cleanSetting(before);
    }

    public boolean disabledByUs(String pkg) {
        return disabled.contains(pkg) || legacyEnabled.contains(pkg)
                || homeDisabled.contains(pkg);
    }
    private static final String MAGIC = "lanlanex-undo 2";
    /**
     * A name needs at least one dot: "com.a" passes, "android" alone does not, and spaces or
     * commas never pass, which keeps the comma-joined lists splittable.
     */
    private static final Pattern PKG = Pattern.compile(
            "[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    /**
     * package/class form such as "com.a/.Main", with $ allowed only after the slash.
     */
    private static final Pattern COMPONENT = Pattern.compile(
            "[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+");
    /**
     * 1 to 253 letters, digits, dots or dashes; without spaces, '=' or line breaks a value cannot
     * break the key=value lines.
     */
    private static final Pattern HOST = Pattern.compile(
            "[A-Za-z0-9.-]{1,253}");
    private static final Pattern LEGACY_ENABLED = Pattern.compile(
            "\"enabled\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    public void rememberHome(String component) {
        if (homeTaken) return; homeTaken = true;
        // A null or non-matching component is stored as "", yet homeTaken still becomes true.
        homeBefore = component != null && COMPONENT.matcher(component).matches()
                ? component : "";
    }
    public void rememberDns(String mode, String host) {
        if (dnsChanged) return; dnsChanged = true;
        dnsModeBefore = cleanSetting(mode); dnsHostBefore = cleanSetting(host);
    }

    public String serialize() {
        StringBuilder out = new StringBuilder(MAGIC).append('\n');
        out.append("disabled=").append(join(disabled)).append('\n');
        out.append("legacyEnabled=").append(join(legacyEnabled)).append('\n');
        out.append("homeTaken=").append(homeTaken).append('\n');
        out.append("homeBefore=").append(homeBefore).append('\n');
        out.append("homeDisabled=").append(join(homeDisabled)).append('\n');
        out.append("dnsChanged=").append(dnsChanged).append('\n');
        out.append("dnsModeBefore=").append(dnsModeBefore).append('\n');
        out.append("dnsHostBefore=").append(dnsHostBefore).append('\n');
        out.append("adbWindowChanged=").append(adbWindowChanged).append('\n');
        out.append("adbWindowBefore=").append(adbWindowBefore).append('\n');
        return out.toString();
    }

    public static UndoRecord parse(String raw) {
        UndoRecord record = new UndoRecord();
        if (raw == null) return record;
        String text = raw.trim();
        if (text.startsWith("{")) {
            // Legacy JSON format: only the "enabled" package list is read.
            Matcher list = LEGACY_ENABLED.matcher(text);
            // Only the first "enabled" array is read, and only quoted names that match PKG are
            // kept.
            if (list.find()) {
                Matcher names = QUOTED.matcher(list.group(1));
                while (names.find()) addPackage(record.legacyEnabled,
                        names.group(1));
            }
            return record;
        }
        // Text that is neither JSON nor headed by MAGIC yields an empty record.
        if (!text.startsWith(MAGIC)) return record;
        // Each line splits at its first '='. Lines without one, including the MAGIC header, and
        // lines starting with '=' are skipped. A repeated key overwrites the earlier value or adds
        // to the set.
        for (String line : text.split("\\r?\\n")) {
            int split = line.indexOf('=');
            if (split <= 0) continue;
            String key = line.substring(0, split);
            String value = line.substring(split + 1).trim();
            switch (key) {
                case "disabled":
                    // An empty value splits into one empty item, which addPackage rejects, so an
                    // empty list stays empty.
                    for (String item : value.split(",")) {
                        addPackage(record.disabled, item);
                    }
                    break;
                case "legacyEnabled":
                    for (String item : value.split(",")) {
                        addPackage(record.legacyEnabled, item);
                    }
                    break;
                case "homeTaken":
                    // Only the exact text "true" sets a flag; anything else reads as false.
                    record.homeTaken = "true".equals(value); break;
                case "homeDisabled":
                    for (String item : value.split(",")) {
                        addPackage(record.homeDisabled, item);
                    }
                    break;
                case "homeBefore":
                    record.homeBefore = COMPONENT.matcher(value).matches()
                            ? value : ""; break;
                case "dnsChanged":
                    record.dnsChanged = "true".equals(value); break;
                case "dnsModeBefore":
                    record.dnsModeBefore = cleanSetting(value); break;
                case "dnsHostBefore":
                    record.dnsHostBefore = cleanSetting(value); break;
                case "adbWindowChanged":
                    record.adbWindowChanged = "true".equals(value); break;
                case "adbWindowBefore":
                    record.adbWindowBefore = cleanSetting(value); break;
                default:
                    break;
            }
        }
        return record;
    }

    private static void addPackage(Set<String> target, String value) {
        String pkg = value == null ? "" : value.trim();
        if (PKG.matcher(pkg).matches()) target.add(pkg);
    }
    static String cleanSetting(String value) {
        String v = value == null ? "" : value.trim();
        // " off " becomes "off"; "null", "" and "a b" become "", the first by the literal check
        // and the others by failing HOST.
        if (v.equals("null") || !HOST.matcher(v).matches()) return "";
        return v;
    }

    /**
     * Joins with commas and no spaces; an empty set gives "", so the line reads "disabled=".
     */
    private static String join(Set<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }
}
