package com.lanlanex.tv.care;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pure logic behind the care flow — no Android calls, no device reads. It builds
 * the commands to run, reads their output, and words the lines the viewer sees.
 */
public final class CarePlan {
    private CarePlan() {}

    /** Shell command that asks the system to trim app caches. */
    public static final String TRIM_COMMAND = "pm trim-caches 999999999999999";

    /** Freed memory below this is not worth reporting. */
    private static final long WORTH_SAYING = 8L * 1024 * 1024;

    private static final Pattern CONNECTED_TO = Pattern.compile("(?i)connected to \"([^\"]*)\"");
    private static final Pattern WIFI_INFO_SSID = Pattern.compile("mWifiInfo SSID: \"?([^\",]*)\"?,");
    // A saved network is a row that opens with its Network Id — anything else in the
    // listing (a header, blank space) opens with a word instead.
    private static final Pattern NETWORK_LINE = Pattern.compile("(?m)^\\s*\\d+\\s+\\S");

    /**
     * The SSID Wi-Fi has actually joined, or "" when it has not joined one.
     * @param stateReport "dumpsys wifi" output
     */
    public static String connectedSsid(String stateReport) {
        // A null report reads as not joined, the same as an empty one.
        if (stateReport == null) return "";
        Matcher m = CONNECTED_TO.matcher(stateReport);
        // The first "connected to" line wins. The match is case-insensitive, and the name between
        // the quotes may be empty.
        if (m.find()) return m.group(1).trim();
        // Otherwise mWifiInfo names the current network, but it only counts when the
        // report also says the connection is up.
        Matcher wi = WIFI_INFO_SSID.matcher(stateReport);
        // Placeholder names are skipped and the next mWifiInfo line is tried, so a real name later
        // in the report still counts.
        while (wi.find()) {
            String ssid = wi.group(1).trim();
            if (ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("<none>")) continue;
            // The connection check looks at the whole report, not at the text near this SSID.
            if (stateReport.contains("state: CONNECTED")
                    || stateReport.contains("Supplicant state: COMPLETED")) {
                return ssid;
            }
        }
        return "";
    }

    /** True when the report says the Wi-Fi radio itself is off. */
    public static boolean wifiOff(String stateReport) {
        if (stateReport == null) return false;
        String s = stateReport.toLowerCase(Locale.ROOT);
        return s.contains("wifi is disabled") || s.contains("wi-fi is disabled");
    }

    /** -1 when the listing is not a listing — it never reads as zero then. */
    public static int savedNetworks(String networkList) {
        // A listing needs its "Network Id" header. The header row itself opens with a word, so it
        // is never counted.
        if (networkList == null) return -1;
        if (networkList.contains("Network Id")) {
            int n = 0;
            Matcher m = NETWORK_LINE.matcher(networkList);
            while (m.find()) n++;
            return n;
        }
        // "no networks" is an honest zero: the listing was read, and it is empty.
        return networkList.toLowerCase(Locale.ROOT).contains("no networks") ? 0 : -1;
    }

    public static String size(long bytes, boolean ar) {
        // For example, 1536 bytes gives "2 KB", 5,000,000 bytes gives "5 MB", and 1,610,612,736
        // bytes gives "1.5 GB". Negative amounts show as "0 KB".
        double kb = bytes / 1024.0, mb = kb / 1024.0, gb = mb / 1024.0;
        String number, unit;
        // Locale.ROOT keeps the decimal point a "." whatever the device locale is.
        if (gb >= 1.0)      { number = String.format(Locale.ROOT, "%.1f", gb); unit = "GB"; }
        else if (mb >= 1.0) { number = String.valueOf(Math.round(mb));          unit = "MB"; }
        else                { number = String.valueOf(Math.max(0L, Math.round(kb))); unit = "KB"; }
        return number + " " + unit;   // the unit is never translated
    }

    /**
     * The one sentence the viewer should see after a clean, built only from the
     * measured numbers; amounts too small to matter are left out.
     */
    public static String cleanedLine(long freedAppStorage, long freedMemory, boolean ar) {
        // Storage counts from 1 MB and memory from 8 MB. For example: "Cleaned ✓ 3 MB of storage
        // and 12 MB of memory freed".
        boolean worthDisk = freedAppStorage >= 1024L * 1024;
        boolean worthRam  = freedMemory     >= WORTH_SAYING;
        String out = ar ? "تم التنظيف ✓" : "Cleaned ✓";
        if (worthDisk || worthRam) {
            if (ar) {
                out += " تحرّر " + (worthDisk ? size(freedAppStorage, true) + " من التخزين" : "")
                     + (worthDisk && worthRam ? " و" : "")
                     + (worthRam ? size(freedMemory, true) + " من الذاكرة" : "");
            } else {
                out += " " + (worthDisk ? size(freedAppStorage, false) + " of storage" : "")
                     + (worthDisk && worthRam ? " and " : "")
                     + (worthRam ? size(freedMemory, false) + " of memory" : "")
                     + " freed";
            }
        }
        return out;
    }

