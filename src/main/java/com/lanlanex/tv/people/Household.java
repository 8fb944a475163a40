package com.lanlanex.tv.people;

import java.util.ArrayList;
import java.util.List;

/** The household's rules: the children, names as typed, and the words that welcome a guest. */
public final class Household {
    private Household() {}

    /** One child, drawn as a boy or a girl with the name over the head. */
    public static final class Child {
        public final String name;
        public final boolean girl;
        public Child(String name, boolean girl) { this.name = name; this.girl = girl; }
    }

    /** "2 children", or its Arabic form. */
    public static String childrenLabel(int count, boolean arabic) {
        if (!arabic) return count == 0 ? "No children" : count == 1 ? "1 child" : count + " children";
        if (count == 0) return "لا أطفال";
        if (count == 1) return "طفل واحد";
        if (count == 2) return "طفلان";
        // Arabic counts take one plural form from 3 to 10 and another from 11 up.
        return count + (count <= 10 ? " أطفال" : " طفلاً");
    }

    /** Trimmed, inner spaces folded, control characters dropped, cut to max; "" when nothing is left. */
    public static String clean(String raw, int max) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) { space = b.length() > 0; continue; }
            if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT) continue;
            if (space) b.append(' ');
            space = false;
            b.append(ch);
        }
        String s = b.length() > max ? b.substring(0, Math.max(0, max)) : b.toString();
        // A cut must not split a surrogate pair or leave a space at the end.
        if (!s.isEmpty() && Character.isHighSurrogate(s.charAt(s.length() - 1))) s = s.substring(0, s.length() - 1);
        return s.trim();
    }

    /** The kind words the guests look cycles through, for one guest or several; never empty. */
    public static List<String> welcomeLines(boolean single, String familyName) {
        List<String> lines = new ArrayList<>();
        String family = clean(familyName, 24);
        lines.add(single ? "حللتَ أهلاً ووطئتَ سهلاً" : "حللتم أهلاً ووطئتم سهلاً");
        lines.add(single ? "البيت بيتك" : "البيت بيتكم");
        lines.add(single ? "نوّرت المكان" : "نوّرتم المكان");
        lines.add(single ? "زيارتك أسعدتنا" : "زيارتكم أسعدتنا");
        if (!family.isEmpty()) lines.add((single ? "عائلة " + family + " ترحّب بك" : "عائلة " + family + " ترحّب بكم"));
        return lines;
    }

    /** The greeting title: "أهلاً وسهلاً" with the guest's name, or without it. */
    public static String guestTitle(String guestName, boolean single) {
        String name = clean(guestName, 32);
        if (name.isEmpty()) return single ? "أهلاً وسهلاً بضيفنا" : "أهلاً وسهلاً بضيوفنا";
        return "أهلاً وسهلاً " + name;
    }
}
