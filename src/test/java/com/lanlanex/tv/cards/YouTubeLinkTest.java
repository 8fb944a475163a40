package com.lanlanex.tv.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class YouTubeLinkTest {
    @Test public void shortLinkKeepsItsStartTime() {
        YouTubeLink l = YouTubeLink.parse("look: https://youtu.be/dQw4w9WgXcQ?t=1m5s");
        assertEquals("dQw4w9WgXcQ", l.video);
        assertEquals(65, l.start);
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=65s", l.watchUrl());
    }

    @Test public void listOnlyLinkHasNoStartAndTextWithoutLinkIsNull() {
        YouTubeLink l = YouTubeLink.parse("https://www.youtube.com/playlist?list=PL0123456789abcdefAB&t=30");
        assertEquals("", l.video);
        assertEquals(0, l.start);
        assertNull(YouTubeLink.parse("https://example.com/watch?v=dQw4w9WgXcQ"));
    }
}
