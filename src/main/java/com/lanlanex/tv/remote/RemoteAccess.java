package com.lanlanex.tv.remote;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.home.HomeTakeover;

/**
 * Typing from the phone: puts text into the TV's focused field. While a guard is set (the TV's
 * own launcher was left alone), it brings this launcher to the front whenever that launcher's
 * window comes up.
 */
public final class RemoteAccess extends AccessibilityService {
    private static RemoteAccess live;

    /** Whether this install declares the service. */
    public static boolean built(Context c) {
        try {
            c.getPackageManager().getServiceInfo(new ComponentName(c, RemoteAccess.class), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Types the text into the focused field; false when the service is off or nothing takes text. */
    public static boolean type(String text) {
        RemoteAccess s = live;
        if (s == null) return false;
        AccessibilityNodeInfo field = focusedField(s.getRootInActiveWindow());
        if (field == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    /** The focused editable node under this one, or null. */
    private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (node.isFocused() && node.isEditable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focusedField(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }

    @Override protected void onServiceConnected() { live = this; }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String guard = HomeTakeover.guard(this);
        if (!guard.isEmpty() && e.getPackageName() != null && guard.contentEquals(e.getPackageName())) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override public void onInterrupt() { }

    @Override public void onDestroy() {
        if (live == this) live = null;
        super.onDestroy();
    }
}
