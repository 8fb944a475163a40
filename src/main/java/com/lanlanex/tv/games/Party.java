package com.lanlanex.tv.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The players in the room, as pure logic.
 *
 * Players are remembered by id: a second join from the same id is a
 * rejoin, keeping the same colour and score, not a new player.
 *
 * Names are cleaned, not vetted. What is removed is what is not a
 * name: control and formatting characters, the characters that could
 * break a page (< > & quotes, backslash, backtick), and anything past
 * NAME_MAX.
 */
public final class Party {
    /** The most players at the table; a further join is refused. */
    public static final int MAX_PLAYERS = 6;

    /** The longest name kept, in chars. */
    public static final int NAME_MAX = 14;

    /** The player colours, handed out in order of first free. */
    public static final int[] COLOURS = {
            -2537429,
            -14059047,
            -14771625,
            -3897841,
            -7450704,
            -15561588,
    };

    /** One player at the table. Mutable on purpose — the views read
     *  it as it is. */
    public static final class Player {
        public final int id;
        public final int colour;
        public String name;
        public int score;
        /** Is the phone there right now? Being away keeps the seat. */
        public boolean here = true;

        Player(int id, int colour, String name) {
            this.id = id;
            this.colour = colour;
            this.name = name;
        }
    }

    /**
     * Kept in join order. ranked() copies it and Collections.sort is stable, so equal scores stay
     * in seating order.
     */
    private final List<Player> players = new ArrayList<>();

    public List<Player> players() {
        // This is the live list, not a copy; whatever a caller does to it changes the table.
        return players;
    }

    /** The player for this phone, or null. */
    public Player of(int id) {
        for (Player p : players) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** Who is actually holding a phone right now. */
    public int present() {
        int n = 0;
        for (Player p : players) {
            if (p.here) {
                n++;
            }
        }
        return n;
    }

    /** Seat a phone. Returns the player, or null when the name is
     *  empty after cleaning or the table is full.
     *
     *  A known id is the same player again: it keeps its colour and
     *  score, takes the new name and is marked here. */
    public Player join(int id, String raw) {
        String name = cleanName(raw);
        // The name is checked before the seat. A rejoin whose name cleans to nothing is refused
        // too, and the old name stays.
        if (name.isEmpty()) {
            return null;
        }
        Player mine = of(id);
        // A known id already holds a seat, so it gets back in even when MAX_PLAYERS are seated.
        if (mine == null && players.size() >= MAX_PLAYERS) {
            return null;
        }
        /* Two phones may not share a name: a taken name gets a
         * number on the end. The same id keeping its own name is
         * not a clash. */
        String unique = name;
        int n = 2;
        while (taken(unique, id)) {
            String tail = " " + n;
            // The base is cut so base and tail fit NAME_MAX. A taken 14-char name with tail " 2"
            // keeps 12 chars plus the tail; from " 10" on, it keeps 11. One fewer when the cut
            // would split an emoji's pair.
            int cut = Math.min(name.length(), NAME_MAX - tail.length());
            if (cut > 0 && Character.isHighSurrogate(name.charAt(cut - 1))) {
                cut--;
            }
            unique = name.substring(0, cut) + tail;
            n++;
        }
        if (mine == null) {
            // The colour is chosen before the add, so the newcomer's own colour is not counted as
            // worn.
            mine = new Player(id, COLOURS[freeColour()], unique);
            players.add(mine);
        } else {
            mine.name = unique;
            mine.here = true;
        }
        return mine;
    }

    private boolean taken(String name, int exceptId) {
        for (Player p : players) {
            if (p.id != exceptId && p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The first colour nobody at the table is wearing. Removed
     *  players free theirs. */
    private int freeColour() {
        for (int c = 0; c < COLOURS.length; c++) {
            boolean used = false;
            for (Player p : players) {
                if (p.colour == COLOURS[c]) {
                    used = true;
                }
            }
            if (!used) {
                return c;
            }
        }
        /* Every colour is worn: fall back to cycling through them. */
        return players.size() % COLOURS.length;
    }

    /** Remove a player for good: their score and name go with them. */
    public void remove(int id) {
        Player mine = of(id);
        if (mine != null) {
            players.remove(mine);
        }
    }

    /** The phone stepped away. The seat is kept. */
    public void away(int id) {
        Player mine = of(id);
        if (mine != null) {
            mine.here = false;
        }
    }

    /** The same phone is back. */
    public void back(int id) {
        Player mine = of(id);
        if (mine != null) {
            mine.here = true;
        }
    }

    /** A new game with the same table: scores to zero, everyone who
     *  is here stays seated, everyone else is removed. */
    public void fresh() {
        // Walks backwards so remove(i) never shifts a player not yet visited.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).here) {
                players.get(i).score = 0;
            } else {
                players.remove(i);
            }
        }
    }

    /** Everyone, best score first. */
    public List<Player> ranked() {
        List<Player> best = new ArrayList<>(players);
        Collections.sort(best, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                return b.score - a.score;
            }
        });
        return best;
    }

    /** The best score at the table (0 for nobody). */
    public int best() {
        int best = 0;
        for (Player p : players) {
            best = Math.max(best, p.score);
        }
        return best;
    }

    /**
     * Turn whatever a phone sent into a name.
     *
     * <p>We drop: control, formatting, surrogate, private-use and
     * unassigned characters, the angle brackets, ampersand, quotes,
     * backslash and backtick, leading spaces, and runs of spaces
     * (kept as one). Letters of every script, marks, digits and
     * emoji are kept.
     *
     * <p>At NAME_MAX chars we stop.
     */
    public static String cleanName(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean space = false;
        int i = 0;
        // The limit counts UTF-16 chars, not code points: an emoji outside the basic plane uses 2
        // of the 14.
        while (i < raw.length() && out.length() < NAME_MAX) {
            // A pair is read as one code point. A lone surrogate comes back as itself, of type
            // SURROGATE, and is dropped below.
            int c = Character.codePointAt(raw, i);
            i += Character.charCount(c);
            int type = Character.getType(c);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // Whitespace only sets a flag. Before anything is kept it stays false, and a run
                // turns into one space written just before the next kept character, so a name
                // never ends in a space.
                space = out.length() > 0;
                continue;
            }
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.SURROGATE
                    || type == Character.PRIVATE_USE
                    || type == Character.UNASSIGNED
                    || c == '<' || c == '>' || c == '&'
                    || c == '"' || c == '\'' || c == '\\' || c == '`') {
                continue;
            }
            if (space) {
                /* Past the limit once the space it needs is
                 * counted: stop at the last whole word rather
                 * than add a space and a chopped one. */
                if (out.length() + 1 + Character.charCount(c) > NAME_MAX) {
                    break;
                }
                out.append(' ');
                space = false;
            }
            // A character that would pass NAME_MAX is dropped whole, never split, and cleaning
            // stops there.
            if (out.length() + Character.charCount(c) > NAME_MAX) {
                break;
            }
            out.appendCodePoint(c);
        }
        return out.toString();
    }
}
