package com.lanlanex.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanlanex.tv.launcher.HomeView;
import com.lanlanex.tv.theme.islamic.AdhanAlert;

/** Resting screen; any key press or tap closes it. */
public class RestActivity extends Activity {

    public static final String EXTRA_STAY = "stay";
    private FrameLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // With EXTRA_STAY the screen is kept on.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_STAY, false))
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.addView(HomeView.resting(this),
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    // While shown, this screen hosts the Adhan alert.
    @Override protected void onResume() { super.onResume(); AdhanAlert.setHost(root); }
    /**
     * The host is cleared before super.onPause, mirroring onResume, so the alert is not left on a
     * screen that is going away.
     */
    @Override protected void onPause()  { AdhanAlert.clearHost(root); super.onPause(); }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Returning true swallows every key, including Back and the matching ACTION_UP. The screen
        // closes on the first press.
        if (e.getAction() == KeyEvent.ACTION_DOWN) finish();
        return true;
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // Closing on ACTION_UP means the whole tap is consumed here and nothing reaches the views
        // beneath.
        if (e.getAction() == MotionEvent.ACTION_UP) finish();
        return true;
    }
}
