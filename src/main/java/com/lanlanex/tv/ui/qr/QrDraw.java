/*
 * Encodes text as a medium error-correction QR code and paints it into an ARGB bitmap, one square
 * block per module, with a four-module light border.
 */
package com.lanlanex.tv.ui.qr;

import android.graphics.Bitmap;
import io.nayuki.qrcodegen.QrCode;

/** Renders a QR code into a Bitmap (crisp integer-scaled, quiet zone included). */
public final class QrDraw {
    private QrDraw() {}

    public static Bitmap toBitmap(String data, int px, int light, int dark) {
        QrCode qr = QrCode.encodeText(data, QrCode.Ecc.MEDIUM);
        int quiet = 4;
        int modules = qr.size + quiet * 2;
        // Integer scale keeps modules sharp, so the bitmap is usually smaller than px; e.g. size
        // 21 gives 29 modules, and px 300 gives scale 10 and a 290-pixel bitmap, while px below 29
        // still uses scale 1.
        int scale = Math.max(1, px / modules);
        int dimension = modules * scale;
        Bitmap bmp = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        int[] row = new int[dimension];
        for (int y = 0; y < dimension; y++) {
            int my = y / scale - quiet;
            for (int x = 0; x < dimension; x++) {
                // Border coordinates fall outside the grid, where getModule returns false, so they
                // paint light.
                row[x] = qr.getModule(x / scale - quiet, my) ? dark : light;
            }
            bmp.setPixels(row, 0, dimension, 0, y, dimension, 1);
        }
        return bmp;
    }
}
