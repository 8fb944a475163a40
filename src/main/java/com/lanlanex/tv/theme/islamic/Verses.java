package com.lanlanex.tv.theme.islamic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Quran's turns, and the verse file they run off.
 *
 * <p>A turn is <b>15 minutes</b>; 96 a day.
 */
public final class Verses {

    public static final long TURN_MS = 15L * 60 * 1000;
    /**
     * 1440 minutes / 15 = 96. This is integer division, so a TURN_MS that does not divide a day
     * evenly truncates.
     */
    public static final int TURNS_A_DAY = (int) (24 * 60 / (TURN_MS / 60_000));

    public static final String FAITH = "faith";
    public static final String PROVISION = "provision";
    public static final String FORGIVENESS = "forgiveness";
    public static final String CHILDREN = "children";
    public static final String PATIENCE = "patience";
    public static final String GRATITUDE = "gratitude";
    public static final String PRAYERS = "prayers";
    public static final String CHARACTER = "character";
    public static final String REWARD = "reward";
    public static final String GENERAL = "general";
    public static final String RAMADAN = "ramadan";
    public static final String EID_FITR = "eid-fitr";
    public static final String EID_ADHA = "eid-adha";

    /** The everyday topics, in order. */
    public static final String[] EVERYDAY = {
            GENERAL, PROVISION, FORGIVENESS, CHILDREN, PATIENCE,
            GRATITUDE, PRAYERS, CHARACTER, REWARD, FAITH
    };

    private Verses() {
    }

    /** A verse. Plain fields; no framework. */
    public static final class Verse {
        public final int sura;
        public final int aya;
        public final String text;
        public final String topic;

        Verse(int sura, int aya, String text, String topic) {
            this.sura = sura;
            this.aya = aya;
            this.text = text;
            this.topic = topic;
        }
    }

    public enum Season { NONE, RAMADAN, EID_FITR, EID_ADHA }