    /** Slots 0 to 9 only; anything else gives no command. */
    public static String joinCommand(String apkPath, int slot) {
        // An empty string means there is no command to run.
        if (slot < 0 || slot > 9) return "";
        return helper(apkPath, "join " + slot);
    }

    public static String keepCommand(String apkPath) { return helper(apkPath, "keep"); }

    /** Only a plain .apk path is put in front of the shell. */
    private static String helper(String apkPath, String argument) {
        // The allowed characters include no quote or space, so the path cannot close the single
        // quotes around it. Anything else gives "".
        if (apkPath == null || !apkPath.matches("[A-Za-z0-9_./=~-]+\\.apk")) return "";
        return "CLASSPATH='" + apkPath
                + "' app_process / com.lanlanex.tv.care.WifiJoin " + argument;
    }

    public static final class Join {
        public boolean asked;            // an add was attempted without being refused
        public int saved = -1;           // networks listed after it; -1 when no listing was read
        public String ssid = "";         // the SSID that was asked for
        public String keep = "";         // what the KEEP line said
        public String held = "";         // why the joined entry was set aside, when it was
        public String error = "";        // anything the helper reported as an error
    }

    /**
     * What the helper's output actually says: the saved listing, the join attempt,
     * the keep result and any error.
     */
    public static Join join(String output) {
        Join j = new Join();
        if (output == null) return j;
        // Dropping "\r" keeps it out of the captured SSIDs and states, because "$" matches only
        // before "\n".
        String out = output.replace("\r", "");
        Map<String, String> held = new HashMap<>();

        java.util.regex.Matcher sv = SAVED_LINE.matcher(out);
        int saved = 0;
        while (sv.find()) {
            saved++;
            // The map is keyed by the network id as text. A repeated id keeps its last line.
            // auto=0 outranks whatever state that line reports.
            held.put(sv.group(1),
                    sv.group(2).equals("0") ? "autojoin_off" : sv.group(3));
        }
        // saved stays -1 unless a SAVED line appears, or "NONE" appears anywhere in the output.
        if (saved > 0 || out.contains("NONE")) j.saved = saved;

        java.util.regex.Matcher jn = JOIN_LINE.matcher(out);
        // Only the first JOIN line is read.
        if (jn.find()) {
            j.asked = jn.group(1).equals("ok");
            j.ssid  = jn.group(3).trim();
            String why = held.get(jn.group(2));
            // The reason is recorded only when the listing shows the joined id in some state other
            // than enabled or unknown.
            if (why != null && !why.equals("enabled") && !why.equals("unknown")) j.held = why;
        }
        java.util.regex.Matcher kp = KEEP_LINE.matcher(out);
        if (kp.find()) j.keep = kp.group(1).trim();
        // A kept network counts as asked for.
        if (j.keep.equals("ok") || j.keep.equals("late")) j.asked = true;
        java.util.regex.Matcher er = ERROR_LINE.matcher(out);
        if (er.find()) j.error = er.group(1).trim();
        else if (j.saved < 0 && !out.trim().isEmpty()) {
            String first = out.trim().split("\n")[0];
            j.error = first.length() > 80 ? first.substring(0, 80) : first;
        }
        return j;
    }

    private static final Pattern SAVED_LINE =
            Pattern.compile("(?m)^SAVED (-?\\d+) auto=([01]) state=(\\S+) ssid=(.*)$");
    private static final Pattern JOIN_LINE =
            Pattern.compile("(?m)^JOIN (ok|refused) (-?\\d+) ssid=(.*)$");
    private static final Pattern KEEP_LINE = Pattern.compile("(?m)^KEEP (.+)$");
    private static final Pattern ERROR_LINE = Pattern.compile("(?m)^ERROR (.*)$");

    /** Android's reason for setting a network aside, in plain language. */
    public static String heldWhy(String why, boolean ar) {
        if (why == null || why.isEmpty()) return "";
        // Matching is case-insensitive. An unrecognised reason is shown as it came, inside the
        // brackets.
        String w = why.toUpperCase(Locale.ROOT);
        if (w.contains("NO_INTERNET"))
            return ar ? "كان أندرويد قد أوقف الاتصال التلقائي بها لأنه لم يتأكد من الإنترنت مرة"
                      : "Android had stopped reconnecting to it after an internet check that did not pass once";
        if (w.contains("AUTOJOIN_OFF"))
            return ar ? "كان الاتصال التلقائي بها متوقفاً" : "its auto-connect was off";
        if (w.contains("WRONG_PASSWORD") || w.contains("AUTHENTICATION"))
            return ar ? "أندرويد يقول إن كلمة السر رُفضت" : "Android says its password was refused";
        return ar ? "كان أندرويد قد أوقفها (" + why + ")" : "Android had put it aside (" + why + ")";
    }

