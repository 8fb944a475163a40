/*
 * A STAND-IN for the TV's own adbd, which is a device and not rebuilt here. It speaks the ADB wire
 * as adb/AdbProtocol and AdbConnection speak it (CNXN, AUTH, OPEN, WRTE, OKAY, CLSE) on loopback,
 * and answers the shell commands the app sends from a small device kept in a state file: its
 * packages (system or not, enabled or not, with their launcher, home, settings, TV-input and
 * live-TV roles), its settings tables, the app in front, the Home choice, Wi-Fi and playback.
 * A key it does not know is accepted when the client sends it (standing in for the user's
 * "Allow"); a client that never sends its key (connectSilently) is refused. Every command is
 * appended to STATE.log.
 *
 *     java stubs/AdbDaemon.java [PORT] [STATE]      (default 5555 and adbd-state.properties)
 */

import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class AdbDaemon {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_ASN1 = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    static final String HOME_QUERY = "-a android.intent.action.MAIN -c android.intent.category.HOME";

    static Properties state = new Properties();
    static File file;
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        file = new File(args.length > 1 ? args[1] : "adbd-state.properties");
        // A state file may hold only part of the device; the rest is the plain TV below.
        if (file.exists()) try (FileReader r = new FileReader(file, StandardCharsets.UTF_8)) { state.load(r); }
        Properties given = state;
        state = new Properties();
        fresh();
        state.putAll(given);
        save();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("adbd stand-in on 127.0.0.1:" + port + ", state in " + file);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    /** A plain TV: its launcher, settings, an HDMI input, live channels, the store, ads and extras. */
    static void fresh() {
        String[][] pkgs = {
                {"android", "system,enabled"},
                {"com.lanlanex.tv", "user,enabled,launcher,home"},
                {"com.google.android.tvlauncher", "system,enabled,launcher,home"},
                {"com.android.tv.settings", "system,enabled,settings"},
                {"com.vendor.tv.input.hdmi", "system,enabled,tvinput"},
                {"com.vendor.tv.channels", "system,enabled,livetv"},
                {"com.android.vending", "system,enabled"},
                {"com.vendor.ads.service", "system,enabled"},
                {"com.vendor.promo.banner", "system,enabled"},
                {"com.vendor.weather", "system,enabled"},
                {"com.vendor.shop", "system,disabled"},
                {"com.example.video", "user,enabled,launcher"}};
        for (String[] p : pkgs) state.setProperty("pkg." + p[0], p[1]);
        state.setProperty("prop.ro.product.brand", "Vendor");
        state.setProperty("prop.ro.product.model", "StandIn TV");
        state.setProperty("prop.ro.build.version.sdk", "34");
        state.setProperty("front", "com.google.android.tvlauncher/com.google.android.tvlauncher.Main");
        state.setProperty("wifi.ssid", "Home");
        state.setProperty("pressed_at", String.valueOf(System.currentTimeMillis()));
        state.setProperty("playing", "0");
        state.setProperty("setting.global.adb_allowed_connection_time", "604800000");
    }

    static synchronized void save() throws Exception {
        try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8)) { state.store(w, "adbd stand-in"); }
    }

    // ── the wire ─────────────────────────────────────────────────────────────

    static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws Exception {
        int len = data == null ? 0 : data.length, sum = 0;
        if (data != null) for (byte b : data) sum += b & 0xFF;
        ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(len).putInt(sum).putInt(~cmd);
        if (len > 0) b.put(data);
        synchronized (out) { out.write(b.array()); out.flush(); }
    }

    static void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[20];
            boolean authed = false;
            int nextId = 1;
            while (true) {
                byte[] h = new byte[24];
                in.readFully(h);
                ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = b.getInt(), a0 = b.getInt(), a1 = b.getInt(), len = b.getInt();
                byte[] data = new byte[len];
                in.readFully(data);
                if (cmd == CNXN) {
                    RANDOM.nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (cmd == AUTH && a0 == 2) {
                    if (known(data, token)) { authed = true; connected(out); }
                    else { RANDOM.nextBytes(token); send(out, AUTH, 1, 0, token); }
                } else if (cmd == AUTH && a0 == 3) {
                    // The user taps "Allow": the key is kept.
                    String key = new String(data, StandardCharsets.US_ASCII).split("[ \\x00]")[0];
                    synchronized (AdbDaemon.class) {
                        state.setProperty("keys", (state.getProperty("keys", "") + " " + key).trim());
                        save();
                    }
                    authed = true;
                    connected(out);
                } else if (cmd == OPEN && authed) {
                    String dest = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    send(out, OKAY, local, a0, null);
                    String command = dest.startsWith("exec:") ? dest.substring(5) : dest.startsWith("shell:") ? dest.substring(6) : dest;
                    String output = shell(command);
                    if (!output.isEmpty()) send(out, WRTE, local, a0, output.getBytes(StandardCharsets.UTF_8));
                    send(out, CLSE, local, a0, null);
                }
                // OKAY and CLSE from the client need nothing back.
            }
        } catch (Exception closed) {
            // the client went away
        }
    }

    static void connected(OutputStream out) throws Exception {
        send(out, CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=standin;ro.product.model=StandIn TV;\0".getBytes());
    }

    /** Whether the signature is the token signed by a kept key (PKCS#1 v1.5 with SHA-1's prefix). */
    static boolean known(byte[] sig, byte[] token) {
        for (String key : state.getProperty("keys", "").split(" ")) {
            if (key.isEmpty()) continue;
            try {
                ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
                int words = b.getInt();
                b.getInt();
                byte[] n = new byte[words * 4];
                for (int i = 0; i < words; i++) {
                    int w = b.getInt();
                    for (int k = 0; k < 4; k++) n[n.length - 1 - (i * 4 + k)] = (byte) (w >>> (8 * k));
                }
                b.position(b.position() + words * 4);
                BigInteger e = BigInteger.valueOf(b.getInt() & 0xFFFFFFFFL);
                byte[] block = new BigInteger(1, sig).modPow(e, new BigInteger(1, n)).toByteArray();
                byte[] tail = new byte[SHA1_ASN1.length + token.length];
                System.arraycopy(SHA1_ASN1, 0, tail, 0, SHA1_ASN1.length);
                System.arraycopy(token, 0, tail, SHA1_ASN1.length, token.length);
                if (block.length >= tail.length && block[0] == 1
                        && Arrays.equals(Arrays.copyOfRange(block, block.length - tail.length, block.length), tail)) return true;
            } catch (Exception notThisOne) { /* try the next key */ }
        }
        return false;
    }

    // ── the shell ────────────────────────────────────────────────────────────

    /** Commands joined with ';', each piped through grep when asked. */
    static synchronized String shell(String line) throws Exception {
        try (FileWriter log = new FileWriter(file.getPath() + ".log", StandardCharsets.UTF_8, true)) { log.write(line + "\n"); }
        StringBuilder out = new StringBuilder();
        for (String part : split(line, ';')) {
            List<String> pipe = split(part, '|');
            String text = run(words(pipe.get(0)));
            for (int i = 1; i < pipe.size(); i++) text = grep(words(pipe.get(i)), text);
            out.append(text);
        }
        save();
        return out.toString();
    }

    static List<String> split(String s, char on) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == on && !quoted) { out.add(cur.toString().trim()); cur.setLength(0); } else cur.append(c);
        }
        if (cur.toString().trim().length() > 0 || out.isEmpty()) out.add(cur.toString().trim());
        return out;
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.trim().split("\\s+(?=(?:[^']*'[^']*')*[^']*$)")) if (!w.isEmpty()) out.add(w.replace("'", ""));
        return out;
    }

    static String grep(List<String> w, String text) {
        boolean ignoreCase = w.contains("-iE") || w.contains("-i");
        Pattern p = Pattern.compile(w.get(w.size() - 1), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        StringBuilder out = new StringBuilder();
        for (String l : text.split("\n")) if (p.matcher(l).find()) out.append(l).append('\n');
        return out.toString();
    }

    static String flags(String pkg) { return state.getProperty("pkg." + pkg, ""); }
    static boolean has(String pkg, String flag) { return Arrays.asList(flags(pkg).split(",")).contains(flag); }
    static boolean enabled(String pkg) { return has(pkg, "enabled"); }

    static void set(String pkg, String from, String to) {
        state.setProperty("pkg." + pkg, flags(pkg).replace(from, to));
    }

    static List<String> packages() {
        List<String> out = new ArrayList<>();
        for (String k : new TreeSet<>(state.stringPropertyNames())) if (k.startsWith("pkg.")) out.add(k.substring(4));
        return out;
    }

    static String component(String pkg) {
        return pkg + "/" + (pkg.equals("com.lanlanex.tv") ? "com.lanlanex.tv.MainActivity" : pkg + ".Main");
    }

    /** The components of the enabled packages holding a role. */
    static List<String> holders(String role) {
        List<String> out = new ArrayList<>();
        for (String p : packages()) if (enabled(p) && has(p, role)) out.add(component(p));
        return out;
    }

    static String home() {
        String chosen = state.getProperty("home", "");
        if (!chosen.isEmpty() && enabled(chosen.split("/")[0])) return chosen;
        List<String> homes = holders("home");
        // With no choice made, the TV's own launcher answers; with none at all, the chooser.
        for (String c : homes) if (!c.startsWith("com.lanlanex.tv/")) return c;
        return homes.isEmpty() ? "android/com.android.internal.app.ResolverActivity" : homes.get(0);
    }

    static String role(String args) {
        if (args.contains("android.intent.category.HOME")) return "home";
        if (args.contains("android.settings.SETTINGS")) return "settings";
        if (args.contains("TvInputService")) return "tvinput";
        if (args.contains("vnd.android.cursor.item/channel")) return "livetv";
        if (args.contains("LEANBACK_LAUNCHER") || args.contains("category.LAUNCHER")) return "launcher";
        return "";
    }

    static String lines(List<String> l) { return l.isEmpty() ? "No activity found\n" : String.join("\n", l) + "\n"; }

    static String run(List<String> w) throws Exception {
        if (w.isEmpty()) return "";
        String all = String.join(" ", w), c0 = w.get(0), c1 = w.size() > 1 ? w.get(1) : "";
        String last = w.get(w.size() - 1);
        switch (c0) {
            case "echo": return String.join(" ", w.subList(1, w.size())) + "\n";
            case "getprop": return state.getProperty("prop." + c1, "") + "\n";
            case "pm":
                if (c1.equals("list")) {
                    StringBuilder b = new StringBuilder();
                    for (String p : packages()) {
                        if (w.contains("-d") && enabled(p) || w.contains("-e") && !enabled(p)
                                || w.contains("-3") && !has(p, "user") || w.contains("-s") && !has(p, "system")) continue;
                        b.append("package:").append(p).append('\n');
                    }
                    return b.toString();
                }
                if (c1.equals("disable-user") || c1.equals("enable")) {
                    if (flags(last).isEmpty()) return "Error: Unknown package: " + last + "\n";
                    boolean off = c1.equals("disable-user");
                    set(last, off ? "enabled" : "disabled", off ? "disabled" : "enabled");
                    return "Package " + last + " new state: " + (off ? "disabled-user" : "enabled") + "\n";
                }
                return "";
            case "cmd":
                if (c1.equals("package")) {
                    String sub = w.size() > 2 ? w.get(2) : "";
                    if (sub.equals("set-home-activity")) { state.setProperty("home", last); return "Success: default home activity set to: " + last + "\n"; }
                    if (sub.equals("resolve-activity")) {
                        String r = role(all);
                        String found = r.equals("home") ? home() : holders(r).isEmpty() ? "" : holders(r).get(0);
                        return found.isEmpty() ? "No activity found\n" : "priority=0 preferredOrder=0 match=0x108000\n" + found + "\n";
                    }
                    if (sub.equals("query-activities") || sub.equals("query-services")) {
                        String r = role(all);
                        List<String> l = holders(r);
                        if (r.equals("tvinput")) l.replaceAll(x -> x.split("/")[0] + "/.HdmiInputService");
                        return lines(l);
                    }
                    return "";
                }
                if (c1.equals("wifi")) return wifi();
                if (c1.equals("appops") && w.size() > 5) state.setProperty("appops." + w.get(3) + "." + w.get(4), w.get(5));
                return "";
            case "dumpsys":
                switch (c1) {
                    case "package": {
                        StringBuilder b = new StringBuilder("Permissions:\n  Permission [" + last + "] (1a2b3c):\n    sourcePackage=android\n\nPackages:\n");
                        for (String p : packages()) if (has(p, "tvinput")) b.append("  Package [").append(p)
                                .append("] (4d5e):\n    requested permissions:\n      ").append(last).append('\n')
                                .append("    install permissions:\n      ").append(last).append(": granted=true\n");
                        return b.toString();
                    }
                    case "wifi": return wifi();
                    case "power": {
                        long at = Long.parseLong(state.getProperty("pressed_at", "0"));
                        return "  mWakefulness=Awake\n  mLastUserActivityTime=" + at + " (" + Math.max(0, System.currentTimeMillis() - at) + " ms ago)\n";
                    }
                    case "window": {
                        String f = state.getProperty("front");
                        return "  mCurrentFocus=Window{7f1 u0 " + f + "}\n  mFocusedApp=ActivityRecord{3c2 u0 " + f + " t12}\n";
                    }
                    case "activity":
                        return "  topResumedActivity=ActivityRecord{3c2 u0 " + state.getProperty("front") + " t12}\n";
                    case "media_session":
                        return "    state=PlaybackState {state=" + ("1".equals(state.getProperty("playing")) ? 3 : 2) + ", position=1000, buffered position=0, speed=1.0}\n";
                    default: return "";
                }
            case "input":
                state.setProperty("pressed_at", String.valueOf(System.currentTimeMillis()));
                if (last.equals("KEYCODE_HOME") || last.equals("3")) state.setProperty("front", home());
                return "";
            case "am":
                if (c1.equals("start")) {
                    String cmp = w.get(w.indexOf("-n") + 1);
                    state.setProperty("front", cmp);
                    return "Starting: Intent { cmp=" + cmp + " }\n";
                }
                return "";
            case "settings": {
                if (w.size() < 4) return "";
                String key = "setting." + w.get(2) + "." + w.get(3);
                if (c1.equals("get")) return state.getProperty(key, "null") + "\n";
                if (c1.equals("put")) { state.setProperty(key, w.size() > 4 ? w.get(4) : ""); return ""; }
                if (c1.equals("delete")) return (state.remove(key) != null ? "Deleted 1 rows" : "Deleted 0 rows") + "\n";
                return "";
            }
            case "dpm":
                state.setProperty("admin", last);
                return "Success: Active admin set to component {" + last + "}\n";
            case "svc":
                if (all.equals("svc wifi enable")) state.setProperty("wifi.on", "1");
                return "";
            default:
                if (all.contains("app_process") && all.contains("WifiJoin")) {
                    String ssid = state.getProperty("wifi.ssid", "");
                    if (last.equals("keep")) return "KEEP ok\n";
                    return ssid.isEmpty() ? "NONE\n" : "SAVED 0 auto=1 state=enabled ssid=" + ssid + "\nJOIN ok 0 ssid=" + ssid + "\n";
                }
                if (c0.equals("sm")) return "";
                return "/system/bin/sh: " + c0 + ": inaccessible or not found\n";
        }
    }

    static String wifi() {
        String ssid = state.getProperty("wifi.ssid", "");
        return ssid.isEmpty() ? "Wifi is enabled\nWifi is disconnected\n"
                : "Wifi is enabled\nWifi is connected to \"" + ssid + "\"\nmWifiInfo SSID: \"" + ssid + "\", state: CONNECTED\n";
    }
}
