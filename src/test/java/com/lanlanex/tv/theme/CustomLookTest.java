package com.lanlanex.tv.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CustomLookTest {
    @Test public void readsColoursNameAndBaseFromAChatAnswer() {
        CustomLook l = CustomLook.read("Here you go:\n{ “name”: “Sea night”, \"based_on\": \"kids\",\n"
                + "\"background\": \"#102030\", \"secondary_text\": \"#999999\", \"text\": \"#fafafa\","
                + " \"accent\": \"rgb(255, 0, 0)\", \"dim\": 40 }");
        assertEquals("Sea night", l.name);
        assertEquals("kids", l.base);
        assertEquals(0xFF102030, l.bgTop);
        assertEquals(0xFFFAFAFA, l.text);
        assertEquals(0xFFFF0000, l.accent);
        assertEquals(40, l.dim);
        assertEquals("Sara's sea", CustomLook.read("{\"name\": \"Sara's sea\"}").name);
        assertNull(CustomLook.read("I can't help with that."));
    }
}
