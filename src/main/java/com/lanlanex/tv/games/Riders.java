/*
 * Draws the games' cartoon figures onto a Canvas using Paint, Path and RectF objects that the
 * caller passes in and every method overwrites, so none of them keeps drawing state of its own.
 * Sizes come from one scale argument times fixed fractions, placed relative to an anchor point or
 * a box. bust draws a rider's upper body in one of eight looks, camel draws the animal facing
 * left, and puller and ride combine bust with a kneeling pose or a camel. Each head index, clamped
 * to 0..7, picks matching entries from the three colour tables.
 */
package com.lanlanex.tv.games;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing for the games: rider busts, kneeling pullers and the
 * camels they ride, all from one palette indexed by head.
 */
final class Riders {

    /** Head wear colour per head index. */
    static final int[] WEAR = {
            0xFFFFFFFF, 0xFFFFFFFF, 0xFF7B4FA0, 0xFFE8A33D,
            0xFF2A2A30, 0xFFD96BA0, 0xFF3FA9B5, 0xFFF2E3C9
    };

    /** Skin tone per head index. */
    static final int[] SKIN = {
            0xFFE8B98A, 0xFFC68642, 0xFFF1C9A0, 0xFF8D5524,
            0xFFF1C9A0, 0xFFE0AC69, 0xFFC68642, 0xFF8D5524
    };

    /** Clothing colour per head index. */
    static final int[] CLOTH = {
            0xFFF5F3EC, 0xFFF5F3EC, 0xFFEFE6D4, 0xFF2979D9,
            0xFF2A2A30, 0xFF4A3358, 0xFF1E4D5C, 0xFF6B4226
    };

    /**
     * Fixed colours shared by every figure, unlike the per-head tables above.
     */
    private static final int INK = 0xFF2B1D16;
    private static final int CHEEK = 0x55FF7F7F;
    private static final int AGAL = 0xFF1E1E1E;
    private static final int SHEMAGH = 0xFFD33A3A;
    private static final int SNOUT = 0xFFB98A52;
    private static final int HIDE = 0xFFD2A065;
    private static final int HIDE_EDGE = 0xFF8A6235;

    private Riders() {
    }

