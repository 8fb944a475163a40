package com.lanlanex.tv.cards;

/**
 * One YouTube card. Only the id is required; everything else is captured
 * for launching or filled in later. The id is the handle the reorder list
 * uses, so it must not change once saved.
 */
public final class Card {
    public final String id;     // stable key
    public final String video;  // may be ""
    public final String list;   // may be ""
    public final int start;     // seconds; 0 = from the beginning
    public final String title;  // looked up lazily; may be ""

    public Card(String id, String video, String list, int start, String title) {
        this.id = id;
        // Null video, list or title becomes "", so watchUrl() and the isEmpty() checks never see
        // null. The id is kept exactly as given.
        this.video = video == null ? "" : video;
        this.list = list == null ? "" : list;
        this.start = start;
        this.title = title == null ? "" : title;
    }

    /**
     * Fields are final, so a new title means a new Card. The id, link and start are carried over
     * unchanged.
     */
    public Card withTitle(String t) {
        return new Card(id, video, list, start, t);
    }

    /** A plain youtube.com URL: a playlist URL when there is no video, else a watch URL. */
    public String watchUrl() {
        if (video.isEmpty()) return "https://www.youtube.com/playlist?list=" + list;
        StringBuilder sb = new StringBuilder("https://www.youtube.com/watch?v=").append(video);
        if (!list.isEmpty()) sb.append("&list=").append(list);
        // A start of 0 or less adds no time parameter. For example, start 95 appends "&t=95s".
        if (start > 0) sb.append("&t=").append(start).append('s');
        return sb.toString();
    }
}
