/*
 * Turns raw phone lines into In records and turns game state into one JSON reply per seat. parse
 * checks each line against a fixed shape, using number for decimal fields and points for
 * coordinate lists, and returns null on any mismatch. Each builder takes the Party and the viewing
 * seat id and maps the game's phase to a short string. Answers, votes, hidden words and rival
 * positions are blanked or sent as 0 or -1 until a later phase. Every builder except hello adds
 * the player list as ps, and the game builders other than reflex send time left as the deadline
 * minus the caller's clock, floored at zero. The class holds no mutable state, so its methods need
 * no call order.
 */
package com.lanlanex.tv.games;

/**
 * Every message that crosses the socket between a party screen and a
 * phone is defined here. Phones send short lines of text, fields joined
 * with a comma; the screen answers with JSON built by hand. Parsing is
 * strict: anything malformed is dropped.
 *
 * <p>What a phone must not see yet is simply left out of the state it is sent.
 */
public final class GameWire {

    private GameWire() {}

    /**
     * Evaluates to 6, so parse accepts answer digits 0 to 5.
     */
    private static final int PLACES = Math.max(4, 6);

    // ---- phone -> screen ----

    public static final char JOIN = 'j', NAME = 'n', PING = 'p';
    /**
     * parse compares raw.charAt(0) with HIDE and MOVE but matches the prefixes as string literals,
     * so each letter must equal the prefix it is tested against.
     */
    public static final char ANSWER = 'a', PRESS = 'b', VOTE = 'v', LOOK = 'r';
    public static final char GRID = 'g', FLIP = 'o', PULL = 'u', START = 's', CLEAR = 'c';
    public static final char HIDE = 'f', DOT = 't';
    public static final char MOVE = 'm', LINE = 'l';

    /** Hard caps on anything a client may send. */
    public static final int MAX_MESSAGE = 340;
    public static final int MAX_POINTS = 40;

    /** Coordinates sent by a phone must stay below this. */
    public static final int BOARD = 1000;
    /**
     * Cap on the whole j, or n, line, prefix included, checked before cleaning. It is tighter than
     * MAX_MESSAGE, so at most 94 name characters reach cleanName.
     */
    private static final int MAX_JOIN = 96;

    /** A decoded message. {@link #points} is set only for {@link #MOVE},
        {@link #LINE}, {@link #HIDE} and {@link #DOT}; {@link #place} only for
        {@link #ANSWER}, {@link #VOTE}, {@link #PULL}, {@link #LOOK},
        {@link #GRID} and {@link #FLIP}; {@link #name} only for {@link #JOIN}
        and {@link #NAME}. */
    public static final class In {
        public final char kind;
        public final String name;
        /**
         * -1 for kinds without one. For VOTE it holds a seat id and for PULL a tick count from 1
         * to 9, not a choice index.
         */
        public final int place;
        /**
         * Values in the order sent, x then y. The length is even and at least 2.
         */
        public final int[] points;
        In(char kind, String name, int place) { this(kind, name, place, null); }
        In(char kind, String name, int place, int[] points) {
            this.kind = kind; this.name = name; this.place = place; this.points = points;
        }
    }

