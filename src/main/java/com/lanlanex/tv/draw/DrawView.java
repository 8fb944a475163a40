package com.lanlanex.tv.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

/**
 * The drawing on the TV: a board (none, dark, light or green) under the phones' strokes, the join
 * QR when asked for, and "press Back again" while that is pending. Coordinates arrive as
 * fractions of DrawProtocol.UNIT across each side.
 */
public final class DrawView extends View {

    /** Key events go here first; true means handled. */
    public interface Keys { boolean onKey(KeyEvent k); }

    private static final int[] BOARDS = {0x00000000, 0xFF1C2226, 0xFFF4F1EA, 0xFF1F4D2E};

    private final DrawModel model = new DrawModel();
    private final boolean arabic;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint words = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Keys keys;
    private Bitmap join;
    private boolean joinShown = true;
    private int board;
    private long backUntil;

    public DrawView(Context c, boolean arabic) {
        super(c);
        this.arabic = arabic;
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        words.setTextSize(28 * getResources().getDisplayMetrics().density);
        words.setTextAlign(Paint.Align.CENTER);
    }

    public void setKeys(Keys k) { keys = k; }

    /** The join QR shown over the board, or none. */
    public void setJoin(Bitmap qrOrNull) { join = qrOrNull; invalidate(); }

    public void toggleJoin() { joinShown = !joinShown; invalidate(); }

    public int board() { return board; }

    public void setBoard(int b) {
        board = Math.max(DrawProtocol.BOARD_NONE, Math.min(DrawProtocol.BOARD_GREEN, b));
        invalidate();
    }

    public DrawModel model() { return model; }

    /** A board, or any stroke. */
    public boolean showsSomething() { return board != 0 || !model.strokes().isEmpty(); }

    /** Applies a phone's op; true when anything changed. */
    public boolean apply(int owner, DrawProtocol.Op op) {
        boolean changed;
        switch (op.kind) {
            case DrawProtocol.START:
                changed = model.start(owner, op.id, op.tool, op.color, op.width, op.points[0], op.points[1]) != null;
                break;
            case DrawProtocol.MOVE: changed = model.extend(owner, op.id, op.points) != null; break;
            case DrawProtocol.END: changed = model.end(owner, op.id) != null; break;
            case DrawProtocol.UNDO: changed = model.undo(owner); break;
            case DrawProtocol.RESET: changed = model.reset(owner); break;
            case DrawProtocol.CLEAR:
                changed = !model.strokes().isEmpty();
                model.clear();
                break;
            case DrawProtocol.BOARD:
                changed = board != op.board;
                setBoard(op.board);
                break;
            default: changed = false;
        }
        if (changed) invalidate();
        return changed;
    }

    /** Ends a leaving phone's open strokes. */
    public void closeAll(int owner) { model.closeAll(owner); invalidate(); }

    /** Shows "press Back again to close" until then. */
    public void askBack(long untilUptimeMs) {
        backUntil = untilUptimeMs;
        invalidate();
        postDelayed(this::invalidate, Math.max(0, untilUptimeMs - SystemClock.uptimeMillis()) + 20);
    }

    public void clear() { model.clear(); invalidate(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return (keys != null && keys.onKey(event)) || super.dispatchKeyEvent(event);
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        c.drawColor(BOARDS[board]);
        // The strokes go on a layer of their own, so the eraser clears to what is under it.
        int layer = c.saveLayer(0, 0, w, h, null);
        for (DrawModel.Stroke s : model.strokes()) {
            ink.setColor(s.tool == DrawProtocol.MARKER ? (s.color & 0x00FFFFFF) | 0x66000000 : s.color);
            ink.setXfermode(s.tool == DrawProtocol.ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            ink.setStrokeWidth(Math.max(1f, s.width * (float) w / DrawProtocol.UNIT));
            path.reset();
            for (int i = 0; i + 1 < s.n; i += 2) {
                float x = s.points[i] * (float) w / DrawProtocol.UNIT, y = s.points[i + 1] * (float) h / DrawProtocol.UNIT;
                if (i == 0) { path.moveTo(x, y); path.lineTo(x + 0.1f, y); } else path.lineTo(x, y);
            }
            c.drawPath(path, ink);
        }
        ink.setXfermode(null);
        c.restoreToCount(layer);
        if (join != null && joinShown) {
            int side = Math.min(w, h) / 4, m = side / 8;
            c.drawBitmap(join, null, new Rect(w - side - m, h - side - m, w - m, h - m), null);
        }
        if (SystemClock.uptimeMillis() < backUntil) {
            words.setColor(board == DrawProtocol.BOARD_LIGHT ? 0xFF202020 : 0xFFFFFFFF);
            c.drawText(arabic ? "اضغط رجوع مرة ثانية للإغلاق" : "Press Back again to close",
                    w / 2f, h - words.getTextSize() * 2, words);
        }
    }
}
