package com.lanlanex.tv.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.theme.islamic.IslamicFaces;
import com.lanlanex.tv.theme.islamic.PrayerPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme catalogue + the user's chosen theme + the UI language, persisted
 * in the "lanlanex_tv" prefs.
 *
 * Built-in catalogue order is the picker order: Islamic, Photo album,
 * Gaming, Kids, Guests. Pro looks need an open pass; Islamic is free.
 * A stored choice that names a retired look falls back to Islamic.
 */
public final class Themes {

    public static final String PREFS = "lanlanex_tv";
    private static final String KEY_THEME = "theme";
    private static final String KEY_LANG = "lang";

    /**
     * Built once on first use and then shared; all() and islamicFace() both lock on the Themes
     * class.
     */
    private static List<Theme> catalogue;
    /**
     * One cached Islamic theme per face, 0–4.
     */
    private static final Theme[] FACES = new Theme[5];

    private Themes() {}

    public static synchronized List<Theme> all() {
        if (catalogue != null) return catalogue;
        List<Theme> list = new ArrayList<>();
        // Islamic must stay first: byId() falls back to index 0.
        list.add(islamicFace(0));
        list.add(new Theme("family", "\u0623\u0644\u0628\u0648\u0645 \u0627\u0644\u0635\u0648\u0631",
                "Photo album",
                0xFF2A1D1E, 0xFF140C0D, 0xFF3A2B2C, 0xFFF6F3ED, 0xFFC6B3B0, 0xFFC49291, 0xCC241819,
                Theme.Scene.PHOTOS, true, false, null));
        list.add(new Theme("gaming", "\u0623\u0644\u0639\u0627\u0628", "Gaming",
                0xFF050507, 0xFF0A0A12, 0xFF0E0E16, 0xFFEAFBFF, 0xFF6FB9C4, 0xFF00E5FF, 0xCC0A0A14,
                Theme.Scene.NEON_GRID, true, false, "Orbitron-VF.ttf"));
        list.add(new Theme("kids", "\u0623\u0637\u0641\u0627\u0644", "Kids",
                0xFF14183A, 0xFF2A1E5C, 0xFF272A52, 0xFFFFFFFF, 0xFFC9C6EA, 0xFFFFD166, 0xCC1C2048,
                Theme.Scene.PARTICLES, true, false, null));
        list.add(new Theme("guests", "\u0636\u064a\u0648\u0641", "Guests",
                0xFF2B1B12, 0xFF120A06, 0xFF3C291E, 0xFFF8EEDF, 0xFFC9B59C, 0xFFE3B65E, 0xCC24170F,
                Theme.Scene.GUESTS, true, false, null));
        catalogue = list;
        return catalogue;
    }

    /** Lookup by id; falls back to the first theme when the id is unknown. */
    public static Theme byId(String id) {
        for (Theme t : all()) if (t.id.equals(id)) return t;
        // An unknown id, including null, yields the Islamic theme in face 0.
        return all().get(0);
    }

    /** The Islamic theme in the given face, created once per face. */
    private static synchronized Theme islamicFace(int face) {
        // A face out of range is treated as face 0 rather than failing.
        if (face < 0 || face >= FACES.length) face = 0;
        if (FACES[face] == null) {
            // The palette is read in order as bg, bg2, surface, text, textDim, accent, dockBg, so
            // it needs at least seven entries.
            int[] p = IslamicFaces.palette(face);
            FACES[face] = new Theme("islamic", "\u0625\u0633\u0644\u0627\u0645\u064a", "Islamic",
                    p[0], p[1], p[2], p[3], p[4], p[5], p[6],
                    Theme.Scene.ISLAMIC, true, true, "Amiri-Regular.ttf",
                    "islamic", null, 0, face);
        }
        return FACES[face];
    }

    /** The same instance is always the same look; otherwise two different
     * faces of the same look count as one, except for picture and custom
     * looks. */
    public static boolean sameLook(Theme a, Theme b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.face == b.face) return false;
        if (a.picture != null || b.picture != null) return false;
        return a.id.equals(b.id) && !"custom".equals(a.id);
    }

    public static String chosen(Context ctx) {
        // A fresh install has no stored value and reads as "islamic".
        String id = prefs(ctx).getString(KEY_THEME, "islamic");
        // a retired look falls back to the default
        return ProLooks.retired(id) ? "islamic" : id;
    }

    /** The active theme. {@code "islamic"} is the fallback and the default
     * for a fresh install.
     *
     * CUSTOM is the look saved in {@link CustomLookStore}; without one, or
     * without an open pass, the {@link ProLooks#FREE} look is shown. The
     * stored choice is left as it is.
     */
    public static Theme current(Context ctx) {
        String id = chosen(ctx);
        boolean open = Account.open(ctx);
        if ("custom".equals(id)) {
            Theme mine = CustomLookStore.theme(ctx);
            // Both a saved custom look and an open pass are required; otherwise the free look is
            // shown.
            return mine != null && open ? mine : Themes.byId(ProLooks.FREE);
        }
        // Paid and retired ids go through ProLooks.shown(); an id that matches no theme falls back
        // in byId().
        return Themes.byId(ProLooks.shown(id, open));
    }

    /**
     * The theme as worn right now: for the Islamic look, the face for the
     * current time from {@link PrayerPrefs#faceNow}; for every other theme
     * it is {@link #current}.
     */
    public static Theme wearing(Context ctx) {
        Theme t = current(ctx);
        // Islamic looks with a picture, and custom looks, keep the face they were built with; only
        // the plain Islamic look follows the time of day.
        return t.islamic && t.picture == null && !"custom".equals(t.id)
                ? islamicFace(PrayerPrefs.faceNow(ctx)) : t;
    }

    public static void set(Context ctx, String id) {
        // apply() writes in the background. A read right after it in this process already sees the
        // new value.
        prefs(ctx).edit().putString(KEY_THEME, id).apply();
    }

    /** The UI language, "ar" by default. */
    public static String lang(Context ctx) {
        return prefs(ctx).getString(KEY_LANG, "ar");
    }

    public static void setLang(Context ctx, String lang) {
        prefs(ctx).edit().putString(KEY_LANG, lang).apply();
    }

    public static boolean isArabic(Context ctx) {
        return "ar".equals(lang(ctx));
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