    /**
     * The one-letter kinds must match exactly, so "p " or "pp" gives null. Each branch checks its
     * own length and range. The prefixes are distinct, so at most one branch can match a given
     * line.
     */
    public static In parse(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > MAX_MESSAGE) return null;
        if (raw.equals("p")) return new In(PING, null, -1);
        if (raw.equals("b")) return new In(PRESS, null, -1);
        if (raw.equals("s")) return new In(START, null, -1);
        if (raw.equals("c")) return new In(CLEAR, null, -1);
        if (raw.startsWith("j,")) {
            // An empty name after cleaning drops the join, as it does for n, below.
            if (raw.length() > MAX_JOIN) return null;
            String n = Party.cleanName(raw.substring(2));
            return n.isEmpty() ? null : new In(JOIN, n, -1);
        }
        // Exactly one character follows the prefix. Subtracting '0' turns any non-digit into a
        // value outside 0 to 5: 'x' gives 72 and '/' gives -1, so the same range test rejects
        // both.
        if (raw.length() == 3 && raw.startsWith("a,")) {
            int p = raw.charAt(2) - '0';
            return p < 0 || p >= PLACES ? null : new In(ANSWER, null, p);
        }
        if (raw.startsWith("v,")) {
            // number returns -1 for bad input and 0 is no seat, so both are refused. "v,12" names
            // seat 12, while "v," and "v,0" give null.
            int who = number(raw, 2, raw.length());
            return who <= 0 ? null : new In(VOTE, null, who);
        }
        if (raw.startsWith("u,")) {
            // Leading zeros pass number, so "u,05" counts as 5 ticks, while "u,10" and "u,0" are
            // out of range.
            int ticks = number(raw, 2, raw.length());
            return ticks < 1 || ticks > 9 ? null : new In(PULL, null, ticks);
        }
        if (raw.startsWith("n,")) {
            if (raw.length() > MAX_JOIN) return null;
            String n = Party.cleanName(raw.substring(2));
            return n.isEmpty() ? null : new In(NAME, n, -1);
        }
        if (raw.length() == 3 && raw.startsWith("r,")) {
            // Only digits 0 to 7 pass.
            int c = raw.charAt(2) - '0';
            return c < 0 || c >= 8 ? null : new In(LOOK, null, c);
        }
        if (raw.length() == 3 && raw.startsWith("g,")) {
            // The length test allows a single digit, so all of 0 to 9 pass and "g,10" fails before
            // the range check.
            int room = raw.charAt(2) - '0';
            return room < 0 || room >= 10 ? null : new In(GRID, null, room);
        }
        if (raw.length() == 3 && raw.startsWith("o,")) {
            int cell = raw.charAt(2) - '0';
            return cell < 0 || cell >= 10 ? null : new In(FLIP, null, cell);
        }
        if (raw.startsWith("f,") || raw.startsWith("t,")) {
            // HIDE needs exactly three x,y pairs and DOT exactly one. Any other count drops the
            // message even though points accepted it.
            int[] pts = points(raw);
            if (pts == null) return null;
            if (raw.charAt(0) == HIDE)
                return pts.length == 6 ? new In(HIDE, null, -1, pts) : null;
            return pts.length == 2 ? new In(DOT, null, -1, pts) : null;
        }
        // MOVE needs a single pair. LINE takes any even count points accepts, from one pair up to
        // its 80-value buffer.
        if (raw.startsWith("m,") || raw.startsWith("l,")) {
            int[] pts = points(raw);
            if (pts == null) return null;
            if (raw.charAt(0) == MOVE) return pts.length == 2 ? new In(MOVE, null, -1, pts) : null;
            return new In(LINE, null, -1, pts);
        }
        return null;
    }

    /**
     * Reads the span from inclusive to to exclusive as an unsigned decimal. It returns -1 for an
     * empty span, more than six characters, or any non-digit, including signs and spaces. The
     * six-character cap keeps the result at most 999999, so the int cannot overflow. 0 is a valid
     * result that callers must screen themselves.
     */
    private static int number(String s, int from, int to) {
        if (to <= from || to - from > 6) return -1;
        int n = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /** Parses {@code x,y,x,y,...} after its two-character prefix.
        Returns null for anything that is not an even-length list of
        coordinates on the board. */
    private static int[] points(String raw) {
        // Room for 80 values, 40 pairs. The bound check in the loop rejects the 81st value before
        // it is written.
        int[] out = new int[80];
        int n = 0, from = 2;
        // The test uses <= so a field ending the string is still read. An empty field makes number
        // return -1 and drops the whole line: this covers a bare "m,", a doubled comma and a
        // trailing comma as in "m,3,".
        while (from <= raw.length()) {
            int comma = raw.indexOf(',', from);
            int value = number(raw, from, comma < 0 ? raw.length() : comma);
            if (value < 0 || value >= BOARD || n >= out.length) return null;
            out[n++] = value;
            if (comma < 0) break;
            from = comma + 1;
        }
        // "l,10,20,30" yields three values and is refused as odd. "l,10,20,30,40" returns
        // {10,20,30,40}, copied down to the length used.
        if (n < 2 || n % 2 != 0) return null;
        int[] used = new int[n];
        System.arraycopy(out, 0, used, 0, n);
        return used;
    }

    // ---- screen -> phone ----

    /** A JSON string literal for {@code s}; control characters, HTML
        markup characters and line separators are written as escapes. */
    public static String quote(String s) {
        // A quote or backslash gets a backslash in front. Control characters, <, >, & and
        // U+2028/U+2029 become a backslash, u and four lowercase hex digits, so '<' becomes
        // backslash u003c. Every other character, non-ASCII included, is copied as it is.
        StringBuilder b = new StringBuilder(s.length() + 8).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String colour(int rgb) {
        // Keeps only the low 24 bits as six uppercase hex digits in a quoted #-string, so
        // 0xFF12AB34 gives "#12AB34".
        return String.format("\"#%06X\"", rgb & 0xFFFFFF);
    }

    /**
     * One object per player in iteration order: i is the id, n the quoted name, c the colour, p
     * the score, and h is 1 when here. The comma test works because the builder holds only "["
     * until the first entry.
     */
    private static String players(Iterable<Party.Player> seq) {
        StringBuilder b = new StringBuilder("[");
        for (Party.Player p : seq) {
            if (b.length() > 1) b.append(',');
            b.append("{\"i\":").append(p.id).append(",\"n\":").append(quote(p.name))
                    .append(",\"c\":").append(colour(p.colour))
                    .append(",\"p\":").append(p.score)
                    .append(",\"h\":").append(p.here ? 1 : 0).append('}');
        }
        return b.append(']').toString();
    }

    /** A phone that is not in the party has no seat yet. */
    private static int seat(Party party, int id) {
        // 0 tells the phone it has no seat. Any id the party knows is echoed back unchanged.
        return party.of(id) == null ? 0 : id;
    }

    /** First thing a phone sees. {@code full} tells whether every seat is taken. */
    public static String hello(Party party, String game) {
        // Reports full at six or more players. Unlike lobby, no player list is sent.
        return "{\"s\":\"hello\",\"g\":" + quote(game)
                + ",\"full\":" + (party.players().size() >= 6 ? 1 : 0) + "}";
    }

    /** The lobby, from one seat's point of view. */
    public static String lobby(Party party, int me, String game) {
        return "{\"s\":\"lobby\",\"me\":" + seat(party, me)
                + ",\"g\":" + quote(game) + ",\"ps\":" + players(party.players()) + "}";
    }

    /**
     * Choices are held back in THINK. The correct index, winner, winner's time and every seat's
     * pick stay hidden until REVEAL and are sent as -1 or 0 before then. This seat's own pick, the
     * answered count and its gain go out in every phase.
     */
    public static String quiz(QuizGame quiz, Party party, int me, long nowMs) {
        QuizGame.Phase ph = quiz.phase();
        boolean menu = ph != QuizGame.Phase.THINK;
        boolean shown = ph == QuizGame.Phase.REVEAL;
        StringBuilder b = new StringBuilder("{\"s\":\"quiz\",\"ph\":\"")
                .append(ph == QuizGame.Phase.THINK ? "think" : ph == QuizGame.Phase.ANSWER ? "answer" : "reveal")
                .append("\",\"me\":").append(seat(party, me))
                .append(",\"n\":").append(quiz.number()).append(",\"of\":").append(quiz.total())
                .append(",\"q\":").append(quote(quiz.question())).append(",\"ch\":[");
        // Always four choice slots, indices 0 to 3, whenever choices are shown.
        if (menu) for (int i = 0; i < 4; i++) {
            if (i > 0) b.append(',');
            b.append(quote(quiz.choice(i)));
        }
        // && in the wms line is tested before took is called, so took is asked only in REVEAL and
        // never for winner 0.
        b.append(']').append(",\"mine\":").append(quiz.picked(me))
         .append(",\"done\":").append(quiz.answered())
         .append(",\"right\":").append(shown ? quiz.right() : -1)
         .append(",\"win\":").append(shown ? quiz.winner() : 0)
         .append(",\"wms\":").append(shown && quiz.winner() != 0 ? quiz.took(quiz.winner()) : 0L)
         .append(",\"got\":").append(quiz.gained(me))
         .append(",\"picks\":[");
        boolean first = true;
        // Only seats whose pick is 0 or more are listed, as [id, choice] pairs in party order, so
        // seats that did not answer are left out.
        if (shown) for (Party.Player p : party.players()) if (quiz.picked(p.id) >= 0) {
            if (!first) b.append(',');
            b.append('[').append(p.id).append(',').append(quiz.picked(p.id)).append(']');
            first = false;
        }
        // Time left is floored at zero: a deadline 300 ms in the past gives 0, not -300.
        return b.append("],\"ms\":").append(Math.max(0L, quiz.deadline() - nowMs))
                .append(",\"ps\":").append(players(party.players())).append('}').toString();
    }

    /**
     * The winner and reaction time are 0 until SHOWN. out is 1 when this seat is in the early set.
     * t is always 5, and no time left is sent.
     */
    public static String reflex(ReflexGame r, Party party, int me, long nowMs) {
        String ph = r.phase() == ReflexGame.Phase.WAIT ? "wait"
                : r.phase() == ReflexGame.Phase.GO ? "go" : "shown";
        boolean shown = r.phase() == ReflexGame.Phase.SHOWN;
        return "{\"s\":\"reflex\",\"ph\":\"" + ph + "\",\"me\":" + seat(party, me)
                + ",\"r\":" + r.round() + ",\"t\":" + 5
                + ",\"out\":" + (r.early().contains(me) ? 1 : 0)
                + ",\"win\":" + (shown ? r.winner() : 0)
                + ",\"rt\":" + (shown ? r.reaction() : 0L)
                + ",\"ps\":" + players(party.players()) + "}";
    }

    public static String truth(TruthGame g, Party party, int me, long nowMs) {
        boolean shown = g.phase() == TruthGame.Phase.REVEAL;
        // The Boolean has three states: null maps to -1 for no answer yet, true to 1 and false to
        // 0.
        Boolean mine = g.said(me);
        // The truth flag stays -1 and the note an empty string until REVEAL. fastest and this
        // seat's gain are sent in both phases.
        return "{\"s\":\"truth\",\"ph\":\"" + (shown ? "reveal" : "ask") + "\",\"me\":" + seat(party, me)
                + ",\"n\":" + g.number() + ",\"of\":" + g.total()
                + ",\"q\":" + quote(g.text())
                + ",\"said\":" + (mine == null ? -1 : mine ? 1 : 0)
                + ",\"truth\":" + (shown ? (g.truth() ? 1 : 0) : -1)
                + ",\"note\":" + quote(shown ? g.note() : "")
                + ",\"fast\":" + g.fastest()
                + ",\"got\":" + g.gained(me)
                + ",\"ms\":" + Math.max(0L, g.deadline() - nowMs)
                + ",\"ps\":" + players(party.players()) + "}";
    }

    /**
     * Vote counts and the top list are filled only in REVEAL. Before that both go out as empty
     * arrays.
     */
    public static String who(WhoGame g, Party party, int me, long nowMs) {
        boolean shown = g.phase() == WhoGame.Phase.REVEAL;
        StringBuilder votes = new StringBuilder("[");
        StringBuilder top = new StringBuilder("[");
        if (shown) for (Party.Player p : party.players()) {
            if (votes.length() > 1) votes.append(',');
            votes.append('[').append(p.id).append(',').append(g.votes(p.id)).append(']');
            // top follows party order, not the order of g.top(), and includes only ids that are
            // current party players.
            if (g.top().contains(p.id)) {
                if (top.length() > 1) top.append(',');
                top.append(p.id);
            }
        }
        return "{\"s\":\"who\",\"ph\":\"" + (shown ? "reveal" : "vote") + "\",\"me\":" + seat(party, me)
                + ",\"n\":" + g.number() + ",\"of\":" + g.total()
                + ",\"q\":" + quote(g.question())
                + ",\"mine\":" + g.named(me)
                + ",\"votes\":" + votes.append(']') + ",\"top\":" + top.append(']')
                + ",\"got\":" + (g.scored(me) ? 1 : 0)
                + ",\"ms\":" + Math.max(0L, g.deadline() - nowMs)
                + ",\"ps\":" + players(party.players()) + "}";
    }

    /**
     * Three flags decide what this seat may see. menu is every phase after READY, tally covers
     * REVEAL, GUESS and RESULT, and odd marks this seat as the outsider, only if it is playing.
     */
    public static String outsider(OutsiderGame g, Party party, int me, long nowMs) {
        OutsiderGame.Phase ph = g.phase();
        boolean playing = g.playing(me), odd = playing && me == g.outsider();
        boolean menu = ph != OutsiderGame.Phase.READY;
        boolean result = ph == OutsiderGame.Phase.RESULT;
        boolean tally = ph == OutsiderGame.Phase.REVEAL || ph == OutsiderGame.Phase.GUESS || result;
        String sph = ph == OutsiderGame.Phase.READY ? "ready"
                : ph == OutsiderGame.Phase.SHOW ? "show"
                : ph == OutsiderGame.Phase.ASK ? "ask"
                : ph == OutsiderGame.Phase.VOTE ? "vote"
                : ph == OutsiderGame.Phase.REVEAL ? "reveal"
                : ph == OutsiderGame.Phase.GUESS ? "guess" : "result";
        StringBuilder b = new StringBuilder("{\"s\":\"out\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me))
                .append(",\"n\":").append(g.number()).append(",\"of\":").append(g.total())
                .append(",\"cat\":").append(quote(menu ? g.category() : ""))
                .append(",\"in\":").append(playing ? 1 : 0)
                .append(",\"pl\":[");
        boolean first = true;
        // pl lists only the seats taking part, in party order, whether or not this seat plays.
        for (Party.Player p : party.players()) if (g.playing(p.id)) {
            if (!first) b.append(',');
            b.append(p.id);
            first = false;
        }
        b.append(']');
        // role is -1 for onlookers and for everyone in READY. After that it is 1 for the outsider
        // and 0 for other players.
        b.append(",\"role\":").append(playing && menu ? (odd ? 1 : 0) : -1);
        // In RESULT every seat gets the word. Before then it is blank for onlookers, in READY and
        // for the outsider. A playing non-outsider in ASK sees it, while the outsider in GUESS
        // still gets an empty string.
        b.append(",\"word\":").append(quote(!result && (!playing || !menu || odd) ? "" : g.word()));
        b.append(",\"ok\":").append(g.confirmed(me) ? 1 : 0);
        b.append(",\"q\":[").append(g.asker()).append(',').append(g.asked()).append(']');
        b.append(",\"rd\":").append(g.round()).append(",\"rds\":").append(g.rounds());
        b.append(",\"qn\":").append(g.question()).append(",\"qof\":").append(g.questions());
        b.append(",\"mine\":").append(g.named(me));
        // Vote counts go out only once the votes are revealed.
        b.append(",\"votes\":[");
        first = true;
        if (tally) for (Party.Player p : party.players()) if (g.playing(p.id)) {
            if (!first) b.append(',');
            b.append('[').append(p.id).append(',').append(g.votes(p.id)).append(']');
            first = false;
        }
        b.append(']');
        // The outsider's id stays 0 and caught stays -1 until a tally phase.
        b.append(",\"who\":").append(tally ? g.outsider() : 0);
        b.append(",\"caught\":").append(tally ? (g.caught() ? 1 : 0) : -1);
        b.append(",\"ch\":[");
        // Only the outsider, and only in GUESS, receives the options, indices 0 to options()-1.
        if (ph == OutsiderGame.Phase.GUESS && odd)
            for (int i = 0; i < g.options(); i++) {
                if (i > 0) b.append(',');
                b.append(quote(g.option(i)));
            }
        b.append(']');
        // gok is -1 unless RESULT has a guess of 0 or more, then 1 for a right guess and 0 for a
        // wrong one.
        b.append(",\"gok\":").append(result && g.guess() >= 0 ? (g.guessedRight() ? 1 : 0) : -1);
        b.append(",\"left\":").append(result && g.left() ? 1 : 0);
        // The gain is 0 until a tally phase, so points are not shown before the votes.
        b.append(",\"got\":").append(tally ? g.gained(me) : 0);
        b.append(",\"ms\":").append(Math.max(0L, g.deadline() - nowMs));
        b.append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Per-side totals, the winning side and this seat's presses are held back until WON and sent
     * as 0 or -1 before.
     */
    public static String tug(TugGame g, Party party, int me, long nowMs) {
        TugGame.Phase ph = g.phase();
        boolean done = ph == TugGame.Phase.WON;
        int side = g.sideOf(me);
        String sph = ph == TugGame.Phase.TEAMS ? "teams"
                : ph == TugGame.Phase.COUNT ? "count"
                : ph == TugGame.Phase.PULL ? "pull" : "won";
        StringBuilder b = new StringBuilder("{\"s\":\"tug\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me))
                .append(",\"r\":").append(g.round()).append(",\"tm\":").append(g.teams() ? 1 : 0)
                .append(",\"side\":").append(side);
        // The side >= 0 test runs first, so captain is never called with a negative side.
        b.append(",\"cap\":").append(side >= 0 && g.captain(side) == me ? 1 : 0);
        b.append(",\"look\":").append(g.look(me)).append(",\"ok\":").append(g.isReady(me) ? 1 : 0);
        b.append(",\"sd\":[");
        // Always two sides, 0 and 1. Each lists its members in g.side order as [id, look, ready].
        for (int s = 0; s < 2; s++) {
            if (s > 0) b.append(',');
            b.append("{\"n\":").append(quote(g.name(s)))
                    .append(",\"w\":").append(g.wins(s))
                    .append(",\"rd\":").append(g.ready(s) ? 1 : 0);
            b.append(",\"t\":").append(done ? g.total(s) : 0).append(",\"p\":[");
            java.util.List<Integer> whole = g.side(s);
            for (int i = 0; i < whole.size(); i++) {
                int id = whole.get(i);
                if (i > 0) b.append(',');
                b.append('[').append(id).append(',').append(g.look(id))
                        .append(',').append(g.isReady(id) ? 1 : 0).append(']');
            }
            b.append("]}");
        }
        b.append("],\"won\":").append(done ? g.won() : -1);
        b.append(",\"mine\":").append(done ? g.presses(me) : 0);
        b.append(",\"ms\":").append(Math.max(0L, g.deadline() - nowMs));
        b.append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Match slots 0 and 1 map to seat ids through player. first, early and won are slot numbers
     * sent as seat ids, or 0 when negative.
     */
    public static String fold(FoldGame g, Party party, int me, long nowMs) {
        FoldGame.Phase ph = g.phase();
        int side = g.sideOf(me);
        boolean active = ph == FoldGame.Phase.TURN || ph == FoldGame.Phase.SHOT;
        boolean fired = ph != FoldGame.Phase.PLACE;
        String sph = ph == FoldGame.Phase.PLACE ? "place"
                : ph == FoldGame.Phase.SHOW ? "show"
                : ph == FoldGame.Phase.WAIT ? "wait"
                : ph == FoldGame.Phase.GO ? "go"
                : ph == FoldGame.Phase.FIRST ? "first"
                : ph == FoldGame.Phase.TURN ? "turn"
                : ph == FoldGame.Phase.SHOT ? "shot" : "board";
        StringBuilder b = new StringBuilder("{\"s\":\"fold\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me));
        b.append(",\"n\":").append(g.board()).append(",\"pl\":[").append(g.player(0))
                .append(',').append(g.player(1)).append(']');
        b.append(",\"side\":").append(side).append(",\"w\":[").append(g.wins(0))
                .append(',').append(g.wins(1)).append(']');
        b.append(",\"rd\":[").append(g.placed(0) ? 1 : 0).append(',')
                .append(g.placed(1) ? 1 : 0).append(']');
        // turn names a seat only during TURN and SHOT and is 0 in every other phase.
        b.append(",\"turn\":").append(active ? g.player(g.turn()) : 0);
        b.append(",\"first\":").append(g.first() >= 0 ? g.player(g.first()) : 0)
                .append(",\"early\":").append(g.early() >= 0 ? g.player(g.early()) : 0);
        b.append(",\"won\":").append(g.won() >= 0 ? g.player(g.won()) : 0);
        // Our own men go out once placed; the rival's only after placing is over.
        b.append(",\"mine\":").append(side >= 0 && g.placed(side) ? men(g, side) : "[]");
        // 1 - side picks the other of slots 0 and 1. A seat with a negative side gets no men and
        // no shots at all.
        b.append(",\"foe\":").append(side >= 0 && fired ? men(g, 1 - side) : "[]");
        b.append(",\"shots\":[");
        if (side >= 0) {
            java.util.List<int[]> shots = g.shots();
            for (int i = 0; i < shots.size(); i++) {
                int[] s = shots.get(i);
                if (i > 0) b.append(',');
                // Each shot goes out as its first four ints, in list order.
                b.append('[').append(s[0]).append(',').append(s[1]).append(',')
                        .append(s[2]).append(',').append(s[3]).append(']');
            }
        }
        b.append("],\"ms\":").append(Math.max(0L, g.deadline() - nowMs))
                .append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Three men per side, each as [u, v, down], with down as 1 or 0.
     */
    private static String men(FoldGame g, int side) {
        StringBuilder b = new StringBuilder("[");
        for (int m = 0; m < 3; m++) {
            if (m > 0) b.append(',');
            b.append('[').append(g.manU(side, m)).append(',').append(g.manV(side, m))
                    .append(',').append(g.down(side, m) ? 1 : 0).append(']');
        }
        return b.append(']').toString();
    }

    public static String memory(MemoryGame g, Party party, int me, long nowMs) {
        MemoryGame.Phase ph = g.phase();
        // Only the seat equal to reader() gets hidden words, never an onlooker with the same view.
        boolean reader = me == g.reader();
        boolean hidden = ph == MemoryGame.Phase.ASK || ph == MemoryGame.Phase.JUDGE;
        boolean done = ph == MemoryGame.Phase.DONE;
        String sph = ph == MemoryGame.Phase.READY ? "ready"
                : ph == MemoryGame.Phase.WORD ? "word"
                : ph == MemoryGame.Phase.ASK ? "ask"
                : ph == MemoryGame.Phase.JUDGE ? "judge" : "done";
        StringBuilder b = new StringBuilder("{\"s\":\"mem\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me));
        b.append(",\"rd\":").append(g.round()).append(",\"rds\":").append(g.rounds())
                .append(",\"rdr\":").append(g.reader());
        b.append(",\"drw\":").append(g.drawer()).append(",\"in\":").append(g.playing(me) ? 1 : 0);
        b.append(",\"at\":").append(g.at()).append(",\"ask\":").append(g.asked())
                .append(",\"of\":").append(g.count());
        // The current word, at index at(), goes only to the reader and only in WORD.
        b.append(",\"word\":").append(quote(reader && ph == MemoryGame.Phase.WORD ? g.word(g.at()) : ""));
        b.append(",\"words\":[");
        // && binds before ||, so the test below reads (reader && hidden) || done || marked.
        for (int i = 0; i < g.count(); i++) {
            if (i > 0) b.append(',');
            // Marked words are shown to everyone; the rest only to the
            // reader while asking and judging, and to all once done.
            b.append(quote(reader && hidden || done || g.mark(i) != 0 ? g.word(i) : ""));
        }
        b.append(']').append(",\"marks\":[");
        // Marks go to every seat in every phase, one int per word, in the same order as words.
        for (int i = 0; i < g.count(); i++) {
            if (i > 0) b.append(',');
            b.append(g.mark(i));
        }
        b.append(']');
        b.append(",\"got\":").append(g.remembered());
        b.append(",\"ms\":").append(Math.max(0L, g.deadline() - nowMs));
        b.append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Distance, place and gain are sent as 0 until FINISH. of and len are always 3 and 110.
     */
    public static String camel(CamelGame g, Party party, int me, long nowMs) {
        CamelGame.Phase ph = g.phase();
        boolean done = ph == CamelGame.Phase.FINISH;
        String sph = ph == CamelGame.Phase.CHOOSE ? "choose"
                : ph == CamelGame.Phase.COUNT ? "count"
                : ph == CamelGame.Phase.RUN ? "run" : "finish";
        StringBuilder b = new StringBuilder("{\"s\":\"camel\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me));
        b.append(",\"r\":").append(g.race()).append(",\"of\":").append(3);
        b.append(",\"in\":").append(g.rides(me) ? 1 : 0).append(",\"look\":").append(g.look(me));
        b.append(",\"rd\":").append(g.ready(me) ? 1 : 0);
        b.append(",\"len\":").append(110);
        b.append(",\"riders\":[");
        java.util.List<Integer> riders = g.riders();
        for (int i = 0; i < riders.size(); i++) {
            int id = riders.get(i);
            if (i > 0) b.append(',');
            // Each rider entry is [id, look, ready, distance, place, gained], in g.riders order.
            b.append('[').append(id).append(',').append(g.look(id))
                    .append(',').append(g.ready(id) ? 1 : 0).append(',')
                    .append(done ? g.distance(id) : 0).append(',')
                    .append(done ? g.place(id) : 0).append(',')
                    .append(done ? g.gained(id) : 0).append(']');
        }
        // This seat's own place and gain follow the same FINISH rule as the rider entries.
        b.append(']').append(",\"place\":").append(done ? g.place(me) : 0);
        b.append(",\"got\":").append(done ? g.gained(me) : 0);
        b.append(",\"ms\":").append(Math.max(0L, g.deadline() - nowMs));
        b.append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Turn, next seat, tries, the missed dot and the winner are sent in every phase.
     */
    public static String scatter(ScatterGame g, Party party, int me, long nowMs) {
        ScatterGame.Phase ph = g.phase();
        String sph = ph == ScatterGame.Phase.READY ? "ready"
                : ph == ScatterGame.Phase.TURN ? "turn"
                : ph == ScatterGame.Phase.MISS ? "miss" : "won";
        StringBuilder b = new StringBuilder("{\"s\":\"scat\",\"ph\":\"").append(sph)
                .append("\",\"me\":").append(seat(party, me));
        b.append(",\"r\":").append(g.round()).append(",\"of\":").append(g.rounds());
        b.append(",\"in\":").append(g.playing(me) ? 1 : 0);
        b.append(",\"turn\":").append(g.current()).append(",\"nx\":").append(g.next())
                .append(",\"tries\":").append(g.tries());
        b.append(",\"miss\":").append(g.missed()).append(",\"win\":").append(g.winner());
        b.append(",\"d\":[");
        // Always ten dots. Each dot's position is sent, but its number only when the dot is open
        // or is the one missed() points at, otherwise 0.
        for (int i = 0; i < 10; i++) {
            if (i > 0) b.append(',');
            boolean shown = g.isOpen(i) || i == g.missed();
            b.append('[').append(g.x(i)).append(',').append(g.y(i)).append(',')
                    .append(shown ? g.number(i) : 0).append(']');
        }
        b.append("],\"ms\":").append(Math.max(0L, g.deadline() - nowMs))
                .append(",\"ps\":").append(players(party.players())).append('}');
        return b.toString();
    }

    /**
     * Lists players in party.ranked() order rather than join order, together with party.best().
     */
    public static String over(Party party, int me, String game) {
        return "{\"s\":\"over\",\"me\":" + seat(party, me)
                + ",\"g\":" + quote(game)
                + ",\"best\":" + party.best()
                + ",\"ps\":" + players(party.ranked()) + "}";
    }
}
