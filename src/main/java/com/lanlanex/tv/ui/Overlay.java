package com.lanlanex.tv.ui;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A full-size layer over a host frame: it takes focus while it is up, keeps the D-pad inside,
 * and closes on Back unless handleBack keeps it.
 */
public class Overlay extends FrameLayout {

    public Overlay(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /** What had focus before this came up; it has it again when this goes. */
    private View before;

    /** Adds this over the host, full size, and takes focus. */
    public void attachTo(FrameLayout host) {
        before = host.findFocus();
        host.addView(this, new FrameLayout.LayoutParams(-1, -1));
        bringToFront();
        requestFocus();
    }

    /** Removes it at once. */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (before != null && before.isAttachedToWindow()) before.requestFocus();
    }

    /** Back: true when the overlay dealt with it itself; false closes it. */
    protected boolean handleBack() { return false; }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !handleBack()) dismiss();
            return true;
        }
        // The D-pad goes on to the window's focus search, which focusSearch keeps inside.
        return false;
    }

    /** The next view among this layer's own; the focused one stays when there is none. */
    @Override public View focusSearch(View focused, int direction) {
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        return next != null ? next : focused;
    }
}
