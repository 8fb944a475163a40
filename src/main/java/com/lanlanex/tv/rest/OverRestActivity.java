package com.lanlanex.tv.rest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanlanex.tv.RestActivity;
import com.lanlanex.tv.dream.LanlanexDream;

/** A rest screen that closes itself when a screen saver stops, or when it has
 *  stayed covered by something other than a screen saver for a while. */
public class OverRestActivity extends RestActivity {

    /** How long the screen may stay covered by something other than a screen
     *  saver before this activity finishes. */
    private static final long COVERED_CHECK_MS = 2500;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean dreaming, listening;

    private final BroadcastReceiver dreams = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Only STARTED and STOPPED are registered, so any other action here is a stop.
            if (Intent.ACTION_DREAMING_STARTED.equals(i.getAction())) dreaming = true;
            else finish();
        }
    };

    private final Runnable covered = new Runnable() {
        @Override public void run() {
            // Finishes only if no screen saver started while stopped and this app's own dream is
            // not showing.
            if (!isFinishing() && !dreaming && !LanlanexDream.showing()) finish();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        IntentFilter f = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        f.addAction(Intent.ACTION_DREAMING_STOPPED);
        try {
            // The flags argument exists from API 33; NOT_EXPORTED keeps other apps from sending
            // these actions to the receiver.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(dreams, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(dreams, f);
            // Recorded so onDestroy unregisters only a receiver that was registered.
            listening = true;
        } catch (Exception ignored) {}
    }

    /* The covered check starts when the activity stops and is cancelled when
     * it starts again. */
    @Override protected void onStart() { super.onStart(); main.removeCallbacks(covered); }
    @Override protected void onStop() {
        super.onStop();
        main.removeCallbacks(covered);
        // Not scheduled while finishing, since nothing is left to close.
        if (!isFinishing()) main.postDelayed(covered, COVERED_CHECK_MS);
    }

    @Override protected void onDestroy() {
        // Cancelled so the check never runs after destruction.
        main.removeCallbacks(covered);
        if (listening) { try { unregisterReceiver(dreams); } catch (Exception ignored) {} }
        super.onDestroy();
    }
}
