package com.lanlanex.tv.ui;

import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

/** Moves children to their new places with an animation from where they were. */
public final class Flip {
    private Flip() {}

    /** Makes the change at once; the children then slide from their old places to the new. */
    public static void run(ViewGroup group, Runnable change) {
        TransitionManager.beginDelayedTransition(group, new ChangeBounds().setDuration(160));
        change.run();
    }

    /** Moves the child at {@code from} to {@code to}, keeping it focused. */
    public static void step(ViewGroup group, int from, int to) {
        View child = group.getChildAt(from);
        if (child == null || to < 0 || to >= group.getChildCount()) return;
        boolean focused = child.hasFocus();
        group.removeViewAt(from);
        group.addView(child, to);
        if (focused) child.requestFocus();
    }
}
