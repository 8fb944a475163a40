package com.lanlanex.tv.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure layout of the app drawer: which apps show, and in what order. */
public final class AppOrder {

    private AppOrder() {}

    /** A comma-separated list of packages as an ordered set, blanks dropped. */
    public static Set<String> parse(String list) {
        // Insertion-ordered, so a repeated package keeps its first place. Example: " a, ,b,a"
        // gives [a, b].
        Set<String> out = new LinkedHashSet<>();
        if (list != null) {
            for (String p : list.split(",")) {
                String s = p.trim();
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    /** Back to a comma-separated string. */
    public static String join(Collection<String> packages) {
        StringBuilder b = new StringBuilder();
        for (String p : packages) {
            if (b.length() > 0) b.append(',');
            b.append(p);
        }
        return b.toString();
    }

    /** {@code apps} in their stored order first, everything else after in the order
     *  given. */
    public static List<String> ordered(List<String> apps, String customOrder) {
        // Stored packages missing from apps are dropped. Example: apps [a,b,c] with order "c,x,a"
        // gives [c,a,b].
        Set<String> remaining = new LinkedHashSet<>(apps);
        List<String> out = new ArrayList<>();
        for (String p : parse(customOrder)) {
            if (remaining.remove(p)) out.add(p);
        }
        out.addAll(remaining);
        return out;
    }

    /** {@code apps} with {@code pkg} moved by {@code dir} places, kept within the ends;
     *  unchanged when {@code pkg} is not in it. */
    public static List<String> moved(List<String> apps, String pkg, int dir) {
        List<String> out = new ArrayList<>(apps);
        int i = out.indexOf(pkg);
        if (i < 0) return out;
        // Clamped against the original indices, and still a valid insert index after the removal.
        // Example: [a,b,c,d] with b moved by 2 gives [a,c,d,b].
        int j = Math.max(0, Math.min(out.size() - 1, i + dir));
        out.remove(i);
        out.add(j, pkg);
        return out;
    }

    /** Hidden packages stay out unless {@code showAll} is set. */
    public static List<String> visible(List<String> ordered, Set<String> hidden,
                                       boolean showAll) {
        // Always a new list, so callers can change it without touching ordered.
        if (showAll) return new ArrayList<>(ordered);
        List<String> out = new ArrayList<>();
        for (String p : ordered) {
            if (!hidden.contains(p)) out.add(p);
        }
        return out;
    }

    /** {@code set} with {@code pkg} flipped in or out. */
    public static Set<String> toggled(Set<String> set, String pkg) {
        // A copy. The set passed in is never changed.
        Set<String> out = new LinkedHashSet<>(set);
        if (!out.remove(pkg)) out.add(pkg);
        return out;
    }
}
