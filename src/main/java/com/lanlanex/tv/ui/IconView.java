/*
 * Draws a single monochrome icon, chosen once by an integer kind and painted in one colour, by
 * plotting hand-placed coordinates on a 24-unit grid. onDraw centres the largest square that fits
 * the view, derives a scale of one grid unit in pixels, then runs one switch branch that sets the
 * paint style and draws lines, arcs, circles or paths. The helpers person, sparkle, polar and
 * head, and the mirroring function mx, build the shared figures. One Paint, two Paths and one
 * RectF are reused across every draw, so each branch resets what it needs, such as style, stroke
 * width or path contents, before drawing.
 */
package com.lanlanex.tv.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Flat pictographic icons drawn with vector paths on a 24×24 grid, scaled to the
 * smaller side of the view and centred.
 */
public final class IconView extends View {

    /**
     * Kind codes passed to the constructor and matched by the switch in onDraw; CHEVRON has no
     * case of its own and is drawn by the default branch, as is any other value not listed.
     */
    public static final int LOOK = 0;
    public static final int PRAYER = 1;
    public static final int TV = 2;
    public static final int ABOUT = 3;
    public static final int CHEVRON = 4;
    public static final int PEOPLE = 5;
    public static final int PHONE = 6;

    /**
     * The codes skip 7 to 9 and 39, and any of these values falls through to the default chevron
     * like every other unknown kind.
     */
    public static final int INPUTS = 10;
    public static final int CLEAN = 11;
    public static final int WIFI = 12;
    public static final int GEAR = 13;
    public static final int DOWN = 14;
    public static final int UP = 15;
    public static final int GRID = 16;
    public static final int MOVE = 17;
    public static final int MOVE_H = 18;
    public static final int REMOVE = 19;
    public static final int HIDE = 20;
    public static final int SHOW = 21;
    public static final int HOME = 22;
    public static final int PLUS = 23;
    public static final int PLAY = 24;
    public static final int PENCIL = 25;
    public static final int TRASH = 26;
    public static final int CROWN = 27;
    public static final int CHECK = 28;
    public static final int STAR = 29;
    public static final int MOUNTAIN = 30;
    public static final int ROCKET = 31;
    public static final int ALBUM = 32;
    public static final int CUP = 33;
    public static final int GAMEPAD = 34;
    public static final int WAVES = 35;
    public static final int BOARD = 36;
    public static final int LAYERS = 37;
    public static final int REST = 38;
    public static final int BALLOON = 40;
    public static final int SUMS = 41;
    public static final int TRUE_FALSE = 42;
    public static final int QUESTION = 43;
    public static final int FAMILY = 44;
    public static final int CAMEL = 45;
    public static final int ROPE = 46;
    public static final int BOLT = 47;
    public static final int TARGET = 48;
    public static final int SPY = 49;
    public static final int WHO = 50;
    public static final int BRAIN = 51;
    public static final int NUMBERS = 52;

    /**
     * Fixed for the life of the view because no setter exists; only the colour can change after
     * construction.
     */
    private final int kind;