    /**
     * The line shown when Wi-Fi has not joined; it names the network when one is known.
     */
    public static String notJoinedLine(String ssid, boolean connected, boolean ar) {
        boolean have = ssid != null && !ssid.isEmpty();
        // When not connected, the SSID is left out even if it is known.
        if (!connected) {
            return ar
                    ? "الواي فاي غير متصل — اختر شبكتك من زر Wi-Fi"
                    : "Wi-Fi is not connected — pick your network from the Wi-Fi button";
        }
        return ar
                ? "الواي فاي لم يتصل" + (have ? " بـ«" + ssid + "»" : "") + " — اختر شبكتك من زر Wi-Fi"
                : "Wi-Fi did not join" + (have ? " \"" + ssid + "\"" : "")
                  + " — pick your network from the Wi-Fi button";
    }

    /**
     * The last line the viewer reads: the measured truth and what was claimed, followed,
     * when nothing was reported, by how to give the app what it is missing.
     */
    public static String careLine(String truth, String claimed, boolean reported,
                                   boolean hasTarget, boolean ar) {
        String out = truth + "  ·  " + claimed;
        // The how-to part is added only when nothing was reported. hasTarget picks which goal it
        // names.
        if (!reported) {
            String how;
            if (ar) how = "«تنظيف التلفزيون» ← «اتصال» مع «السماح دائماً»";
            else    how = "\"Clean my TV\" → Connect, with \"Always allow\"";
            out += "  ·  " + (hasTarget
                    ? (ar ? "وليتصل وحده كل مرة: " : "to have it join by itself every time: ")
                    : (ar ? "لتنظيف ملفات كل التطبيقات: " : "for every app's files: "))
                    + how;
        }
        return out;
    }

    /** “minutes / hours / days ago” in the box’s own language. */
    public static String ago(long milliseconds, boolean ar) {
        // Negative spans give "". For example, 90,000 ms gives "1 minute ago" and 259,200,000 ms
        // gives "3 days ago".
        if (milliseconds < 0) return "";
        long min = milliseconds / 60000, hr = min / 60, day = hr / 24;
        if (min < 1)  return ar ? "الآن" : "just now";
        if (day >= 1) return ar ? "قبل " + count(day, "يوم", "يومين", "أيام", "يوماً")
                                : day + (day == 1 ? " day ago" : " days ago");
        if (hr >= 1)  return ar ? "قبل " + count(hr, "ساعة", "ساعتين", "ساعات", "ساعة")
                                : hr + (hr == 1 ? " hour ago" : " hours ago");
        return ar ? "قبل " + count(min, "دقيقة", "دقيقتين", "دقائق", "دقيقة")
                  : min + (min == 1 ? " minute ago" : " minutes ago");
    }

    private static String count(long n, String one, String two, String few, String many) {
        // 1 and 2 return the word alone, with no number. From 3 to 10 the number takes the few
        // form, and above 10 the many form.
        if (n == 1) return one;
        if (n == 2) return two;
        return n + " " + (n > 10 ? many : few);
    }

    /** Long lines stay on screen longer. */
    public static long holdMs(String line) {
        // Lines over 70 characters are held for 20 s, others for 9 s.
        return (line != null && line.length() > 70) ? 20000 : 9000;
    }

    /** The line shown when Wi-Fi has joined a network but there is no internet. */
    public static String noInternetLine(String ssid, boolean ar) {
        boolean have = ssid != null && !ssid.isEmpty();
        return ar
                ? "الواي فاي" + (have ? ": " + ssid : "") + " متصل، لكن لا إنترنت الآن"
                : "Wi-Fi" + (have ? ": " + ssid : "") + " is joined, but there is no internet now";
    }

    /** An Ethernet cable outranks Wi-Fi. */
    public static String wifiLine(String joined, boolean onCable, int saved, boolean ar) {
        // An unknown saved count (-1) falls through to the "looking" line. Only a read zero says
        // there are none.
        if (onCable)
            return ar ? "متصل بالكابل" : "On the cable";
        if (joined != null && !joined.isEmpty())
            return ar ? "الواي فاي: " + joined + " ✓" : "Wi-Fi: " + joined + " ✓";
        if (saved == 0)
            return ar ? "لا توجد شبكة واي فاي محفوظة" : "No saved Wi-Fi network";
        return ar ? "الواي فاي يبحث عن شبكاتك المحفوظة…"
                  : "Wi-Fi is looking for your saved networks…";
    }
}
