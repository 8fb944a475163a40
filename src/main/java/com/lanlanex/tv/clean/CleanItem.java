package com.lanlanex.tv.clean;

/** One row in the review list. `selected` is mutable UI state; everything
 * else is fixed. */
public final class CleanItem {
    public final String pkg;
    public final String label;
    public final String category;
    /** Reason this package is protected, or null when it may be offered. */
    public final String protectedReason;
    public final boolean recommended;
    public final int votesOff;
    public final int votesKeep;
    /** Whether the package is disabled right now. */
    public final boolean currentlyDisabled;
    public boolean selected;

    public CleanItem(String pkg, String label, String category, int votesOff,
                     int votesKeep, boolean currentlyDisabled,
                     boolean recommended, String protectedReason) {
        this.pkg = pkg;
        this.label = label;
        this.category = category;
        this.votesOff = votesOff;
        this.votesKeep = votesKeep;
        this.currentlyDisabled = currentlyDisabled;
        this.recommended = recommended;
        this.protectedReason = protectedReason;
        // Selection starts from the recommendation. Protected items are not deselected here, so
        // isProtected must be checked separately.
        this.selected = recommended;
    }

    public boolean isProtected() {
        return protectedReason != null;
    }
}
