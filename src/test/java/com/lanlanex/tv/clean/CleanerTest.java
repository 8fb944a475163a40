package com.lanlanex.tv.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlanex.tv.adb.AdbException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CleanerTest {
    private static Map<String, String> tv() {
        Map<String, String> a = new HashMap<>();
        a.put("pm list packages --user 0", "package:com.lanlanex.tv\npackage:com.vendor.ads\n"
                + "package:com.vendor.launcher\npackage:com.vendor.hdmi.input\npackage:com.vendor.old\n"
                + "package:com.other.unknown\n");
        a.put("pm list packages -d --user 0", "package:com.vendor.old\n");
        a.put("pm list packages -3 --user 0", "package:com.lanlanex.tv\n");
        a.put("cmd package query-services --brief -a android.media.tv.TvInputService", "com.vendor.hdmi.input/.In\n");
        a.put("dumpsys package permission android.permission.TV_INPUT_HARDWARE",
                "Permission [android.permission.TV_INPUT_HARDWARE] (1):\n");
        return a;
    }

    private static Cleaner cleaner(Map<String, String> answers) {
        Map<String, KnowledgeBase.Pkg> kb = new HashMap<>();
        kb.put("com.vendor.ads", KnowledgeBase.testPkg(9, 0, "ads", true, "Ads"));
        kb.put("com.vendor.old", KnowledgeBase.testPkg(9, 0, "ads", true, ""));
        return new Cleaner(cmd -> answers.getOrDefault(cmd, ""),
                KnowledgeBase.forTest(kb, Collections.emptySet(), 0));
    }

    @Test public void analyzeRecommendsKnownAppsAndProtectsTheRest() throws Exception {
        List<CleanItem> items = cleaner(tv()).analyze();
        Map<String, CleanItem> by = new HashMap<>();
        for (CleanItem i : items) by.put(i.pkg, i);
        assertFalse(by.containsKey("com.lanlanex.tv"));
        assertTrue(by.get("com.vendor.ads").recommended);
        assertEquals("Ads", by.get("com.vendor.ads").label);
        assertEquals("essential", by.get("com.vendor.launcher").protectedReason);
        assertEquals("input", by.get("com.vendor.hdmi.input").protectedReason);
        assertEquals("untested", by.get("com.other.unknown").protectedReason);
        assertTrue(by.get("com.vendor.old").currentlyDisabled);
        assertFalse(by.get("com.vendor.old").recommended);
    }

    @Test public void analyzeRefusesWithoutTheInputRecordOrAnyApps() {
        Map<String, String> noRecord = tv();
        noRecord.remove("dumpsys package permission android.permission.TV_INPUT_HARDWARE");
        Map<String, String> none = tv();
        none.remove("pm list packages --user 0");
        for (Map<String, String> answers : List.of(noRecord, none)) {
            try { cleaner(answers).analyze(); fail(); } catch (AdbException expected) { }
        }
    }
}
