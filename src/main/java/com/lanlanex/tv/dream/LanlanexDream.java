/*
 * Runs a full-screen, non-interactive screensaver that shows the resting home view on black and
 * registers its container with AdhanAlert while attached; the static showing flag tracks whether
 * it is on screen.
 */
package com.lanlanex.tv.dream;

import android.service.dreams.DreamService;
import android.widget.FrameLayout;

import com.lanlanex.tv.launcher.HomeView;
import com.lanlanex.tv.theme.islamic.AdhanAlert;

public class LanlanexDream extends DreamService {

    /**
     * Static and volatile so other threads can poll it through showing() without holding a
     * reference to the dream.
     */
    private static volatile boolean showing;
    private FrameLayout root;

    public static boolean showing() {
        return showing;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showing = true;
        setInteractive(false);
        setFullscreen(true);

        // Black container holding the resting home view; also the host for adhan alerts.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.addView(HomeView.resting(this),
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        AdhanAlert.setHost(root);
    }

    @Override
    public void onDetachedFromWindow() {
        showing = false;
        AdhanAlert.clearHost(root);
        super.onDetachedFromWindow();
    }
}