    /**
     * Round caps and joins apply to every stroked shape below, so line ends and polygon corners
     * come out rounded; both only change stroke outlines, so pure FILL shapes are unaffected.
     */
    public IconView(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Skips invalidate when the colour is unchanged, so calling this on every focus or state
     * change with the same value triggers no redraw.
     */
    public void setColor(int color) {
        if (paint.getColor() == color) return;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 120×80 view gives size 80 and s = 80 / 24 ≈ 3.33 px per grid unit; a
        // zero-sized view gives s = 0 and everything collapses to a point.
        float w = getWidth(), h = getHeight(), size = Math.min(w, h), s = size / 24f;
        // The translate below is undone by the restore at the end, so the canvas goes back to its
        // caller unchanged.
        canvas.save();
        canvas.translate((w - size) / 2f, (h - size) / 2f);
        // Recomputed on every draw so it follows resizes, and so kinds that narrow or widen it
        // below (BRAIN, NUMBERS, CAMEL, ROPE, BOLT, QUESTION) start from the 1.9-unit default;
        // with s ≈ 3.33 the default is about 6.3 px.
        paint.setStrokeWidth(1.9f * s);

        // Each branch sets the paint style before it draws because the shared paint keeps whatever
        // style the previous draw left.
        switch (kind) {
            case LOOK: {
                paint.setStyle(Paint.Style.STROKE);
                // Four 6.5-unit rounded squares at offsets 4 and 13.5, leaving a 3-unit gap
                // between them (4 + 6.5 = 10.5 up to 13.5).
                float a = 4f * s, c = 13.5f * s, z = 6.5f * s, r = 1.8f * s;
                box.set(a, a, a + z, a + z); canvas.drawRoundRect(box, r, r, paint);
                box.set(c, c, c + z, c + z); canvas.drawRoundRect(box, r, r, paint);
                box.set(a, c, a + z, c + z); canvas.drawRoundRect(box, r, r, paint);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Only the top-right square is filled, and FILL_AND_STROKE makes it the same outer
                // size as the three outlined squares.
                box.set(c, a, c + z, a + z); canvas.drawRoundRect(box, r, r, paint);
                break;
            }
            case PRAYER: {
                // Crescent: a filled disc with a smaller circle cut out of its upper right.
                paint.setStyle(Paint.Style.FILL);
                // Both shared paths are rewound because path.op below writes its result into path
                // and reads cut, and either could still hold shapes from a previous draw.
                path.rewind();
                cut.rewind();
                path.addCircle(11f * s, 12.5f * s, 8.2f * s, Path.Direction.CW);
                cut.addCircle(14.6f * s, 10.6f * s, 6.9f * s, Path.Direction.CW);
                // The cut circle's centre is about 4.07 units from the disc's centre (√(3.6² +
                // 1.9²)) and its right edge reaches 21.5, past the disc's edge at 19.2, so the
                // difference leaves an open crescent facing right.
                path.op(cut, Path.Op.DIFFERENCE);
                canvas.drawPath(path, paint);
                // Small five-point star beside it.
                path.rewind();
                float sx = 17.4f * s, sy = 6.8f * s, outer = 3.1f * s, inner = 1.3f * s;
                // Ten vertices alternate between the outer and inner radius, starting straight up
                // at −π/2 and stepping 36°, so even indices give the five points and odd indices
                // the notches between them.
                for (int i = 0; i < 10; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI / 5;
                    float rr = (i % 2 == 0) ? outer : inner;
                    float x = sx + (float) Math.cos(ang) * rr;
                    float y = sy + rr * (float) Math.sin(ang);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            // A screen frame from y 5 to 16.5 and a separate stand bar at y 20 that does not touch
            // it.
            case TV: {
                paint.setStyle(Paint.Style.STROKE);
                box.set(3f * s, 5f * s, 21f * s, 16.5f * s);
                canvas.drawRoundRect(box, 2.2f * s, 2.2f * s, paint);
                canvas.drawLine(8.5f * s, 20f * s, 15.5f * s, 20f * s, paint);
                break;
            }
            case ABOUT: {
                paint.setStyle(Paint.Style.STROKE);
                // Stem runs from 11.2 to 16.4 and the filled dot sits at 7.9, so together they
                // form an "i" inside the ring.
                canvas.drawCircle(12f * s, 12f * s, 8.6f * s, paint);
                canvas.drawLine(12f * s, 11.2f * s, 12f * s, 16.4f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12f * s, 7.9f * s, 1.25f * s, paint);
                break;
            }
            case PEOPLE: {
                paint.setStyle(Paint.Style.STROKE);
                // Front face + shoulders.
                canvas.drawCircle(9.5f * s, 8.2f * s, 3.6f * s, paint);
                box.set(3f * s, 14f * s, 16f * s, 27f * s);
                // The oval is centred at (9.5, 20.5) with a 6.5-unit radius; sweeping 190°–350°
                // keeps only its upper part, whose ends land near y 20.5 − 6.5·sin 10° ≈ 19.4, so
                // the curve stays inside the 24 grid even though the box reaches 27.
                canvas.drawArc(box, 190f, 160f, false, paint);
                // Smaller figure behind, on the right.
                canvas.drawCircle(17.6f * s, 11.4f * s, 2.6f * s, paint);
                box.set(13.8f * s, 16.4f * s, 22.6f * s, 25.2f * s);
                // Oval centred at (18.2, 20.8) with radius 4.4; the 200°–340° sweep is slightly
                // narrower than the front figure's, giving a shorter shoulder line.
                canvas.drawArc(box, 200f, 140f, false, paint);
                break;
            }
            case PHONE: {
                paint.setStyle(Paint.Style.STROKE);
                // Phone body (portrait) with a rounded bezel.
                box.set(7f * s, 7.5f * s, 17f * s, 22f * s);
                canvas.drawRoundRect(box, 2f * s, 2f * s, paint);
                // Home mark.
                canvas.drawLine(10.8f * s, 19f * s, 13.2f * s, 19f * s, paint);
                // Arc above the phone.
                box.set(8.2f * s, 1.2f * s, 15.8f * s, 8.8f * s);
                // Circle centred at (12, 5) with radius 3.8; the 215°–325° sweep is centred on
                // 270°, which points up because canvas angles run clockwise with y growing
                // downward.
                canvas.drawArc(box, 215f, 110f, false, paint);
                break;
            }
            case INPUTS: {
                // Arrow pointing into an open panel.
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(13f * s, 4f * s); path.lineTo(17f * s, 4f * s);
                // Each quadTo uses the bracket's corner as its control point, rounding the corners
                // with a 3-unit radius while keeping the straight edges at x = 20 and y = 4 / 20.
                path.quadTo(20f * s, 4f * s, 20f * s, 7f * s);
                path.lineTo(20f * s, 17f * s);
                path.quadTo(20f * s, 20f * s, 17f * s, 20f * s);
                path.lineTo(13f * s, 20f * s);
                canvas.drawPath(path, paint);
                // The shaft and both barbs end at the same point (14, 12), which lies just inside
                // the bracket opening at x = 13.
                canvas.drawLine(3.5f * s, 12f * s, 14f * s, 12f * s, paint);
                canvas.drawLine(10.2f * s, 8.2f * s, 14f * s, 12f * s, paint);
                canvas.drawLine(10.2f * s, 15.8f * s, 14f * s, 12f * s, paint);
                break;
            }
            case CLEAN: {
                // A large outlined sparkle and a small filled one.
                paint.setStyle(Paint.Style.STROKE);
                // sparkle takes pixel coordinates, so its arguments are multiplied by s here,
                // unlike person and head, which scale their own grid-unit arguments.
                sparkle(canvas, 10f * s, 13.2f * s, 7.4f * s);
                paint.setStyle(Paint.Style.FILL);
                sparkle(canvas, 18.4f * s, 5.8f * s, 3.3f * s);
                break;
            }
            case WIFI: {
                // Three arcs + a dot.
                paint.setStyle(Paint.Style.STROKE);
                float cx = 12f * s, cy = 18.4f * s;
                // Radii step 4.4, 8.6, 12.8; the next value, 17.0, exceeds 13, so exactly three
                // arcs are drawn around the dot at (12, 18.4).
                for (float r = 4.4f; r <= 13f; r += 4.2f) {
                    box.set(cx - r * s, cy - r * s, cx + r * s, cy + r * s);
                    // The 84° sweep starting at 228° is centred on 270°, pointing straight up, so
                    // every arc is symmetric about x = 12.
                    canvas.drawArc(box, 228f, 84f, false, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, 1.5f * s, paint);
                break;
            }
            case GEAR: {
                // Eight-toothed cog.
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // Outer and inner radii in grid units; polar multiplies them by s itself.
                float ro = 9.4f, ri = 7f;
                for (int i = 0; i < 8; i++) {
                    // Each tooth adds four vertices at base −0.30 and +0.30 rad on the inner
                    // radius and ±0.17 rad on the outer one, so a tooth top spans 0.34 rad and the
                    // groove between teeth spans about π/4 − 0.60 ≈ 0.185 rad.
                    double base = i * Math.PI / 4;
                    // tooth + groove
                    polar(i == 0, ri, base - 0.30, s);
                    polar(false, ro, base - 0.17, s);
                    polar(false, ro, base + 0.17, s);
                    polar(false, ri, base + 0.30, s);
                }
                // Closing joins the last inner vertex of tooth 7 back to the first inner vertex of
                // tooth 0, forming the final groove; only the very first vertex uses moveTo, so
                // the 32 points form one outline.
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawCircle(12f * s, 12f * s, 3.1f * s, paint);
                break;
            }
            case DOWN:
            case UP: {
                paint.setStyle(Paint.Style.STROKE);
                // For DOWN the tip at 15 lies below the arms' ends at 9.5, so the chevron points
                // down; UP swaps this to tip 9 above ends at 14.5.
                float tipY = (kind == DOWN) ? 15f * s : 9f * s;
                float baseY = (kind == DOWN) ? 9.5f * s : 14.5f * s;
                canvas.drawLine(6.5f * s, baseY, 12f * s, tipY, paint);
                canvas.drawLine(12f * s, tipY, 17.5f * s, baseY, paint);
                break;
            }
            case GRID: {
                paint.setStyle(Paint.Style.FILL);
                // Dots sit at 6, 12 and 18 on each axis, so the 3×3 pattern is centred on the
                // grid.
                for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++)
                    canvas.drawCircle((6f + 6f * x) * s, (6f + 6f * y) * s, 1.55f * s, paint);
                break;
            }
            case MOVE:
            case MOVE_H: {
                paint.setStyle(Paint.Style.STROKE);
                // horizontal
                canvas.drawLine(3.5f * s, 12f * s, 20.5f * s, 12f * s, paint);
                // The dx argument points from the tip back along the shaft: the left end passes +1
                // so its barbs go right to x 6.6, making the head point left.
                head(canvas, 3.5f, 12f, 1, 0, s); head(canvas, 20.5f, 12f, -1, 0, s);
                // MOVE adds a vertical shaft with up and down heads; MOVE_H stops at the
                // horizontal arrow.
                if (kind == MOVE) {
                    canvas.drawLine(12f * s, 3.5f * s, 12f * s, 20.5f * s, paint);
                    head(canvas, 12f, 3.5f, 0, 1, s); head(canvas, 12f, 20.5f, 0, -1, s);
                }
                break;
            }
            case REMOVE: { // circle with bar
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(12f * s, 12f * s, 8.6f * s, paint);
                canvas.drawLine(8f * s, 12f * s, 16f * s, 12f * s, paint);
                break;
            }
            case HIDE:   // eye with slash (hide)
            case SHOW: { // eye (show)
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(2.6f * s, 12f * s);
                // Both curves share endpoints at y 12 and have mirrored control points, and a
                // quadratic's midpoint lies halfway between its chord and its control point, so
                // the lids peak at y 7.3 and 16.7.
                path.quadTo(12f * s, 2.6f * s, 21.4f * s, 12f * s);
                path.quadTo(12f * s, 21.4f * s, 2.6f * s, 12f * s);
                canvas.drawPath(path, paint);
                canvas.drawCircle(12f * s, 12f * s, 2.9f * s, paint);
                // Only HIDE gets the diagonal slash; SHOW and HIDE otherwise draw identically.
                if (kind == HIDE) canvas.drawLine(4.6f * s, 19.6f * s, 19.4f * s, 4.4f * s, paint);
                break;
            }
            case HOME: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // Roof polyline; each later moveTo starts a new open subpath, so the walls and
                // door are stroked without being joined to the roof.
                path.moveTo(3.4f * s, 11.4f * s); path.lineTo(12f * s, 3.8f * s);
                path.lineTo(20.6f * s, 11.4f * s);
                // The walls start at y 9.6, below the roof's ends at 11.4 only on the outside, so
                // the wall tops meet the roof slope rather than its tips.
                path.moveTo(5.8f * s, 9.6f * s); path.lineTo(5.8f * s, 20f * s);
                path.lineTo(18.2f * s, 20f * s); path.lineTo(18.2f * s, 9.6f * s);
                // Door subpath shares the floor line at y 20 and has no bottom edge of its own.
                path.moveTo(10f * s, 20f * s); path.lineTo(10f * s, 14.4f * s);
                path.lineTo(14f * s, 14.4f * s); path.lineTo(14f * s, 20f * s);
                canvas.drawPath(path, paint);
                break;
            }
            case PLUS: {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(12f * s, 5f * s, 12f * s, 19f * s, paint);
                canvas.drawLine(5f * s, 12f * s, 19f * s, 12f * s, paint);
                break;
            }
            case PLAY: {
                // Fill plus a round-joined stroke rounds the triangle's corners and grows it by
                // half a stroke width on each side.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                path.rewind();
                path.moveTo(8.6f * s, 6.2f * s); path.lineTo(18.4f * s, 12f * s);
                path.lineTo(8.6f * s, 17.8f * s); path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case PENCIL: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(4f * s, 20f * s); path.lineTo(5.2f * s, 15.2f * s);
                path.lineTo(15.8f * s, 4.6f * s); path.lineTo(19.4f * s, 8.2f * s);
                path.lineTo(8.8f * s, 18.8f * s); path.close();
                canvas.drawPath(path, paint);
                // A line across the pencil parallel to its tip-to-end edges, marking the band near
                // the eraser end.
                canvas.drawLine(13.4f * s, 7f * s, 17f * s, 10.6f * s, paint);
                break;
            }
            case TRASH: {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(4.5f * s, 7f * s, 19.5f * s, 7f * s, paint);
                path.rewind();
                // Handle subpath on top of the lid line; a second moveTo then starts the tapering
                // body, which is left open at the top against the lid.
                path.moveTo(9.4f * s, 7f * s); path.lineTo(9.4f * s, 4.4f * s);
                path.lineTo(14.6f * s, 4.4f * s); path.lineTo(14.6f * s, 7f * s);
                path.moveTo(6.4f * s, 7f * s); path.lineTo(7.4f * s, 20f * s);
                path.lineTo(16.6f * s, 20f * s); path.lineTo(17.6f * s, 7f * s);
                canvas.drawPath(path, paint);
                canvas.drawLine(10.2f * s, 11f * s, 10.2f * s, 16.4f * s, paint);
                canvas.drawLine(13.8f * s, 11f * s, 13.8f * s, 16.4f * s, paint);
                break;
            }
            case CROWN: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // Seven-vertex closed zigzag: two outer peaks, two inner dips and the tall centre
                // peak at y 5.6, with the band line drawn separately below at y 20.2.
                path.moveTo(3.6f * s, 8.4f * s); path.lineTo(6.8f * s, 17.2f * s);
                path.lineTo(17.2f * s, 17.2f * s); path.lineTo(20.4f * s, 8.4f * s);
                path.lineTo(15.6f * s, 12.4f * s); path.lineTo(12f * s, 5.6f * s);
                path.lineTo(8.4f * s, 12.4f * s); path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(7f * s, 20.2f * s, 17f * s, 20.2f * s, paint);
                break;
            }
            case CHECK: {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(5.5f * s, 12.6f * s, 10f * s, 17f * s, paint);
                canvas.drawLine(10f * s, 17f * s, 18.6f * s, 7.4f * s, paint);
                break;
            }
            case STAR: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // The top point lands at 12.6 − 8.8 = 3.8 and the lower points, at 54°, reach 12.6
                // + 8.8·sin 54° ≈ 19.7.
                float rr = 8.8f, ri = 3.8f, ccx = 12f * s, ccy = 12.6f * s;
                for (int i = 0; i < 10; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI / 5;
                    // Unlike the PRAYER star, the radius stays in grid units here and is
                    // multiplied by s when each vertex is computed.
                    float r = (i % 2 == 0) ? rr : ri;
                    float x = ccx + (float) Math.cos(ang) * r * s;
                    float y = ccy + (float) Math.sin(ang) * r * s;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case MOUNTAIN: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(2.6f * s, 19.4f * s); path.lineTo(9f * s, 7.6f * s);
                path.lineTo(13f * s, 14.2f * s); path.lineTo(15.6f * s, 10.6f * s);
                path.lineTo(21.4f * s, 19.4f * s); path.close();
                canvas.drawPath(path, paint);
                canvas.drawCircle(17.6f * s, 5.6f * s, 1.7f * s, paint);
                break;
            }
            case ROCKET: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(12f * s, 2.8f * s);
                // Both sides of the body are quadratic curves meeting at the nose (12, 2.8), and
                // the flat base runs at y 15.4.
                path.quadTo(17.6f * s, 8f * s, 15.4f * s, 15.4f * s);
                path.lineTo(8.6f * s, 15.4f * s);
                path.quadTo(6.4f * s, 8f * s, 12f * s, 2.8f * s);
                // Each fin is its own open subpath running outward from the body's side down to y
                // 17.4 and back to the base.
                path.moveTo(8.4f * s, 12.2f * s); path.lineTo(5.2f * s, 17.4f * s);
                path.lineTo(8.8f * s, 15.4f * s);
                path.moveTo(15.6f * s, 12.2f * s); path.lineTo(18.8f * s, 17.4f * s);
                path.lineTo(15.2f * s, 15.4f * s);
                // Flame tick below the base, separate from the body and fins.
                path.moveTo(10.4f * s, 18f * s); path.lineTo(12f * s, 21.4f * s);
                path.lineTo(13.6f * s, 18f * s);
                canvas.drawPath(path, paint);
                canvas.drawCircle(12f * s, 9.2f * s, 1.7f * s, paint);
                break;
            }
            case ALBUM: {
                paint.setStyle(Paint.Style.STROKE);
                box.set(3f * s, 5f * s, 21f * s, 19f * s);
                canvas.drawRoundRect(box, 2.4f * s, 2.4f * s, paint);
                path.rewind();
                // Open polyline for the landscape inside the frame; the sun circle sits above its
                // right peak.
                path.moveTo(5.6f * s, 16.4f * s); path.lineTo(10f * s, 11.4f * s);
                path.lineTo(13f * s, 14.6f * s); path.lineTo(15.4f * s, 12.4f * s);
                path.lineTo(18.6f * s, 16f * s);
                canvas.drawPath(path, paint);
                canvas.drawCircle(16.2f * s, 8.8f * s, 1.4f * s, paint);
                break;
            }
            case CUP: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(4.6f * s, 9.4f * s); path.lineTo(15.4f * s, 9.4f * s);
                path.lineTo(14.6f * s, 17f * s);
                path.quadTo(14.2f * s, 19.8f * s, 11.4f * s, 19.8f * s);
                path.lineTo(8.6f * s, 19.8f * s);
                path.quadTo(5.8f * s, 19.8f * s, 5.4f * s, 17f * s);
                path.close();
                canvas.drawPath(path, paint);
                box.set(12.4f * s, 10.8f * s, 19.6f * s, 16.4f * s);
                // Sweep from −62° through 0° to 88° draws the handle on the right side of its
                // oval, whose left part sits behind the cup wall.
                canvas.drawArc(box, -62f, 150f, false, paint);
                // Two steam strokes above the rim, which lies at y 9.4.
                canvas.drawLine(8f * s, 3.6f * s, 8f * s, 6.2f * s, paint);
                canvas.drawLine(12f * s, 3.6f * s, 12f * s, 6.2f * s, paint);
                break;
            }
            case GAMEPAD: {
                paint.setStyle(Paint.Style.STROKE);
                box.set(2.6f * s, 7.4f * s, 21.4f * s, 17.6f * s);
                // The box is 10.2 units tall, so a 5-unit corner radius makes the ends almost
                // fully round.
                canvas.drawRoundRect(box, 5f * s, 5f * s, paint);
                canvas.drawLine(6.2f * s, 12.5f * s, 10.2f * s, 12.5f * s, paint);
                canvas.drawLine(8.2f * s, 10.5f * s, 8.2f * s, 14.5f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(15f * s, 13.8f * s, 1.2f * s, paint);
                canvas.drawCircle(17.8f * s, 11.2f * s, 1.2f * s, paint);
                break;
            }
            case WAVES: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // Waves sit at y 7.4, 12.0 and 16.6; the next step, 21.2, exceeds 17. Each wave is
                // three quad segments alternating 3 units above and below its line.
                for (float y = 7.4f; y <= 17f; y += 4.6f) {
                    path.moveTo(3f * s, y * s);
                    path.quadTo(6f * s, (y - 3f) * s, 9f * s, y * s);
                    path.quadTo(12f * s, (y + 3f) * s, 15f * s, y * s);
                    path.quadTo(18f * s, (y - 3f) * s, 21f * s, y * s);
                }
                canvas.drawPath(path, paint);
                break;
            }
            case BOARD: {
                paint.setStyle(Paint.Style.STROKE);
                box.set(3f * s, 4f * s, 21f * s, 15.6f * s);
                canvas.drawRoundRect(box, 1.8f * s, 1.8f * s, paint);
                // Both easel legs meet at (12, 15.6), the middle of the board's bottom edge.
                canvas.drawLine(8.4f * s, 20.4f * s, 12f * s, 15.6f * s, paint);
                canvas.drawLine(15.6f * s, 20.4f * s, 12f * s, 15.6f * s, paint);
                path.rewind();
                path.moveTo(7f * s, 11.4f * s);
                // Two quad segments form an S-shaped scribble inside the board.
                path.quadTo(9.6f * s, 6.6f * s, 12f * s, 10f * s);
                path.quadTo(14f * s, 12.6f * s, 17f * s, 8.4f * s);
                canvas.drawPath(path, paint);
                break;
            }
            case LAYERS: {
                paint.setStyle(Paint.Style.STROKE);
                // three stacked sheets
                path.rewind();
                // Top sheet is a closed diamond; the two lower sheets are open V polylines 4.4 and
                // 8.4 units lower.
                path.moveTo(12f * s, 3.6f * s); path.lineTo(21f * s, 8.6f * s);
                path.lineTo(12f * s, 13.6f * s); path.lineTo(3f * s, 8.6f * s); path.close();
                // The lowest V reaches y 22, inside the grid.
                path.moveTo(3f * s, 13f * s); path.lineTo(12f * s, 18f * s); path.lineTo(21f * s, 13f * s);
                path.moveTo(3f * s, 17f * s); path.lineTo(12f * s, 22f * s); path.lineTo(21f * s, 17f * s);
                canvas.drawPath(path, paint);
                break;
            }
            case REST: {
                // Outlined crescent moon and a sleep "Z".
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                cut.rewind();
                path.addCircle(10.4f * s, 13.4f * s, 7.4f * s, Path.Direction.CW);
                cut.addCircle(14.6f * s, 10.2f * s, 6.6f * s, Path.Direction.CW);
                // Same difference as PRAYER, but stroked, so the outline of the resulting crescent
                // is drawn rather than its interior.
                path.op(cut, Path.Op.DIFFERENCE);
                canvas.drawPath(path, paint);
                // The "Z".
                path.rewind();
                // Z as one open polyline: top bar, diagonal, bottom bar.
                path.moveTo(15.4f * s, 3.6f * s); path.lineTo(20.2f * s, 3.6f * s); path.lineTo(15.4f * s, 8.8f * s); path.lineTo(20.2f * s, 8.8f * s);
                canvas.drawPath(path, paint);
                break;
            }
            case BALLOON: {
                // A balloon on a string, with a highlight.
                paint.setStyle(Paint.Style.STROKE);
                box.set(6.4f * s, 2.4f * s, 17.6f * s, 15.6f * s);
                canvas.drawOval(box, paint);
                path.rewind();
                path.moveTo(12f * s, 15.6f * s);
                // String starts at the balloon's bottom (12, 15.6) and its two cubic controls
                // swing it left then right before it ends at (11.6, 22).
                path.cubicTo(10.6f * s, 17.6f * s, 13.6f * s, 19.6f * s, 11.6f * s, 22f * s);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                path.rewind();
                // Filled knot triangle with its apex at y 15.2, just inside the balloon's bottom
                // edge.
                path.moveTo(10.8f * s, 16.8f * s); path.lineTo(13.2f * s, 16.8f * s); path.lineTo(12f * s, 15.2f * s); path.close();
                canvas.drawPath(path, paint);
                // Style goes back to STROKE so the highlight is drawn as a curve, not a filled
                // wedge.
                paint.setStyle(Paint.Style.STROKE);
                box.set(8.6f * s, 4.8f * s, 12.4f * s, 9.6f * s);
                // The 180°–260° sweep covers the upper-left quarter of a small oval, placing the
                // highlight near the balloon's top-left.
                canvas.drawArc(box, 180f, 80f, false, paint);
                break;
            }
            case SUMS: {
                // Plus, minus, times and divide signs.
                paint.setStyle(Paint.Style.STROKE);
                // Each sign fills one quadrant: plus top-left, minus top-right, times bottom-left,
                // divide bottom-right.
                canvas.drawLine(4.5f * s, 7.5f * s, 10.5f * s, 7.5f * s, paint);
                canvas.drawLine(7.5f * s, 4.5f * s, 7.5f * s, 10.5f * s, paint);
                canvas.drawLine(13.5f * s, 7.5f * s, 19.5f * s, 7.5f * s, paint);
                canvas.drawLine(5.2f * s, 14.2f * s, 9.8f * s, 18.8f * s, paint);
                canvas.drawLine(9.8f * s, 14.2f * s, 5.2f * s, 18.8f * s, paint);
                canvas.drawLine(13.5f * s, 16.5f * s, 19.5f * s, 16.5f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                // The divide sign's dots sit 2.9 units above and below its bar at y 16.5.
                canvas.drawCircle(16.5f * s, 13.6f * s, 1.2f * s, paint);
                canvas.drawCircle(16.5f * s, 19.4f * s, 1.2f * s, paint);
                break;
            }
            case BOLT: {
                // Filled lightning bolt.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The narrower 0.8-unit stroke still adds 0.4 units on each side and, with round
                // joins, rounds the bolt's sharp corners.
                paint.setStrokeWidth(0.8f * s);
                path.rewind();
                path.moveTo(14f * s, 2.2f * s); path.lineTo(5.6f * s, 13.6f * s);
                path.lineTo(11.2f * s, 13.6f * s); path.lineTo(9.6f * s, 21.8f * s);
                path.lineTo(18.4f * s, 9.8f * s); path.lineTo(12.8f * s, 9.8f * s);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case TARGET: {
                // Bullseye with crosshair ticks.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(12f * s, 12f * s, 7.2f * s, paint);
                canvas.drawCircle(12f * s, 12f * s, 2.8f * s, paint);
                // Each tick runs from 1.8 to 6.6 on its axis, crossing the outer ring at 4.8, so
                // it pokes out on both sides of the ring.
                canvas.drawLine(12f * s, 1.8f * s, 12f * s, 6.6f * s, paint);
                canvas.drawLine(12f * s, 17.4f * s, 12f * s, 22.2f * s, paint);
                canvas.drawLine(1.8f * s, 12f * s, 6.6f * s, 12f * s, paint);
                canvas.drawLine(17.4f * s, 12f * s, 22.2f * s, 12f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12f * s, 12f * s, 0.9f * s, paint);
                break;
            }
            case SPY: {
                // Fedora over a pair of round glasses.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Fedora crown, then brim.
                path.rewind();
                path.moveTo(6.6f * s, 10f * s); path.lineTo(7.8f * s, 4.4f * s);
                path.quadTo(12f * s, 3.2f * s, 16.2f * s, 4.4f * s); path.lineTo(17.4f * s, 10f * s); path.close();
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The brim extends well past the crown, which spans x 6.6 to 17.4.
                canvas.drawLine(2.8f * s, 10.4f * s, 21.2f * s, 10.4f * s, paint);
                // Glasses.
                canvas.drawCircle(8.2f * s, 15.8f * s, 2.9f * s, paint);
                canvas.drawCircle(15.8f * s, 15.8f * s, 2.9f * s, paint);
                // The bridge runs from 11.1 to 12.9, which are exactly the inner edges of the two
                // lenses (8.2 + 2.9 and 15.8 − 2.9).
                canvas.drawLine(11.1f * s, 15.4f * s, 12.9f * s, 15.4f * s, paint);
                break;
            }
            case WHO: {
                // Person with a question mark.
                paint.setStyle(Paint.Style.STROKE);
                // Head of radius 3 centred at (8.6, 8); shoulders 9.6 wide rise from y 21 to an
                // apex at 13.4, leaving a 2.4-unit gap below the head.
                person(canvas, 8.6f, 8.0f, 3.0f, 9.6f, 13.4f, 21.0f, s);
                // Question mark floating beside the head.
                path.rewind();
                path.moveTo(15.4f * s, 6.4f * s);
                // First cubic forms the hook, second swings back to the centre line at x 18.4, and
                // the short line finishes the stem above the dot at y 15.
                path.cubicTo(15.4f * s, 2.8f * s, 21.2f * s, 2.8f * s, 21.2f * s, 6.2f * s);
                path.cubicTo(21.2f * s, 8.4f * s, 18.4f * s, 8.6f * s, 18.4f * s, 11f * s);
                path.lineTo(18.4f * s, 11.8f * s);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(18.4f * s, 15f * s, 1.2f * s, paint);
                break;
            }
            case BRAIN: {
                // Two hemispheres with folds.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f * s);
                // side −1 draws the left hemisphere as written; side 1 passes through mx and is
                // mirrored to the right about x 12.
                for (int side = -1; side <= 1; side += 2) {
                    // outline lobe
                    path.rewind();
                    // Each lobe starts and ends on the centre line x 12, and the four cubics bulge
                    // outward through points such as (6.2, 7.0) and (5.2, 12.2).
                    path.moveTo(mx(12f, side, s), 5f * s);
                    path.cubicTo(mx(9.5f, side, s), 3.4f * s, mx(6.4f, side, s), 4.4f * s, mx(6.2f, side, s), 7.0f * s);
                    path.cubicTo(mx(3.6f, side, s), 7.6f * s, mx(3.4f, side, s), 11.2f * s, mx(5.2f, side, s), 12.2f * s);
                    path.cubicTo(mx(3.6f, side, s), 14.0f * s, mx(4.6f, side, s), 17.4f * s, mx(7.2f, side, s), 17.2f * s);
                    path.cubicTo(mx(7.8f, side, s), 19.6f * s, mx(10.6f, side, s), 20.2f * s, mx(12f, side, s), 18.8f * s);
                    canvas.drawPath(path, paint);
                    // folds
                    path.rewind();
                    // Two short folds per hemisphere, each its own subpath inside the lobe.
                    path.moveTo(mx(8.4f, side, s), 8.2f * s);
                    path.quadTo(mx(10.2f, side, s), 8.8f * s, mx(10.0f, side, s), 10.8f * s);
                    path.moveTo(mx(6.8f, side, s), 13.6f * s);
                    path.quadTo(mx(8.8f, side, s), 12.6f * s, mx(10.0f, side, s), 14.4f * s);
                    canvas.drawPath(path, paint);
                }
                // corpus callosum dividing line
                canvas.drawLine(12f * s, 5f * s, 12f * s, 18.8f * s, paint);
                break;
            }
            case NUMBERS: {
                // Bubbles of different sizes, the largest holding a numeral one.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f * s);
                // Outlined big bubble; the three smaller bubbles are filled.
                canvas.drawCircle(9f * s, 10f * s, 6.2f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(18.2f * s, 17.4f * s, 3.6f * s, paint);
                canvas.drawCircle(6.4f * s, 20.2f * s, 2.4f * s, paint);
                canvas.drawCircle(19.2f * s, 5.6f * s, 2.4f * s, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Stem and flag of the numeral one, drawn inside the big bubble, whose centre is
                // (9, 10).
                canvas.drawLine(9.6f * s, 7f * s, 9.6f * s, 13.2f * s, paint);
                canvas.drawLine(9.6f * s, 7f * s, 7.8f * s, 8.6f * s, paint);
                break;
            }
            case TRUE_FALSE: {
                paint.setStyle(Paint.Style.STROKE);
                path.rewind();
                // Check polyline on the left half; the cross on the right is drawn as two separate
                // lines.
                path.moveTo(2.8f * s, 12.6f * s);
                path.lineTo(5.9f * s, 15.8f * s);
                path.lineTo(11f * s, 8.6f * s);
                canvas.drawPath(path, paint);
                canvas.drawLine(14f * s, 8.8f * s, 20.6f * s, 15.4f * s, paint);
                canvas.drawLine(20.6f * s, 8.8f * s, 14f * s, 15.4f * s, paint);
                break;
            }
            case QUESTION: {
                paint.setStyle(Paint.Style.STROKE);
                // Thicker stroke than the default 1.9 units, which is reset on the next draw.
                paint.setStrokeWidth(2.4f * s);
                path.rewind();
                path.moveTo(7.6f * s, 8.6f * s);
                path.cubicTo(7.6f * s, 3.6f * s, 16.4f * s, 3.6f * s, 16.4f * s, 8.4f * s);
                path.cubicTo(16.4f * s, 11.4f * s, 12f * s, 11.6f * s, 12f * s, 14.8f * s);
                path.lineTo(12f * s, 15.6f * s);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12f * s, 20f * s, 1.5f * s, paint);
                break;
            }
            case FAMILY: {
                paint.setStyle(Paint.Style.STROKE);
                // Two adult figures share the same sizes and are placed 11.6 units apart.
                person(canvas, 6.2f, 6.6f, 2.5f, 6.2f, 11f, 20.5f, s);
                person(canvas, 17.8f, 6.6f, 2.5f, 6.2f, 11f, 20.5f, s);
                // Smaller child in the middle: shoulder width 4.2 gives half 2.1, so the corner
                // value r is 2.1 rather than the 2.6 cap.
                person(canvas, 12f, 12f, 1.8f, 4.2f, 15.2f, 20.5f, s);
                break;
            }
            case CAMEL: {
                // Two-hump camel profile.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f * s);
                path.rewind();
                // One closed outline runs from the head over both humps to the back, along the
                // belly at y 15 and up the neck back to the muzzle.
                path.moveTo(2.6f * s, 7.8f * s);
                path.cubicTo(3.0f * s, 5.6f * s, 5.6f * s, 5.4f * s, 6.0f * s, 7.4f * s);
                path.cubicTo(6.6f * s, 9.6f * s, 6.8f * s, 12.2f * s, 8.4f * s, 12.2f * s);
                path.cubicTo(10.0f * s, 12.2f * s, 10.2f * s, 6.6f * s, 13.4f * s, 6.6f * s);
                path.cubicTo(16.4f * s, 6.6f * s, 16.4f * s, 10.4f * s, 18.6f * s, 10.6f * s);
                path.cubicTo(20.6f * s, 10.8f * s, 21.0f * s, 12.8f * s, 20.4f * s, 15.0f * s);
                // Belly line at y 15, where the four legs drawn below begin.
                path.lineTo(8.8f * s, 15.0f * s);
                path.cubicTo(7.6f * s, 15.0f * s, 6.0f * s, 13.0f * s, 4.8f * s, 9.4f * s);
                path.lineTo(2.6f * s, 9.0f * s);
                path.close();
                canvas.drawPath(path, paint);
                // legs
                canvas.drawLine(10f * s, 15f * s, 9.4f * s, 21.4f * s, paint);
                canvas.drawLine(12.2f * s, 15f * s, 12.6f * s, 21.4f * s, paint);
                canvas.drawLine(17f * s, 15f * s, 16.6f * s, 21.4f * s, paint);
                canvas.drawLine(19.4f * s, 15f * s, 20f * s, 21.4f * s, paint);
                // tail
                canvas.drawLine(20.6f * s, 12f * s, 22f * s, 15.6f * s, paint);
                break;
            }
            case ROPE: {
                // Tug of war: two figures pulling a rope with a marker in the middle.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.6f * s);
                // Left figure for side −1; for side 1, mx maps each x to 24 − x, so the head at
                // 3.4 becomes 20.6.
                for (int side = -1; side <= 1; side += 2) {
                    // mx already multiplies by s, so only the y coordinates are scaled here.
                    canvas.drawCircle(mx(3.4f, side, s), 8.2f * s, 1.9f * s, paint); // head
                    canvas.drawLine(mx(4.2f, side, s), 10.2f * s, mx(6.2f, side, s), 15.6f * s, paint); // torso
                    canvas.drawLine(mx(6.2f, side, s), 15.6f * s, mx(4.4f, side, s), 21f * s, paint);
                    canvas.drawLine(mx(6.2f, side, s), 15.6f * s, mx(8.2f, side, s), 21f * s, paint);
                    // The arm ends at x 8.4, or 15.6 when mirrored, which is 0.8 units inside the
                    // rope's ends at 7.6 and 16.4.
                    canvas.drawLine(mx(4.9f, side, s), 12.2f * s, mx(8.4f, side, s), 12.6f * s, paint); // arm to rope
                }
                // the rope itself
                paint.setStrokeWidth(2.2f * s);
                // Rope stroke is wider than the figures' 1.6 units.
                canvas.drawLine(7.6f * s, 12.6f * s, 16.4f * s, 12.6f * s, paint);
                paint.setStyle(Paint.Style.FILL); // the marker
                path.rewind();
                // Marker triangle hangs below the rope from x 11 to 13, with its point at y 16.6.
                path.moveTo(11f * s, 12.6f * s); path.lineTo(13f * s, 12.6f * s); path.lineTo(12f * s, 16.6f * s); path.close();
                canvas.drawPath(path, paint);
                break;
            }
            default: // CHEVRON and unknown kinds; mirrored for RTL
                paint.setStyle(Paint.Style.STROKE);
                // Only this branch reads the layout direction; UP, DOWN and the arrow kinds draw
                // the same way in either direction.
                int dir = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -1 : 1;
                // Left-to-right puts the tip at 15 and the arm ends at 9.5, pointing right;
                // right-to-left swaps them to tip 9 and ends 14.5, pointing left.
                float x = dir > 0 ? 15f * s : 9f * s, cx = dir > 0 ? 9.5f * s : 14.5f * s;
                canvas.drawLine(cx, 6.5f * s, x, 12f * s, paint);
                canvas.drawLine(x, 12f * s, cx, 17.5f * s, paint);
                break;
        }
        // Pairs with the save before the switch and removes the centring translate.
        canvas.restore();
    }

    /** Scaled x on the 24-grid, mirrored across the centre when dir >= 0. */
    private static float mx(float x, int dir, float s) {
        // For example, mx(3.4, 1, s) gives 20.6·s and mx(3.4, −1, s) gives 3.4·s.
        return (dir >= 0 ? 24f - x : x) * s;
    }

    /** Draws one head + shoulders rounded mass inside the 24-grid. */
    private void person(Canvas canvas, float cx, float top, float hr,
                        float shoulder, float shoulderY, float bottomY, float s) {
        // top is used as the head circle's centre y, and hr is its radius, both in grid units.
        canvas.drawCircle(cx * s, top * s, hr * s, paint);
        float half = shoulder / 2f;
        // r sets where each straight side stops, at shoulderY + r; each curve still runs all the
        // way to the apex (cx, shoulderY), with the side's corner as its control point.
        float r = Math.min(half, 2.6f);
        path.rewind();
        path.moveTo((cx - half) * s, bottomY * s);
        path.lineTo((cx - half) * s, (shoulderY + r) * s);
        // The path is left open at the bottom, so only the sides and the curved top are stroked.
        path.quadTo((cx - half) * s, shoulderY * s, cx * s, shoulderY * s);
        path.quadTo((cx + half) * s, shoulderY * s, (cx + half) * s, (shoulderY + r) * s);
        path.lineTo((cx + half) * s, bottomY * s);
        canvas.drawPath(path, paint);
    }

    /** A four-point sparkle centered at (cx,cy) with radius r. */
    private void sparkle(Canvas canvas, float cx, float cy, float r) {
        // Arguments are already in pixels, so no scale factor is applied here.
        path.rewind();
        path.moveTo(cx, cy - r);
        // All four curves use the centre as their control point, so the sides bow inward and the
        // four tips stay sharp.
        path.quadTo(cx, cy, cx + r, cy);
        path.quadTo(cx, cy, cx, cy + r);
        path.quadTo(cx, cy, cx - r, cy);
        path.quadTo(cx, cy, cx, cy - r);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Appends a point at angle ang in radians around the grid centre (12, 12), at radius r in grid
     * units; since y grows downward, larger angles move clockwise on screen. Only GEAR uses it,
     * and only its first call passes move = true.
     */
    private void polar(boolean move, float r, double ang, float s) {
        float x = 12f * s + r * s * (float) Math.cos(ang);
        float y = 12f * s + r * s * (float) Math.sin(ang);
        if (move) path.moveTo(x, y); else path.lineTo(x, y);
    }

    /**
     * Draws two barbs from the tip (ex, ey), in grid units; a non-zero dx sends them horizontally
     * toward that side and spreads them up and down, otherwise dy sends them vertically and
     * spreads them left and right.
     */
    private void head(Canvas canvas, float ex, float ey, int dx, int dy, float s) {
        // Barb reach in grid units on both axes, so each barb is about 4.4 units long at 45°.
        float l = 3.1f;
        // dx takes precedence: dy is read only when dx is zero.
        if (dx != 0) {
            canvas.drawLine(ex * s, ey * s, (ex + dx * l) * s, (ey - l) * s, paint);
            canvas.drawLine(ex * s, ey * s, (ex + dx * l) * s, (ey + l) * s, paint);
        } else {
            // With dy = 1 at the top end (12, 3.5), the barbs reach (8.9, 6.6) and (15.1, 6.6), so
            // the head points up.
            canvas.drawLine(ex * s, ey * s, (ex - l) * s, (ey + dy * l) * s, paint);
            canvas.drawLine(ex * s, ey * s, (ex + l) * s, (ey + dy * l) * s, paint);
        }
    }

    /**
     * Although declared last, these field initializers run before the constructor body, so the
     * paint already exists when the constructor sets its colour, cap and join.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Working path shared by every branch and helper; each user rewinds it before building a new
     * shape.
     */
    private final Path path = new Path();
    private final Path cut = new Path();
    /**
     * Reused rectangle for round rects, ovals and arcs, reset with set before each use.
     */
    private final RectF box = new RectF();
}
