/*
 * Full-screen PIN lock. start launches it as a new single-top task from any context. onCreate
 * finishes at once if the lock is off; otherwise it records itself weakly and shows a LockView.
 * When the view reports unlocked, RemoteService is told and the activity closes. The showing flag
 * follows resume and pause, and the back key is ignored.
 */
package com.lanlanex.tv.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The full-screen PIN lock. It is shown while the lock is on, the back key
 * does nothing, and it closes once the right PIN is entered.
 */
public class LockActivity extends Activity {

    static volatile boolean showing;

    /**
     * Weak, so finishIfShowing can close the lock without keeping a finished activity in memory.
     */
    private static WeakReference<LockActivity> current = new WeakReference<>(null);

    static void start(Context c) {
        Intent i = new Intent(c, LockActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { c.startActivity(i); } catch (Exception ignored) {}
    }

    static void finishIfShowing() {
        LockActivity a = current.get();
        if (a != null) a.finish();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Lock.on(this)) { finish(); return; }
        current = new WeakReference<>(this);
        setContentView(new LockView(this, new LockView.Listener() {
            @Override public void unlocked() {
                RemoteService.stateChanged(LockActivity.this);
                finish();
            }
        }));
    }

    @Override protected void onResume() {
        super.onResume();
        showing = true;
        // Covers a lock turned off while this screen was away.
        if (!Lock.on(this)) finish();
    }

    @Override protected void onPause() {
        super.onPause();
        showing = false;
    }

    @Override public void onBackPressed() {}
}