    /**
     * A rider's shoulders, head and face, drawn downward from [top] around
     * [cx] and scaled by [width].
     */
    static void bust(Canvas canvas, Paint paint, Path path, RectF rect, int headIndex,
                     float cx, float top, float width) {
        // Clamping keeps any index, negative or above 7, inside the eight-entry colour tables;
        // e.g. 9 draws head 7.
        int h = Math.max(0, Math.min(7, headIndex));
        boolean veiled = CamelGame.woman(h);
        // Heads 0 and 1 get the draped cloth here and the ringed cap further down.
        boolean bareHead = h <= 1;

        // Shoulders in the cloth.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CLOTH[h]);
        // With width 100 and top 0, the shoulders span cx−40 to cx+40 across and 62 to 112 down,
        // so the bust reaches about 1.12 widths below top.
        rect.set(cx - width * 0.40f, top + width * 0.62f,
                cx + width * 0.40f, top + width * 1.12f);
        canvas.drawRoundRect(rect, width * 0.26f, width * 0.26f, paint);
        // A faint dark strip down the middle of the shoulders, left off for veiled heads and for
        // head 3.
        if (!veiled && h != 3) {
            paint.setColor(0x33000000);
            canvas.drawRect(cx - width * 0.012f, top + width * 0.66f,
                    cx + width * 0.012f, top + width * 0.95f, paint);
        }

        // Headgear drawn first, so it sits behind the head.
        if (bareHead || veiled) {
            // The veiled cloth reaches a little wider than the bare-head cloth, 0.31 of the width
            // against 0.28.
            float reach = veiled ? 0.31f : 0.28f;
            path.rewind();
            path.moveTo(cx - width * reach, top + width * 0.88f);
            path.quadTo(cx - width * (reach + 0.05f), top + width * 0.52f,
                    cx - width * (reach - 0.02f), top + width * 0.30f);
            rect.set(cx - width * (reach - 0.02f), top + width * 0.07f,
                    cx + width * (reach - 0.02f), top + width * 0.53f);
            // The half ellipse starting at 180° and sweeping 180° runs over the top of the head
            // from left to right, joining the two side curves into one closed outline.
            path.arcTo(rect, 180f, 180f);
            path.quadTo(cx + width * (reach + 0.05f), top + width * 0.52f,
                    cx + width * reach, top + width * 0.88f);
            path.close();
            paint.setColor(WEAR[h]);
            canvas.drawPath(path, paint);
            if (h == 1) {
                // Red check on the shemagh.
                canvas.save();
                canvas.clipPath(path);
                paint.setColor(SHEMAGH);
                float band = width * 0.07f;
                float cut = width * 0.022f;
                // Small squares 0.022 widths across on a 0.07-width grid; with width 100 that is
                // roughly twelve rows by ten columns, and the clip trims any square outside the
                // cloth.
                for (float y = top + width * 0.08f; y < top + width * 0.90f; y += band) {
                    for (float x = cx - width * 0.34f; x < cx + width * 0.34f; x += band) {
                        canvas.drawRect(x, y, x + cut, y + cut, paint);
                    }
                }
                canvas.restore();
            }
        }

        // Face.
        paint.setColor(SKIN[h]);
        // A veiled face is a smaller oval ringed by a stroke in the wear colour; the style goes
        // back to FILL afterwards because the parts below assume it.
        if (veiled) {
            rect.set(cx - width * 0.15f, top + width * 0.21f,
                    cx + width * 0.15f, top + width * 0.55f);
            canvas.drawOval(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width * 0.04f);
            paint.setColor(WEAR[h]);
            canvas.drawOval(rect, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawCircle(cx, top + width * 0.38f, width * 0.19f, paint);
        }

        // Head cloth top with the agal ring, or the other head wear.
        if (bareHead) {
            paint.setColor(WEAR[h]);
            rect.set(cx - width * 0.21f, top + width * 0.14f,
                    cx + width * 0.21f, top + width * 0.46f);
            // useCenter true closes the arc through the centre, giving a filled half oval that
            // caps the face.
            canvas.drawArc(rect, 180f, 180f, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AGAL);
            paint.setStrokeWidth(width * 0.036f);
            rect.set(cx - width * 0.21f, top + width * 0.15f,
                    cx + width * 0.21f, top + width * 0.26f);
            // The agal is a thin stroked oval across the cap's upper edge.
            canvas.drawOval(rect, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (h == 2) {
            paint.setColor(WEAR[h]);
            rect.set(cx - width * 0.20f, top + width * 0.17f,
                    cx + width * 0.20f, top + width * 0.45f);
            canvas.drawArc(rect, 180f, 180f, true, paint);
            paint.setColor(0xFFFFFFFF);
            // Five white dots at offsets −2 to 2 times 0.07 widths from the centre.
            for (int i = -2; i <= 2; i++) {
                canvas.drawCircle(cx + i * 0.07f * width,
                        top + width * 0.27f, width * 0.016f, paint);
            }
        } else if (h == 3) {
            paint.setColor(WEAR[h]);
            rect.set(cx - width * 0.20f, top + width * 0.15f,
                    cx + width * 0.20f, top + width * 0.43f);
            canvas.drawArc(rect, 180f, 180f, true, paint);
            // A wider flat band across the cap, 0.25 widths on each side against the cap's 0.20.
            rect.set(cx - width * 0.25f, top + width * 0.27f,
                    cx + width * 0.25f, top + width * 0.315f);
            canvas.drawRoundRect(rect, width * 0.02f, width * 0.02f, paint);
        }

        // Eyes, cheeks and smile.
        paint.setColor(INK);
        canvas.drawCircle(cx - width * 0.065f, top + width * 0.385f, width * 0.022f, paint);
        canvas.drawCircle(cx + width * 0.065f, top + width * 0.385f, width * 0.022f, paint);
        paint.setColor(CHEEK);
        canvas.drawCircle(cx - width * 0.11f, top + width * 0.45f, width * 0.032f, paint);
        canvas.drawCircle(cx + width * 0.11f, top + width * 0.45f, width * 0.032f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width * 0.02f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(INK);
        rect.set(cx - width * 0.06f, top + width * 0.405f,
                cx + width * 0.06f, top + width * 0.485f);
        // In Android's clockwise angles, 20° to 160° is the lower part of the oval, which reads as
        // a smile.
        canvas.drawArc(rect, 20f, 140f, false, paint);
        // Leaves the paint in fill style, so callers drawing after bust start from FILL.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * A side-on camel in the box at [x], [y] of [width] by [height];
     * [toward] flips the legs' stride and [saddle] colours the saddle.
     */
    static void camel(Canvas canvas, Paint paint, Path path, RectF rect,
                      float x, float y, float width, float height, int toward, int saddle) {
        paint.setStrokeCap(Paint.Cap.ROUND);
        float legTop = y + 0.62f * height;
        float foot = y + 0.98f * height;
        // toward only swaps the stride: 0 tilts the even legs' feet by +0.05 widths and the odd
        // ones by −0.05, any other value the reverse; the head stays on the left either way.
        float sway = (toward == 0 ? 1 : -1) * 0.05f * width;
        float[] legs = {0.30f, 0.38f, 0.70f, 0.78f};
        paint.setStyle(Paint.Style.STROKE);
        // Each leg is a thick edge-coloured line with a thinner hide line on top, leaving a dark
        // outline; the neck below uses the same two passes.
        for (int i = 0; i < 4; i++) {
            float leg = x + legs[i] * width;
            float ankle = leg + (i % 2 == 0 ? sway : -sway);
            paint.setStrokeWidth(0.062f * width);
            paint.setColor(HIDE_EDGE);
            canvas.drawLine(leg, legTop, ankle, foot, paint);
            paint.setStrokeWidth(0.045f * width);
            paint.setColor(HIDE);
            canvas.drawLine(leg, legTop, ankle, foot, paint);
        }
        // The neck, reaching out and up to the little head.
        path.rewind();
        path.moveTo(x + 0.32f * width, y + 0.52f * height);
        path.quadTo(x + 0.16f * width, y + 0.44f * height,
                x + 0.13f * width, y + 0.20f * height);
        paint.setStrokeWidth(0.11f * width);
        paint.setColor(HIDE_EDGE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(0.085f * width);
        paint.setColor(HIDE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // Body: a fatter shadow body first for depth.
        paint.setColor(HIDE_EDGE);
        rect.set(x + 0.23f * width, y + 0.37f * height,
                x + 0.89f * width, y + 0.71f * height);
        canvas.drawOval(rect, paint);
        rect.set(x + 0.39f * width, y + 0.21f * height,
                x + 0.71f * width, y + 0.53f * height);
        canvas.drawOval(rect, paint);
        // The hide ovals are inset 0.015 of the box's width and height on each side of the darker
        // ones, so those show as a rim.
        paint.setColor(HIDE);
        rect.set(x + 0.245f * width, y + 0.385f * height,
                x + 0.875f * width, y + 0.695f * height);
        canvas.drawOval(rect, paint);
        rect.set(x + 0.405f * width, y + 0.225f * height,
                x + 0.695f * width, y + 0.515f * height);
        canvas.drawOval(rect, paint);
        // The tail.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.03f * width);
        paint.setColor(HIDE_EDGE);
        canvas.drawLine(x + 0.88f * width, y + 0.48f * height,
                x + 0.95f * width, y + 0.64f * height, paint);
        paint.setStyle(Paint.Style.FILL);
        // Head and snout.
        paint.setColor(HIDE_EDGE);
        // The head oval sits at the box's left edge, from 0.015 to 0.215 of the width, so the
        // camel always faces left.
        rect.set(x + 0.015f * width, y + 0.085f * height,
                x + 0.215f * width, y + 0.255f * height);
        canvas.drawOval(rect, paint);
        paint.setColor(HIDE);
        rect.set(x + 0.025f * width, y + 0.095f * height,
                x + 0.205f * width, y + 0.245f * height);
        canvas.drawOval(rect, paint);
        paint.setColor(SNOUT);
        rect.set(x + 0.020f * width, y + 0.140f * height,
                x + 0.090f * width, y + 0.235f * height);
        canvas.drawOval(rect, paint);
        // Ear.
        path.rewind();
        path.moveTo(x + 0.15f * width, y + 0.10f * height);
        path.lineTo(x + 0.18f * width, y + 0.03f * height);
        path.lineTo(x + 0.20f * width, y + 0.11f * height);
        path.close();
        paint.setColor(HIDE_EDGE);
        canvas.drawPath(path, paint);
        paint.setColor(INK);
        // The eye.
        canvas.drawCircle(x + 0.12f * width, y + 0.145f * height, 0.018f * width, paint);
        // Saddle over the hump.
        paint.setColor(saddle);
        rect.set(x + 0.43f * width, y + 0.36f * height,
                x + 0.73f * width, y + 0.52f * height);
        canvas.drawRoundRect(rect, width * 0.03f, width * 0.03f, paint);
        // A translucent white strip along the saddle's bottom edge, from 0.495 to 0.52 of the
        // height.
        paint.setColor(0x66FFFFFF);
        canvas.drawRect(x + 0.43f * width, y + 0.495f * height,
                x + 0.73f * width, y + 0.52f * height, paint);
    }

    /**
     * A kneeling puller leaning forward, one arm reaching to [barX], [barY];
     * [height] scales the figure.
     */
    static void puller(Canvas canvas, Paint paint, Path path, RectF rect, int headIndex,
                       float cx, float hipsY, float height, float barX, float barY, int lean) {
        int h = Math.max(0, Math.min(7, headIndex));
        // Forward lean, a little more when lean is set.
        float lift = lean == 0 ? 0f : 3f;
        // The lean is 14°, or 17° when lean is nonzero; the canvas turns about the hips, so torso,
        // knees and bust all tilt together.
        float rake = 14f + lift;
        canvas.save();
        canvas.rotate(rake, cx, hipsY);
        paint.setStyle(Paint.Style.FILL);
        // Torso and legs tucked under.
        paint.setColor(CLOTH[h]);
        path.rewind();
        path.moveTo(cx - height * 0.15f, hipsY - height * 0.66f);
        path.lineTo(cx + height * 0.15f, hipsY - height * 0.66f);
        path.lineTo(cx + height * 0.19f, hipsY - height * 0.06f);
        path.lineTo(cx - height * 0.19f, hipsY - height * 0.06f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(0xFF2B2B30);
        // A nonzero lean moves the left knee oval 0.04 heights toward the centre.
        float kneel = lean == 0 ? 0.13f : 0.09f;
        rect.set(cx - height * (kneel + 0.06f), hipsY - height * 0.05f,
                cx - height * (kneel - 0.07f), hipsY + height * 0.01f);
        canvas.drawOval(rect, paint);
        rect.set(cx + height * 0.02f, hipsY - height * 0.05f,
                cx + height * 0.15f, hipsY + height * 0.01f);
        canvas.drawOval(rect, paint);
        // The bust gets 0.4 of the figure's height as its width and starts 0.98 heights above the
        // hips, inside the rotation.
        bust(canvas, paint, path, rect, h, cx, hipsY - height * 0.98f, height * 0.4f);
        canvas.restore();
        // Arm to the bar, from the rotated shoulder.
        double rad = Math.toRadians(rake);
        float shX = cx - height * 0.12f;
        float shY = hipsY - height * 0.70f;
        // Worked example: height 100, hips at 0,0 and rake 14°: the shoulder at −12, −70 becomes
        // about 5.3, −70.8, moving right with the lean.
        float hx = (float) (cx + (shX - cx) * Math.cos(rad) - (shY - hipsY) * Math.sin(rad));
        float hy = (float) (hipsY + (shX - cx) * Math.sin(rad) + (shY - hipsY) * Math.cos(rad));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(height * 0.065f);
        paint.setColor(CLOTH[h]);
        canvas.drawLine(hx, hy, barX, barY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SKIN[h]);
        // A skin-coloured hand on the bar.
        canvas.drawCircle(barX, barY, height * 0.04f, paint);
    }

    /**
     * A rider on a camel: the camel, the rider's bust above the hump, an
     * arm holding the rein, and the saddle drawn again in front.
     */
    static void ride(Canvas canvas, Paint paint, Path path, RectF rect,
                     float x, float y, float width, float height, int toward, int riderHead,
                     int saddle) {
        // The camel takes the lower 82% of the box, starting 0.18 heights down, which leaves the
        // top for the rider.
        camel(canvas, paint, path, rect, x, y + 0.18f * height, width,
                0.82f * height, toward, saddle);
        // The rider's bust and arm.
        float torso = 0.50f * height;
        float waist = x + 0.57f * width;
        float seat = y + 0.18f * height;
        // The bust is centred at 0.57 of the width, over the hump, with half the box height as its
        // scale, so its shoulders run from 0.31 to 0.56 heights below y.
        bust(canvas, paint, path, rect, riderHead, waist, y, torso);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(torso * 0.07f);
        // Clamped the same way as bust's index, so the arm matches the shoulders' cloth.
        paint.setColor(CLOTH[Math.max(0, Math.min(7, riderHead))]);
        canvas.drawLine(waist - torso * 0.28f, y + torso * 0.72f,
                waist - torso * 0.42f, y + torso * 0.86f, paint);
        // A dark rein to the camel's head.
        paint.setStrokeWidth(torso * 0.02f);
        paint.setColor(INK);
        // The rein ends at 0.16 of the camel's own height (0.1312 / 0.82) and 0.13 of the width,
        // beside the camel's head.
        canvas.drawLine(waist - torso * 0.42f, y + torso * 0.86f,
                x + 0.13f * width, seat + 0.1312f * height, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(saddle);
        // Redraws the camel's saddle from 0.40 to 0.52 of the camel's height (0.328 and 0.4264
        // divided by 0.82) over the bust's lower shoulders, so the rider looks seated.
        rect.set(x + 0.43f * width, seat + 0.328f * height,
                x + 0.73f * width, seat + 0.42639998f * height);
        canvas.drawRoundRect(rect, width * 0.03f, width * 0.03f, paint);
    }
}
