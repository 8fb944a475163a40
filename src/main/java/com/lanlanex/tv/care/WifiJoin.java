/*
 * Works as a command-line tool that talks to the system Wi-Fi and connectivity services through
 * reflection on their binder interfaces, printing one result per line on standard output. Unless
 * the first argument is "join" or "keep", it lists the saved networks and the signal heard for
 * each. With "join" it also sorts the networks, enables the one at the given slot, and then waits
 * for Wi-Fi to come up. With "keep" it only waits, and on success it re-enables the current
 * network. Every service call goes through method(), which finds a method by name alone, and
 * fill(), which builds that method's argument array. A watchdog thread bounds the whole run.
 */
package com.lanlanex.tv.care;

import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Joins one saved Wi-Fi network chosen by its position in the list, so the
 * network name never becomes a command-line argument. */
public final class WifiJoin {
    /**
     * Hard cap on the whole run; after it the watchdog prints "ERROR timeout" and halts with
     * status 2.
     */
    private static final long LIMIT_MS = 30000L;
    private static final String SHELL = "com.android.shell";
    /**
     * How long keep() polls for a Wi-Fi network before answering "none".
     */
    private static final long UP_WITHIN_MS = 14000L;

    private WifiJoin() {}

    /**
     * Argument handling lives in run(); main adds the watchdog and turns any failure into one
     * ERROR line. It then exits with status 0 whether run succeeded or failed, so only a timeout
     * gives a nonzero status.
     */
    public static void main(String[] args) {
        Thread limit = new Thread(new Runnable() {
            public void run() {
                try { Thread.sleep(LIMIT_MS); }
                catch (InterruptedException e) { return; }
                System.out.println("ERROR timeout");
                System.out.flush();
                // halt skips shutdown hooks, so the process stops even if the main thread is stuck
                // inside a service call.
                Runtime.getRuntime().halt(2);
            }
        }, "limit");
        // Daemon, so the sleeping watchdog never keeps the process alive by itself; System.exit
        // below ends it when run finishes first.
        limit.setDaemon(true);
        limit.start();
        try {
            run(args);
        } catch (Throwable thrown) {
            // Reflective calls wrap the real exception in InvocationTargetException, so one level
            // of cause is unwrapped to report the underlying class and message.
            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            System.out.println("ERROR " + cause.getClass().getSimpleName() + " " + cause.getMessage());
        }
        System.out.flush();
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        // "keep" mode skips listing entirely; the network is re-enabled only when keep() answered
        // "ok".
        if (args.length > 0 && args[0].equals("keep")) {
            String status = keep();
            System.out.println("KEEP " + status);
            if (status.equals("ok")) {
                try {
                    Object wifi = wifiService();
                    Method getInfo = method(wifi, "getConnectionInfo");
                    // Any extra parameters of getConnectionInfo are filled by fill(); for example,
                    // a String parameter gets the shell package name.
                    WifiInfo info = (WifiInfo) getInfo.invoke(wifi, fill(getInfo));
                    // A missing info or a negative id skips the re-enable step.
                    int id = info == null ? -1 : info.getNetworkId();
                    if (id >= 0) {
                        allowAutoJoin(wifi, id);
                        Method enable =
                                method(wifi, "enableNetwork");
                        // fill puts id in the int parameter and false in the boolean one, unlike
                        // the join path, which passes true. Failures in this block are swallowed
                        // because the KEEP line is already printed.
                        enable.invoke(wifi, fill(enable, id, false));
                        System.out.println("ENABLED " + id);
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        Object wifi = wifiService();
        List<WifiConfiguration> networks = saved(wifi);
        // Strongest signal heard per SSID in the latest scan.
        Map<String, Integer> seen = heard(wifi);
        // Maps network id to the strongest level heard for its SSID; only networks found in the
        // scan get an entry, which the sort below relies on.
        final Map<Integer, Integer> level = new HashMap<>();
        for (WifiConfiguration cfg : networks) {
            // plain() strips one pair of surrounding quotes so the saved name can match the raw
            // scan names used as keys in seen.
            String ssid = plain(cfg.SSID);
            // Each line is space-separated tokens with the SSID last, so a name containing spaces
            // still runs to the end of the line.
            System.out.println("SAVED " + cfg.networkId + " auto=" +
                    (autoJoin(cfg) ? 1 : 0) + " state=" + state(cfg) +
                    " ssid=" + ssid);
            Integer power = seen.get(ssid);
            if (power != null) {
                level.put(cfg.networkId, power);
                System.out.println("SEEN " + power + " ssid=" + ssid);
            }
        }
        // Listing mode stops here; only "join" goes on to pick and enable a network.
        if (args.length == 0 || !args[0].equals("join")) return;
        List<WifiConfiguration> ordered = new ArrayList<>(networks);
        Collections.sort(ordered, new Comparator<WifiConfiguration>() {
            public int compare(WifiConfiguration p, WifiConfiguration q) {
                Integer a = level.get(p.networkId);
                Integer b = level.get(q.networkId);
                // Higher level means stronger signal, so b - a puts the stronger first: compare(p
                // at -70, q at -40) returns 30, which places q before p.
                if (a != null && b != null) return b - a;
                // Networks heard in range come first, then by network id.
                if (a != null) return -1;
                if (b != null) return 1;
                return p.networkId - q.networkId;
            }
        });
        // Slot defaults to 0 (the strongest heard network, or the lowest id when none is heard)
        // when the second argument is missing or not a number. It indexes this sorted order, not
        // the order of the SAVED lines.
        int slot = 0;
        try { if (args.length > 1) slot = Integer.parseInt(args[1]); }
        catch (NumberFormatException ignored) {}
        // A negative or too large slot, which includes any slot when nothing is saved, prints NONE
        // and enables nothing.
        if (slot < 0 || slot >= ordered.size()) {
            System.out.println("NONE");
            return;
        }
        WifiConfiguration target = ordered.get(slot);
        // Auto-join is allowed before enabling; allowAutoJoin swallows its own failures, while a
        // failing enable throws up to main.
        allowAutoJoin(wifi, target.networkId);
        boolean ok = enable(wifi, target.networkId);
        String name = plain(target.SSID);
        System.out.println("JOIN " + (ok ? "ok" : "refused") + " " +
                target.networkId + " ssid=" + name);
        // Flush so the JOIN line reaches the reader before keep() blocks for up to UP_WITHIN_MS.
        System.out.flush();
        System.out.println("KEEP " + keep());
    }

    /** Waits briefly for a Wi-Fi network; if it is up but not yet validated,
     * asks connectivity to accept it unvalidated. */
    private static String keep() {
        // Polls every 400 ms until UP_WITHIN_MS passes and acts on the first network with Wi-Fi
        // transport in a pass. It returns "late" if that network is already validated; otherwise
        // it returns "ok" after setAcceptUnvalidated. Any failure, including a missing service,
        // becomes "error" plus the exception class name.
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, "connectivity");
            Object cm = Class.forName("android.net.IConnectivityManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            Method allNetworks = method(cm, "getAllNetworks");
            Method getCaps = method(cm, "getNetworkCapabilities");
            Method accept = method(cm, "setAcceptUnvalidated");
            long deadline = System.currentTimeMillis() + UP_WITHIN_MS;
            while (System.currentTimeMillis() < deadline) {
                Object[] networks = (Object[]) allNetworks.invoke(cm,
                        fill(allNetworks));
                if (networks != null) for (Object network : networks) {
                    NetworkCapabilities caps = (NetworkCapabilities)
                            getCaps.invoke(cm, fill(getCaps, network));
                    if (caps == null || !caps.hasTransport(NetworkCapabilities
                            .TRANSPORT_WIFI)) continue;
                    if (caps.hasCapability(NetworkCapabilities
                            .NET_CAPABILITY_VALIDATED)) return "late";
                    // Values in order give the network object to the first parameter and true to
                    // both boolean parameters.
                    accept.invoke(cm, fill(accept, network, true, true));
                    return "ok";
                }
                // Reached only when a pass found no Wi-Fi network; each pass re-reads
                // getAllNetworks.
                Thread.sleep(400L);
            }
            return "none";
        } catch (Throwable thrown) {
            Throwable cause = thrown.getCause() == null ?
                    thrown : thrown.getCause();
            return "error " + cause.getClass().getSimpleName();
        }
    }

    private static Object wifiService() throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "wifi");
        // A null binder fails fast here, and main reports it as an ERROR line.
        if (binder == null) throw new IllegalStateException("no wifi service");
        // asInterface turns the raw binder into the service proxy whose public methods method()
        // searches.
        return Class.forName("android.net.wifi.IWifiManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    private static Method method(Object owner, String name)
            throws NoSuchMethodException {
        // Returns the first public method with that name, ignoring parameter types. With
        // overloaded names, which one is found follows getMethods() order, and fill() adapts the
        // arguments to it.
        for (Method method : owner.getClass().getMethods())
            if (method.getName().equals(name)) return method;
        throw new NoSuchMethodException(name);
    }

    /**
     * Walks the parameters in order and gives each one the first unused non-null value whose type
     * fits; values that fit no parameter are dropped. For enableNetwork(int, boolean) and values
     * (7, true) the result is [7, true]. A parameter of type Object takes the first unused value
     * of any type.
     */
    private static Object[] fill(Method method, Object... values) {
        Class<?>[] params = method.getParameterTypes();
        Object[] out = new Object[params.length];
        boolean[] used = new boolean[values.length];
        boolean put = false;
        for (int i = 0; i < params.length; ++i) {
            // Primitive classes never pass isInstance, so int and boolean are swapped for Integer
            // and Boolean before matching.
            Class<?> type = params[i] == int.class ? Integer.class :
                    params[i] == boolean.class ? Boolean.class : params[i];
            boolean placed = false;
            for (int k = 0; k < values.length && !placed; ++k) {
                if (used[k] || values[k] == null) continue;
                if (type.isInstance(values[k])) {
                    used[k] = true;
                    out[i] = values[k];
                    placed = true;
                }
            }
            if (placed) continue;
            // Unmatched parameters: the first String gets the shell package
            // name, later ones null; numbers and flags get zero and false.
            if (params[i] == String.class) {
                out[i] = put ? (String) null : SHELL;
                put = true;
            } else if (params[i] == int.class) {
                out[i] = Integer.valueOf(0);
            } else if (params[i] == boolean.class) {
                out[i] = Boolean.FALSE;
            } else {
                out[i] = null;
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<WifiConfiguration> saved(Object wifi) throws Exception {
        Method get = method(wifi, "getConfiguredNetworks");
        Object result = get.invoke(wifi, fill(get));
        if (result == null) return new ArrayList<>();
        // The service may return either a List or an object exposing getList(), which is
        // unwrapped; null in either case gives an empty list.
        if (!(result instanceof List)) {
            result = result.getClass().getMethod("getList").invoke(result);
        }
        return result == null ? new ArrayList<WifiConfiguration>() :
                (List<WifiConfiguration>) result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> heard(Object wifi) {
        // Maps each raw scan SSID to its highest level; null or empty SSIDs are skipped. Any
        // failure returns what was collected so far, possibly nothing, so listing still works
        // without scan results.
        Map<String, Integer> out = new HashMap<>();
        try {
            Method get = method(wifi, "getScanResults");
            Object result = get.invoke(wifi, fill(get));
            if (!(result instanceof List) && result != null) {
                result = result.getClass().getMethod("getList").invoke(result);
            }
            if (result == null) return out;
            for (ScanResult hit : (List<ScanResult>) result) {
                if (hit.SSID == null || hit.SSID.isEmpty()) continue;
                Integer best = out.get(hit.SSID);
                // Keeps the maximum: a hit at -50 replaces an earlier -70 for the same SSID.
                if (best == null || hit.level > best.intValue()) {
                    out.put(hit.SSID, hit.level);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static void allowAutoJoin(Object wifi, int id) {
        // Failures are swallowed; if the service has no allowAutojoin method, method() throws
        // NoSuchMethodException and the join still proceeds.
        try {
            Method method = method(wifi, "allowAutojoin");
            method.invoke(wifi, fill(method, id, true));
        } catch (Throwable ignored) {}
    }

    private static boolean enable(Object wifi, int id) throws Exception {
        Method method = method(wifi, "enableNetwork");
        Object result = method.invoke(wifi, fill(method, id, true));
        // Any non-Boolean result, including null from a void method, counts as success; only an
        // explicit false reports "refused".
        return !(result instanceof Boolean) || ((Boolean) result).booleanValue();
    }

    private static boolean autoJoin(WifiConfiguration config) {
        // Reads the allowAutojoin field reflectively; if it cannot be read, the listing shows
        // auto=1.
        try {
            return WifiConfiguration.class.getField("allowAutojoin")
                    .getBoolean(config);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** "enabled", the disable reason with spaces replaced, or "unknown". */
    private static String state(WifiConfiguration config) {
        try {
            Object status = WifiConfiguration.class
                    .getMethod("getNetworkSelectionStatus").invoke(config);
            Object enabled = status.getClass().getMethod("isNetworkEnabled")
                    .invoke(status);
            if (Boolean.TRUE.equals(enabled)) return "enabled";
            Object reason = status.getClass()
                    .getMethod("getNetworkSelectionDisableReasonString")
                    .invoke(status);
            // Spaces become underscores so the state stays one token in the SAVED line; a null
            // reason prints as "null".
            return String.valueOf(reason).replace(' ', '_');
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String plain(String value) {
        // Removes exactly one pair of surrounding double quotes, so "Home" in quotes becomes Home;
        // a lone quote character or an unquoted name is returned unchanged, and null becomes "".
        if (value == null) return "";
        if (value.length() >= 2 && value.startsWith("\"") &&
                value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
