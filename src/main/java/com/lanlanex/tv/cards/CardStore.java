package com.lanlanex.tv.cards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The card list, kept under one preferences key. Order IS the array order —
 * reading and writing it back in the same order is what reorder() relies on.
 */
public final class CardStore {
    private CardStore() {}

    /**
     * The whole list is stored as one JSON array string under this key.
     */
    private static final String KEY = "yt_cards";
    public static final int MAX = 24;

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }

    /**
     * This and the other synchronized methods share the class lock, so each read-modify-write of
     * the array is not interleaved with another.
     */
    public static synchronized List<Card> list(Context ctx) {
        List<Card> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(ctx).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A record without "id" throws, and the list ends at that entry.
                out.add(new Card(o.getString("id"), o.optString("video"),
                        o.optString("list"), o.optInt("start"), o.optString("title")));
            }
        } catch (Exception ignore) {
            // unreadable store: return what was read so far
        }
        return out;
    }

    private static void save(Context ctx, List<Card> cards) {
        JSONArray a = new JSONArray();
        try {
            for (Card c : cards) {
                a.put(new JSONObject()
                        .put("id", c.id).put("video", c.video).put("list", c.list)
                        .put("start", c.start).put("title", c.title));
            }
        } catch (Exception ignore) {}
        // apply() writes to disk later, but the in-memory preferences change at once, so the next
        // list() sees it.
        p(ctx).edit().putString(KEY, a.toString()).apply();
    }

    /** Add (or find) a card for this exact link. Returns null when the list is full. */
    public static synchronized Card add(Context ctx, YouTubeLink link) {
        List<Card> cur = list(ctx);
        // Duplicates are matched on link.key() and returned without saving. This check comes
        // before the MAX check, so a known link is still found when the list is full.
        for (Card c : cur) if (c.id.equals(link.key())) return c; // already there
        if (cur.size() >= MAX) return null;
        Card c = new Card(link.key(), link.video, link.list, link.start, "");
        cur.add(c);
        save(ctx, cur);
        return c;
    }

    public static synchronized void remove(Context ctx, String id) {
        List<Card> cur = list(ctx);
        for (int i = 0; i < cur.size(); i++) {
            if (cur.get(i).id.equals(id)) { cur.remove(i); break; }
        }
        save(ctx, cur);
        // The thumb is deleted even when no card had this id.
        thumb(ctx, id).delete();
    }

    /** Cache a looked-up title against its card. */
    public static synchronized void setTitle(Context ctx, String id, String title) {
        List<Card> cur = list(ctx);
        for (int i = 0; i < cur.size(); i++) {
            // Every entry with this id is updated, not just the first.
            if (cur.get(i).id.equals(id)) cur.set(i, cur.get(i).withTitle(title));
        }
        save(ctx, cur);
    }

    /** Rewrite the whole order at once. */
    public static synchronized void reorder(Context ctx, List<String> idsInOrder) {
        List<Card> cur = list(ctx);
        List<Card> out = new ArrayList<>();
        for (String id : idsInOrder)
            for (Card c : cur) if (c.id.equals(id)) { out.add(c); break; }
        // Card does not override equals, so contains() compares identity. Cards missing from
        // idsInOrder keep their old relative order at the end.
        for (Card c : cur) if (!out.contains(c)) out.add(c); // never lose one to a bad id list
        save(ctx, out);
    }

    public static File thumb(Context ctx, String id) {
        File d = new File(ctx.getFilesDir(), "cards");
        if (!d.exists()) d.mkdirs();
        // Characters outside A-Z, a-z, 0-9, _ and - are dropped from the file name, so ids that
        // differ only in those characters share one thumb file.
        return new File(d, id.replaceAll("[^A-Za-z0-9_-]", "") + ".jpg");
    }

    // ---- opening: known players first, then any app that handles the URL

    private static final String[] PLAYERS = {
            "com.google.android.youtube.tv",
            "com.google.android.youtube.tvunplugged",
            "com.amazon.firetv.youtube",
            "com.google.android.youtube",
            "com.teamsmart.videomanager.tv",
            "com.liskovsoft.smarttubetv.beta"
    };

    /** Launch the card. Returns false only if NOTHING could open a URL. */
    public static boolean open(Context ctx, Card c) {
        String u = c.watchUrl();
        Uri uri = Uri.parse(u);
        // Players are tried in array order. The first installed package that resolves the URL is
        // launched.
        for (String pkg : PLAYERS) {
            Intent it = new Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (it.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(it);
                    return true;
                }
            } catch (Exception ignore) {}
        }
        try {
            // No package is set here, so the system chooses any handler. This returns false only
            // when startActivity throws.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
