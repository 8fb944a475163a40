package com.lanlanex.tv.ui;

import android.content.Context;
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

    /** Adds this over the host, full size, and takes focus. */
    public void attachTo(FrameLayout host) {
        host.addView(this, new FrameLayout.LayoutParams(-1, -1));
        bringToFront();
        requestFocus();
    }

    /** Removes it at once. */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    /** Back: true when the overlay dealt with it itself; false closes it. */
    protected boolean handleBack() { return false; }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !handleBack()) dismiss();
            return true;
        }
        // Focus stays inside: a D-pad press that found nothing here goes no further.
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        return next != null && isAncestorOf(next) ? next : focused;
    }

    private boolean isAncestorOf(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == this) return true;
        return false;
    }
}
