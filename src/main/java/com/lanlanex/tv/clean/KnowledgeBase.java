/*
 * Parses three JSON inputs into a lookup. The first, required, is an object keyed by package name
 * with vote counts, category, recommendation flag and note. The second, optional, is a model array
 * of which only the count and the lowercased brands are kept. The third, optional, is metadata
 * giving the source commit. recommend() turns a stored record into a Level plus its fields, and
 * knowsBrand() checks brands regardless of case.
 */
package com.lanlanex.tv.clean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Per-package votes and recommendations, loaded from JSON. */
public final class KnowledgeBase {
    /** Raw per-package record. */
    public static final class Pkg {
        /**
         * Votes to disable and to keep; 0 when the JSON omits them.
         */
        public final int off;
        public final int keep;
        public final String cat;
        public final boolean rec;
        public final String note;

        Pkg(int off, int keep, String cat, boolean rec, String note) {
            this.off = off;
            this.keep = keep;
            this.cat = cat;
            this.rec = rec;
            this.note = note;
        }
    }

    /** How strongly disabling a package is recommended. */
    public enum Level { ON, OPTIONAL, UNKNOWN }

    public static final class Rec {
        public final Level level;
        public final String category;
        public final int votesOff;
        public final int votesKeep;
        public final String note;

        Rec(Level level, String category, int votesOff, int votesKeep, String note) {
            this.level = level;
            this.category = category;
            this.votesOff = votesOff;
            this.votesKeep = votesKeep;
            this.note = note;
        }
    }

    private final Map<String, Pkg> packages;
    private final Set<String> brands;
    public final int modelCount;
    public final String sourceCommit;

    private KnowledgeBase(Map<String, Pkg> packages, Set<String> brands,
                          int modelCount, String sourceCommit) {
        this.packages = packages;
        this.brands = brands;
        this.modelCount = modelCount;
        this.sourceCommit = sourceCommit;
    }

    /** Reads the package data, the optional model list and the optional
     * metadata from the given streams. */
    public static KnowledgeBase load(InputStream knowledge, InputStream models,
                                     InputStream meta) throws Exception {
        JSONObject packages = new JSONObject(new JSONTokener(readAll(knowledge)));
        // Sized at twice the entry count to limit rehashing; each value must be a JSON object, or
        // getJSONObject throws and the whole load fails.
        Map<String, Pkg> map = new HashMap<>(packages.length() * 2);
        Iterator<String> names = packages.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject value = packages.getJSONObject(name);
            // Missing fields default to zero votes, category "other" and an empty note; rec counts
            // as true only when it equals 1.
            map.put(name, new Pkg(value.optInt("off"), value.optInt("keep"),
                    value.optString("cat", "other"),
                    value.optInt("rec") == 1, value.optString("note", "")));
        }
        Set<String> brands = new HashSet<>();
        int count = 0;
        if (models != null) {
            JSONArray list = new JSONArray(new JSONTokener(readAll(models)));
            // modelCount counts every entry, including those without a brand, so it can exceed the
            // number of brands.
            count = list.length();
            for (int i = 0; i < list.length(); i++) {
                String brand = list.getJSONObject(i).optString("brand", "");
                // Lowercased with the root locale, as knowsBrand does, so "ABC" and "abc" are one
                // brand.
                if (!brand.isEmpty()) brands.add(brand.toLowerCase(Locale.ROOT));
            }
        }
        // Without metadata the commit stays an empty string.
        String commit = "";
        if (meta != null) {
            commit = new JSONObject(new JSONTokener(readAll(meta)))
                    .optString("sourceCommit", "");
        }
        return new KnowledgeBase(map, brands, count, commit);
    }

    /** Builds a knowledge base for tests. */
    static KnowledgeBase forTest(Map<String, Pkg> packages, Set<String> brands,
                                 int modelCount) {
        return new KnowledgeBase(packages, brands, modelCount, "test");
    }

    /** Creates a package record for tests. */
    static Pkg testPkg(int off, int keep, String cat, boolean rec, String note) {
        return new Pkg(off, keep, cat, rec, note);
    }

    public Pkg get(String pkg) {
        return packages.get(pkg);
    }

    public boolean knowsBrand(String brand) {
        // A null brand is never known.
        return brand != null && brands.contains(brand.toLowerCase(Locale.ROOT));
    }

    public Rec recommend(String pkg) {
        Pkg entry = packages.get(pkg);
        if (entry == null) {
            // Unknown packages get UNKNOWN, category "other" and zero votes rather than null, so
            // callers need no null check.
            return new Rec(Level.UNKNOWN, "other", 0, 0, "");
        }
        // rec wins over votes; otherwise one or more off votes gives OPTIONAL. With off=3 and rec
        // false the result is OPTIONAL; with off=0 it is UNKNOWN even when keep votes exist.
        Level level = entry.rec ? Level.ON
                : entry.off >= 1 ? Level.OPTIONAL : Level.UNKNOWN;
        return new Rec(level, entry.cat, entry.off, entry.keep, entry.note);
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and decodes it as UTF-8; closing the stream is
     * left to the caller.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), "UTF-8");
    }
}
