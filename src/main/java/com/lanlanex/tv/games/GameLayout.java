/*
 * Keeps an ordering of game ids across shelves, rebuilt from a saved string and completed from the
 * default shelves. step and jump reorder ids in place, isDefault compares the order with the
 * defaults, and save writes the same form the constructor reads. Each id sits in at most one
 * shelf, and the shelf count always equals the number of default lists.
 */
package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.List;

/** The order of the games within their shelves, and its saved form. */
public final class GameLayout {
    private final List<List<String>> sections = new ArrayList<>();
    private final String[][] defaults;

    /**
     * Drops saved ids that are unknown, already placed, or in shelves past the default count. A
     * split limit of -1 keeps empty shelves so later shelves keep their index. Missing defaults
     * are then appended to their own shelf in default order. For example, defaults [[a,b],[c]] and
     * saved "b;c,a" give [[b],[c,a]].
     */
    public GameLayout(String[][] defaults, String saved) {
        this.defaults = defaults;
        for (String[] d : defaults) sections.add(new ArrayList<>());
        if (saved != null && !saved.isEmpty()) {
            String[] parts = saved.split(";", -1);
            for (int s = 0; s < parts.length && s < defaults.length; s++) {
                for (String id : parts[s].split(",")) {
                    id = id.trim();
                    if (known(id) && sectionOf(id) < 0) sections.get(s).add(id);
                }
            }
        }
        for (int s = 0; s < defaults.length; s++)      // anything new joins its shelf
            for (String id : defaults[s]) if (sectionOf(id) < 0) sections.get(s).add(id);
    }

    /**
     * Scans every default list, so only ids present in the defaults can enter a shelf.
     */
    private boolean known(String id) {
        for (String[] d : defaults) for (String x : d) if (x.equals(id)) return true;
        return false;
    }

    public int count() { return sections.size(); }
    public List<String> section(int i) { return sections.get(i); }
    /**
     * Returns -1 when the id is in no shelf.
     */
    public int sectionOf(String id) {
        for (int s = 0; s < sections.size(); s++) if (sections.get(s).contains(id)) return s;
        return -1;
    }
    public int indexOf(String id) {
        int s = sectionOf(id);
        return s < 0 ? -1 : sections.get(s).indexOf(id);
    }

    /** Moves a game one place within its shelf, never off its ends. */
    public boolean step(String id, int dir) {
        int s = sectionOf(id);
        if (s < 0 || (dir != -1 && dir != 1)) return false;
        List<String> list = sections.get(s);
        int i = list.indexOf(id), to = i + dir;
        // Moving past either end, or a dir other than ±1, returns false and leaves the list
        // unchanged.
        if (to < 0 || to >= list.size()) return false;
        list.remove(i);
        list.add(to, id);
        return true;
    }

    /** Moves a game to the shelf above or below, at the same index where it fits. */
    public boolean jump(String id, int dir) {
        int s = sectionOf(id), to = s + dir;
        if (s < 0 || (dir != -1 && dir != 1) || to < 0 || to >= sections.size()) return false;
        int i = sections.get(s).indexOf(id);
        sections.get(s).remove(id);
        List<String> list = sections.get(to);
        // The index is clamped to the target shelf's size. A game at index 3 jumping into a shelf
        // of two lands at index 2, its end.
        list.add(Math.min(i, list.size()), id);
        return true;
    }

    /**
     * True only when every shelf holds exactly its default ids in default order.
     */
    public boolean isDefault() {
        for (int s = 0; s < defaults.length; s++) {
            List<String> list = sections.get(s);
            if (list.size() != defaults[s].length) return false;
            for (int i = 0; i < list.size(); i++) if (!list.get(i).equals(defaults[s][i])) return false;
        }
        return true;
    }

    /** Shelves joined with ';', games with ','. */
    public String save() {
        StringBuilder out = new StringBuilder();
        // Consecutive semicolons mark an empty shelf, which the constructor's split limit of -1
        // keeps in position.
        for (int s = 0; s < sections.size(); s++) {
            if (s > 0) out.append(';');
            for (int i = 0; i < sections.get(s).size(); i++) {
                if (i > 0) out.append(',');
                out.append(sections.get(s).get(i));
            }
        }
        return out.toString();
    }
}
