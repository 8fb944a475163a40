package com.lanlanex.tv.theme.scenes;

import android.graphics.Canvas;

import com.lanlanex.tv.theme.Theme;

/**
 * A themed background illustration drawn onto a canvas.
 */
public interface Scene {

    /**
     * A scene that can split its drawing in two: {@link #drawStill} renders
     * everything that does not move, and {@link #drawMoving} renders only the
     * moving elements inside the moving band.
     */
    public interface Layered extends Scene {
        /** The height of the animated band, in px, for the given zone size. */
        int movingBand(int zoneW, int zoneH);

        /** Draws everything that stays put. */
        void drawStill(Canvas c, int w, int h, boolean rtl, Theme theme);

        /** Draws only the moving elements. */
        void drawMoving(Canvas c, int w, int h, float t, boolean animate,
                        boolean rtl, Theme theme);

        /** The animation frame period in ms. */
        long frameMs();

        /** Registers a callback for when the still half has to be redrawn. */
        void setOnStillChanged(Runnable r);
    }

    /**
     * Draws the whole illustration.
     *
     * @param w       the canvas width in px
     * @param h       the canvas height in px
     * @param t       the animation time in seconds
     * @param animate whether motion is enabled for this frame
     * @param rtl     whether the layout is right-to-left
     */
    void draw(Canvas c, int w, int h, float t, boolean animate, boolean rtl, Theme theme);
}
