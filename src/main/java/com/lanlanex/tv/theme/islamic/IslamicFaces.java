package com.lanlanex.tv.theme.islamic;

/**
 * الوجوه الخمسة للإطار الإسلامي: ألوان كل وجه ودورة تبديل الوجوه بالدقائق.
 */
public final class IslamicFaces {

    private IslamicFaces() {}

    public static final int MOSQUE = 0, BLUE_DOMES = 1, ARCADE = 2, DAWN = 3, KAABA = 4;
    public static final int COUNT = 5;
    public static final int DEFAULT_PERIOD_MIN = 15;
    public static final int[] PERIODS_MIN = {5, 15, 30, 60};

    /** نسخة من ألوان الوجه؛ رقم خارج النطاق يعود إلى MOSQUE. */
    public static int[] palette(int face) {
        // Returns a clone so callers cannot alter the shared table.
        return PALETTES[face < 0 || face >= COUNT ? 0 : face].clone();
    }

    /**
     * Row order must follow the face constants MOSQUE..KAABA.
     */
    private static final int[][] PALETTES = {
        // MOSQUE
        {-16374756, -16575473, -15977688, -724506, -5651786, -3432118, -871815137},
        // BLUE_DOMES
        {-16049345, -16446430, -15455657, -788997, -5588522, -1851802, -871621568},
        // ARCADE
        {-13496294, -15333621, -12248281, -462876, -2903124, -1919908, -869527784},
        // DAWN
        {-14609345, -15726302, -13622950, -527877, -4345640, -936322, -870444488},
        // KAABA
        {-15001839, -16119802, -14015461, -462108, -3950946, -2247076, -870837232},
    };

    /**
     * الوجه المعروض لحظة now مع إزاحة offsetMs: تتبدّل الوجوه كل period(periodMin) دقيقة.
     */
    public static int at(long now, long offsetMs, int periodMin) {
        // floorDiv and floorMod keep the result in 0..4 even when now + offsetMs is negative. With
        // 15 min, slots are 900000 ms, so 4500000 is slot 5, which gives face 0.
        return (int) Math.floorMod(Math.floorDiv(now + offsetMs, period(periodMin) * 60_000L), (long) COUNT);
    }

    /** أي قيمة خارج القائمة تسقط على 15. */
    public static int period(int m) {
        // Unlisted values such as 0 fall back to 15, so the divisor is never zero.
        for (int p : PERIODS_MIN) if (p == m) return p;
        return DEFAULT_PERIOD_MIN;
    }
}
