package com.lanlanex.tv.people;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The family's name, the guest's name and the children, kept in preferences. */
public final class HouseholdPrefs {
    private HouseholdPrefs() {}

    private static final String FAMILY = "family_name", GUEST = "guest_name", CHILDREN = "children";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
    }

    public static String familyName(Context c) { return p(c).getString(FAMILY, ""); }

    public static void setFamilyName(Context c, String name) {
        p(c).edit().putString(FAMILY, Household.clean(name, 24)).apply();
    }

    public static String guestName(Context c) { return p(c).getString(GUEST, ""); }

    public static void setGuestName(Context c, String name) {
        p(c).edit().putString(GUEST, Household.clean(name, 32)).apply();
    }

    /** A fresh list the caller may change. */
    public static List<Household.Child> children(Context c) {
        List<Household.Child> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString(CHILDREN, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String name = Household.clean(o.optString("name"), 16);
                if (!name.isEmpty()) out.add(new Household.Child(name, o.optBoolean("girl")));
            }
        } catch (Exception ignored) { /* unreadable: no children */ }
        return out;
    }

    public static void setChildren(Context c, List<Household.Child> kids) {
        JSONArray a = new JSONArray();
        try {
            for (Household.Child k : kids) a.put(new JSONObject().put("name", k.name).put("girl", k.girl));
        } catch (Exception ignored) { }
        p(c).edit().putString(CHILDREN, a.toString()).apply();
    }
}
