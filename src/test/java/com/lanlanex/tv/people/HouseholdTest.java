package com.lanlanex.tv.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HouseholdTest {
    @Test public void cleanTrimsFoldsDropsControlsAndCuts() {
        assertEquals("Abu Omar", Household.clean("  Abu \n\t Omar  ", 24));
        assertEquals("ab", Household.clean("a\u0000b\u200e", 24));
        assertEquals("abcd", Household.clean("abcd efgh", 5));
        assertEquals("", Household.clean(" \t\u0007 ", 24));
        assertEquals("", Household.clean(null, 24));
        assertEquals("a", Household.clean("a\uD83D\uDE00", 2));
    }

    @Test public void welcomeLinesAreNeverEmptyAndNameTheFamily() {
        List<String> one = Household.welcomeLines(true, "");
        List<String> many = Household.welcomeLines(false, " Kabbani ");
        assertFalse(one.isEmpty());
        assertFalse(one.equals(many.subList(0, one.size())));
        assertTrue(many.get(many.size() - 1).contains("Kabbani"));
        for (String line : one) assertFalse(line.contains("عائلة"));
        assertTrue(Household.guestTitle(" Sara ", true).endsWith("Sara"));
        assertEquals("2 children", Household.childrenLabel(2, false));
        assertEquals("طفلان", Household.childrenLabel(2, true));
    }
}