    /**
     * Parse the verse file.
     *
     * <p>One verse per line, pipe-separated: {@code sura|aya|text}. A line beginning with
     * {@code #} is a comment; a line {@code #@name} names the topic that follows it.
     * Verses before any topic line are {@code general}.
     *
     * @throws IOException on a corrupt line
     */
    public static List<Verse> parse(InputStream stream) throws IOException {
        List<Verse> verses = new ArrayList<>();
        String topic = GENERAL;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // This is checked before the general '#' rule below, which would otherwise skip topic
            // lines as comments. A topic holds until the next #@ line.
            if (line.startsWith("#@")) {
                topic = line.substring(2).trim();
                continue;
            }
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            int first = line.indexOf('|');
            int second = line.indexOf('|', first + 1);
            // first < 1 rejects a missing pipe or an empty sura, and second + 1 >= length rejects
            // empty text. Pipes after the second stay in the text.
            if (first < 1 || second < 0 || second + 1 >= line.length()) {
                throw new IOException("not a verse line: " + line);
            }
            try {
                verses.add(new Verse(Integer.parseInt(line.substring(0, first)),
                        Integer.parseInt(line.substring(first + 1, second)),
                        line.substring(second + 1),
                        topic));
            } catch (NumberFormatException unused) {
                // Bad numbers surface as the same IOException as a malformed line, so callers
                // handle one failure.
                throw new IOException("not a verse line: " + line);
            }
        }
        return verses;
    }

    /** Verses in a topic, in file order. */
    public static List<Verse> ofTopic(List<Verse> verses, String topic) {
        List<Verse> out = new ArrayList<>();
        for (Verse v : verses) {
            if (topic.equals(v.topic)) {
                out.add(v);
            }
        }
        return out;
    }

    /** The everyday pool — never Ramadan, never Eid. */
    public static List<Verse> everyday(List<Verse> verses) {
        List<Verse> out = new ArrayList<>();
        for (Verse v : verses) {
            // Any topic other than Ramadan and the two Eids lands here, including topics not
            // listed in EVERYDAY.
            if (!RAMADAN.equals(v.topic)
                    && !EID_FITR.equals(v.topic)
                    && !EID_ADHA.equals(v.topic)) {
                out.add(v);
            }
        }
        return out;
    }

    /** The season that outranks the rotation, if any. */
    public static Season season(int month, int day, boolean ramadan) {
        // The Ramadan flag outranks the date. The Eids are days 1 to 3 of month 10 and days 10 to
        // 13 of month 12.
        if (ramadan) {
            return Season.RAMADAN;
        }
        if (month == 10 && day >= 1 && day <= 3) {
            return Season.EID_FITR;
        }
        if (month == 12 && day >= 10 && day <= 13) {
            return Season.EID_ADHA;
        }
        return Season.NONE;
    }

    /**
     * The verse due on a turn.
     *
     * <p>In a season, every even turn of the day shows the season's verses; the other
     * turns, and a season without verses, fall back to the everyday rotation. In the
     * ninth month the Ramadan verses walk on from the day of the month.
     *
     * @param turn  the absolute turn index, {@code epochTurn}
     * @param month the month, for walking the Ramadan days in order
     * @param day   the day of the month
     * @return the verse, or {@code null} when the everyday pool is empty
     */
    public static Verse ofTurn(List<Verse> verses, long turn, Season season, int month, int day) {
        // floorMod keeps turnOfDay in 0..95 for negative turns too.
        int turnOfDay = (int) Math.floorMod(turn, (long) TURNS_A_DAY);
        // Odd turns, and even turns whose season pool is empty, drop through to the everyday
        // rotation below.
        if (season != Season.NONE && turnOfDay % 2 == 0) {
            int half = turnOfDay / 2;
            if (season == Season.RAMADAN) {
                List<Verse> pool = ofTopic(verses, RAMADAN);
                if (!pool.isEmpty()) {
                    // In month 9, day d shows verse d-1+k on its k-th even turn, so each day
                    // starts one verse further on: day 1 starts at index 0, day 2 at 1. Ramadan
                    // forced on in another month walks from the absolute turn instead, two turns
                    // per verse.
                    long nth = month == 9 ? day - 1 + half : Math.floorDiv(turn, 2L);
                    return pool.get((int) Math.floorMod(nth, (long) pool.size()));
                }
            } else {
                String topic = season == Season.EID_FITR ? EID_FITR : EID_ADHA;
                List<Verse> pool = ofTopic(verses, topic);
                if (!pool.isEmpty()) {
                    int base = season == Season.EID_FITR ? 1 : 10;
                    // base is the first day of that Eid, so its first even turn shows the first
                    // verse. Fitr day 1 and Adha day 10 both give index 0.
                    return pool.get(Math.floorMod(day - base + half, pool.size()));
                }
            }
        }
        // A coprime stride walks every everyday verse once per pool-length turns.
        List<Verse> pool = everyday(verses);
        int size = pool.size();
        if (size == 0) {
            return null;
        }
        // Because the stride is coprime with size, any size consecutive turns hit every index
        // exactly once. Size 10 gives stride 7, and turns 0 to 9 give indexes 0, 7, 4, 1, 8, 5, 2,
        // 9, 6, 3. The product is taken in long, since floorMod returns long.
        int index = (int) (Math.floorMod(turn, (long) size) * strideFor(size) % size);
        return pool.get(index);
    }

    /**
     * The stride {@code round(size*0.45)}, at least 1, stepped up to the first one
     * coprime with the pool size.
     */
    static int strideFor(int size) {
        // For size 10, round(4.5) = 5 shares 5 with 10 and 6 shares 2, so the stride is 7. Sizes 1
        // and 2 round to 0 and 1 and both end at stride 1.
        int stride = Math.max(1, (int) Math.round(size * 0.45));
        while (gcd(stride, size) != 1) {
            stride++;
        }
        return stride;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /** Absolute turn since epoch, shifted by the given offset. */
    public static long epochTurn(long epochMillis, long offsetMillis) {
        // floorDiv rounds down, so a time just before the epoch falls in turn -1, not 0. The
        // offset moves every boundary: with a zone's UTC offset, turn 0 of each day starts at that
        // zone's midnight.
        return Math.floorDiv(epochMillis + offsetMillis, TURN_MS);
    }

    /**
     * Sura names, Arabic first, transliteration second, indexed by sura number − 1.
     */
    private static final String[][] SURAS = {
            {"الفاتحة", "Al-Fatihah"}, {"البقرة", "Al-Baqarah"}, {"آل عمران", "Aal-Imran"}, {"النساء", "An-Nisa"}, {"المائدة", "Al-Ma'idah"},
            {"الأنعام", "Al-An'am"}, {"الأعراف", "Al-A'raf"}, {"الأنفال", "Al-Anfal"}, {"التوبة", "At-Tawbah"}, {"يونس", "Yunus"},
            {"هود", "Hud"}, {"يوسف", "Yusuf"}, {"الرعد", "Ar-Ra'd"}, {"إبراهيم", "Ibrahim"}, {"الحجر", "Al-Hijr"},
            {"النحل", "An-Nahl"}, {"الإسراء", "Al-Isra"}, {"الكهف", "Al-Kahf"}, {"مريم", "Maryam"}, {"طه", "Ta-Ha"},
            {"الأنبياء", "Al-Anbiya"}, {"الحج", "Al-Hajj"}, {"المؤمنون", "Al-Mu'minun"}, {"النور", "An-Nur"}, {"الفرقان", "Al-Furqan"},
            {"الشعراء", "Ash-Shu'ara"}, {"النمل", "An-Naml"}, {"القصص", "Al-Qasas"}, {"العنكبوت", "Al-Ankabut"}, {"الروم", "Ar-Rum"},
            {"لقمان", "Luqman"}, {"السجدة", "As-Sajdah"}, {"الأحزاب", "Al-Ahzab"}, {"سبأ", "Saba"}, {"فاطر", "Fatir"},
            {"يس", "Ya-Sin"}, {"الصافات", "As-Saffat"}, {"ص", "Sad"}, {"الزمر", "Az-Zumar"}, {"غافر", "Ghafir"},
            {"فصلت", "Fussilat"}, {"الشورى", "Ash-Shura"}, {"الزخرف", "Az-Zukhruf"}, {"الدخان", "Ad-Dukhan"}, {"الجاثية", "Al-Jathiyah"},
            {"الأحقاف", "Al-Ahqaf"}, {"محمد", "Muhammad"}, {"الفتح", "Al-Fath"}, {"الحجرات", "Al-Hujurat"}, {"ق", "Qaf"},
            {"الذاريات", "Adh-Dhariyat"}, {"الطور", "At-Tur"}, {"النجم", "An-Najm"}, {"القمر", "Al-Qamar"}, {"الرحمن", "Ar-Rahman"},
            {"الواقعة", "Al-Waqi'ah"}, {"الحديد", "Al-Hadid"}, {"المجادلة", "Al-Mujadilah"}, {"الحشر", "Al-Hashr"}, {"الممتحنة", "Al-Mumtahanah"},
            {"الصف", "As-Saff"}, {"الجمعة", "Al-Jumu'ah"}, {"المنافقون", "Al-Munafiqun"}, {"التغابن", "At-Taghabun"}, {"الطلاق", "At-Talaq"},
            {"التحريم", "At-Tahrim"}, {"الملك", "Al-Mulk"}, {"القلم", "Al-Qalam"}, {"الحاقة", "Al-Haqqah"}, {"المعارج", "Al-Ma'arij"},
            {"نوح", "Nuh"}, {"الجن", "Al-Jinn"}, {"المزمل", "Al-Muzzammil"}, {"المدثر", "Al-Muddaththir"}, {"القيامة", "Al-Qiyamah"},
            {"الإنسان", "Al-Insan"}, {"المرسلات", "Al-Mursalat"}, {"النبأ", "An-Naba"}, {"النازعات", "An-Nazi'at"}, {"عبس", "Abasa"},
            {"التكوير", "At-Takwir"}, {"الانفطار", "Al-Infitar"}, {"المطففين", "Al-Mutaffifin"}, {"الانشقاق", "Al-Inshiqaq"}, {"البروج", "Al-Buruj"},
            {"الطارق", "At-Tariq"}, {"الأعلى", "Al-A'la"}, {"الغاشية", "Al-Ghashiyah"}, {"الفجر", "Al-Fajr"}, {"البلد", "Al-Balad"},
            {"الشمس", "Ash-Shams"}, {"الليل", "Al-Layl"}, {"الضحى", "Ad-Duha"}, {"الشرح", "Ash-Sharh"}, {"التين", "At-Tin"},
            {"العلق", "Al-Alaq"}, {"القدر", "Al-Qadr"}, {"البينة", "Al-Bayyinah"}, {"الزلزلة", "Az-Zalzalah"}, {"العاديات", "Al-Adiyat"},
            {"القارعة", "Al-Qari'ah"}, {"التكاثر", "At-Takathur"}, {"العصر", "Al-Asr"}, {"الهمزة", "Al-Humazah"}, {"الفيل", "Al-Fil"},
            {"قريش", "Quraysh"}, {"الماعون", "Al-Ma'un"}, {"الكوثر", "Al-Kawthar"}, {"الكافرون", "Al-Kafirun"}, {"النصر", "An-Nasr"},
            {"المسد", "Al-Masad"}, {"الإخلاص", "Al-Ikhlas"}, {"الفلق", "Al-Falaq"}, {"الناس", "An-Nas"},
    };

    /** Index: 0=Arabic, 1=English transliteration. {@code null} for an unknown sura. */
    public static String suraName(int sura, boolean ar) {
        // SURAS holds 114 entries, so valid suras are 1 to 114.
        if (sura < 1 || sura > SURAS.length) {
            return null;
        }
        return SURAS[sura - 1][ar ? 0 : 1];
    }

    /** The verse's reference, e.g. "Al-Ikhlas 112:1"; unknown suras read "Sura 112:1". */
    public static String reference(Verse verse, boolean ar) {
        // A null name from an unknown sura falls back to the bare number.
        String name = suraName(verse.sura, ar);
        return ar
                ? ((name == null ? "السورة " + verse.sura : "سورة " + name)
                + " · الآية " + verse.aya)
                : ((name == null ? "Sura" : name) + " " + verse.sura + ":" + verse.aya);
    }
}
