/*
 * Builds a full-screen lock that collects a PIN of Lock.length digits and checks it with
 * RemotePlan.pinMatches against the stored salt and hash. Pad clicks and dispatchKeyEvent both
 * feed digit(), which fills the typed buffer and the dot row; a full buffer schedules check()
 * after a short pause. A match calls Lock.unlock and then the listener, while a miss goes through
 * Lock.wrong, which may start a wait. During a wait, input is refused and a self-reposting tick
 * refreshes the countdown. Every input path updates the same three pieces of state: the typed
 * buffer, the dots and the note line.
 */
package com.lanlanex.tv.remote;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Ui;

/**
 * A full-screen PIN pad shown while the TV is locked.
 *
 * <p>Digits can come from the on-screen pad, the number row or the numeric keypad.
 * Back, Escape and Menu are swallowed so they cannot leave this screen.
 */
public final class LockView extends FrameLayout {

    /**
     * Called after a matching PIN, once Lock.unlock has run; the view never removes itself, so the
     * listener must do whatever comes next.
     */
    public interface Listener {
        void unlocked();
    }

    private final Listener listener;

    private final Theme theme;
    private final boolean arabic;
    /**
     * Read once at construction, it fixes both how many dots exist and the length at which check()
     * fires on its own.
     */
    private final int len;
    /**
     * Digits typed so far; digit() keeps it at most len long, and check() empties it whether or
     * not the code matched.
     */
    private final StringBuilder typed = new StringBuilder();
    private final LinearLayout dots;
    /**
     * Status line that switches between the idle hint, the wrong-code message and the countdown.
     */
    private final TextView note;
    /**
     * sayWait posts this once a second; while the wait lasts it calls sayWait again, which reposts
     * it, so the countdown keeps itself going. Once the time has passed, sayIdle posts nothing and
     * the chain ends.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (System.currentTimeMillis() < Lock.waitUntil(getContext())) sayWait();
            else sayIdle();
        }
    };

    public LockView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        theme = Themes.current(context);
        arabic = Themes.isArabic(context);
        len = Lock.length(context);

        // The screen follows the language; the pad and the dots below pin
        // themselves left-to-right so the digits keep their order.
        final boolean rtl = arabic;
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);

        setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{theme.bg, theme.bg2}));
        setFocusable(false);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);

        // Left: the padlock, one dot per digit, and a line saying what to do.
        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);

        left.addView(new Padlock(context, theme.accent), new LinearLayout.LayoutParams(
                Ui.dp(context, 54), Ui.dp(context, 64)));

        TextView title = new TextView(context);
        title.setText(arabic ? "التلفزيون مقفل" : "This TV is locked");
        title.setTextColor(theme.text);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(context, 12);
        left.addView(title, tp);

        // The owner's own message, shown only when one has been written.
        String why = Lock.message(context);
        if (!why.isEmpty()) {
            TextView note2 = new TextView(context);
            note2.setText(why);
            note2.setTextColor(theme.accent);
            note2.setTextSize(19);
            note2.setGravity(Gravity.CENTER);
            note2.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); // Arabic or not, it knows
            note2.setMaxLines(3);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    Ui.dp(context, 420), ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.topMargin = Ui.dp(context, 8);
            left.addView(note2, mp);
        }

        TextView hint = new TextView(context);
        hint.setText(arabic ? "أدخل الرمز لفتحه" : "Enter the code to open it");
        hint.setTextColor(theme.textDim);
        hint.setTextSize(15);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = Ui.dp(context, 18);
        left.addView(hint, hp);

        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        // The dots always fill left to right, whatever the language.
        dots.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // With len of zero no dots are made, and digit() then refuses every key because the buffer
        // is already at its limit.
        for (int i = 0; i < len; i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                    Ui.dp(context, 14), Ui.dp(context, 14));
            dp.setMargins(Ui.dp(context, 7), 0, Ui.dp(context, 7), 0);
            dots.addView(dot, dp);
        }
        LinearLayout.LayoutParams dsp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dsp.topMargin = Ui.dp(context, 12);
        left.addView(dots, dsp);

        note = new TextView(context);
        note.setTextColor(theme.textDim);
        note.setTextSize(13);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                Ui.dp(context, 420), ViewGroup.LayoutParams.WRAP_CONTENT);
        np.topMargin = Ui.dp(context, 14);
        left.addView(note, np);

        body.addView(left, new LinearLayout.LayoutParams(Ui.dp(context, 440),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Right: the pad.
        body.addView(pad(context), padParams(context));

        LayoutParams flat = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flat.gravity = Gravity.CENTER;
        addView(body, flat);

        // Both steps need dots and note to exist, so they run only after the layout is built.
        paintDots();
        sayIdle();
    }

    private LinearLayout.LayoutParams padParams(Context context) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A start margin keeps the gap between the panel and the pad in either direction: body
        // inherits RTL in Arabic, which puts the pad on the left with its start edge facing the
        // panel.
        p.setMarginStart(Ui.dp(context, 56));
        return p;
    }

    private View pad(Context context) {
        android.widget.GridLayout grid = new android.widget.GridLayout(context);
        grid.setColumnCount(3);
        // The grid is pinned left-to-right so the keys keep phone-pad order, 1 2 3 across the top
        // row, even in Arabic.
        grid.setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // Twelve keys in three columns give four rows; the two symbols also serve as commands in
        // onClick, so those strings must match exactly.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
        TextView first = null;
        for (final String k : keys) {
            TextView key = new TextView(context);
            key.setText(k);
            key.setTextSize(22);
            key.setGravity(Gravity.CENTER);
            key.setFocusable(true);
            key.setTextColor(theme.text);
            // Each key builds its own pair of drawables; on focus it swaps to the text-coloured
            // pill and switches its text to theme.bg, so the focused key reads inverted.
            final android.graphics.drawable.GradientDrawable idle =
                    Ui.roundRect(Ui.withAlpha(theme.surface, 220), Ui.dp(context, 30));
            final android.graphics.drawable.GradientDrawable lit =
                    Ui.roundRect(theme.text, Ui.dp(context, 30));
            key.setBackground(idle);
            final TextView self = key;
            key.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean has) {
                    self.setBackground(has ? lit : idle);
                    self.setTextColor(has ? theme.bg : theme.text);
                }
            });
            key.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if ("⌫".equals(k)) back();
                    else if ("✓".equals(k)) check();
                    else digit(k.charAt(0));
                }
            });
            // Keys are 58dp squares with 6dp on every side, so each cell takes 70dp and the three
            // columns about 210dp.
            int size = Ui.dp(context, 58);
            android.widget.GridLayout.LayoutParams gp = new android.widget.GridLayout.LayoutParams();
            gp.width = size;
            gp.height = size;
            gp.setMargins(Ui.dp(context, 6), Ui.dp(context, 6),
                    Ui.dp(context, 6), Ui.dp(context, 6));
            grid.addView(key, gp);
            // first ends up as the "1" key, the first entry in keys; keys is never empty, so focus
            // below is never null.
            if (first == null) first = key;
        }
        // Park focus somewhere sensible so the remote works the moment it appears.
        final TextView focus = first;
        // Posting defers requestFocus to the view's message queue, so it runs after the pad has
        // been added to the layout.
        focus.post(new Runnable() {
            public void run() { focus.requestFocus(); }
        });
        return grid;
    }

    private void digit(char c) {
        // During a wait, waiting() also refreshes the countdown. Once the buffer is full, extra
        // digits are dropped: with len 4, a fifth key pressed in the 120 ms before the check is
        // ignored.
        if (waiting() || typed.length() >= len) return;
        typed.append(c);
        paintDots();
        // Only reaching exactly len checks automatically; the ✓ key calls check() with whatever
        // has been typed.
        if (typed.length() == len) {
            // Let the last dot land before we judge it.
            postDelayed(new Runnable() {
                public void run() { if (typed.length() == len) check(); }
            }, 120);
        }
    }

    private void back() {
        // Does nothing on an empty buffer, but still repaints the dots.
        if (typed.length() > 0) typed.setLength(typed.length() - 1);
        paintDots();
    }

    private void check() {
        // An empty buffer is ignored, so ✓ with nothing typed never reaches Lock.wrong. If ✓ is
        // pressed on a full buffer, the delayed check from digit() finds the buffer already
        // cleared and does nothing.
        if (waiting() || typed.length() == 0) return;
        Context context = getContext();

        boolean ok = RemotePlan.pinMatches(Lock.salt(context), Lock.hash(context),
                typed.toString());
        // The buffer and dots are cleared before branching, so both outcomes start from empty
        // dots.
        typed.setLength(0);
        paintDots();

        if (ok) {
            // Lock.unlock runs before the listener so the stored state has already changed when
            // the listener reacts.
            Lock.unlock(context);
            listener.unlocked();
            return;
        }
        // Lock.wrong gets the current time and returns a wait; a positive value means tries are
        // now blocked, so the countdown replaces the wrong-code message.
        long wait = Lock.wrong(context, System.currentTimeMillis());
        if (wait > 0) {
            sayWait();
        } else {
            note.setTextColor(0xFFFF8A80);
            note.setText(arabic ? "رمز خاطئ، حاول مرة أخرى" : "Wrong code, try again");
            // A small shake, so a miss is felt and not just read.
            dots.animate().translationX(Ui.dp(context, 10)).setDuration(60)
                    .withEndAction(new Runnable() {
                        public void run() {
                            // The dots move out over 60 ms and then back to 0 over 120 ms, so the
                            // row ends where it started.
                            dots.animate().translationX(0).setDuration(120).start();
                        }
                    }).start();
        }
    }

    /**
     * Shows the countdown as a side effect, so callers that get true need not call sayWait
     * themselves.
     */
    private boolean waiting() {
        long until = Lock.waitUntil(getContext());
        if (System.currentTimeMillis() < until) {
            sayWait();
            return true;
        }
        return false;
    }

    private void sayWait() {
        long until = Lock.waitUntil(getContext());
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2. If the deadline
        // passes between calls, -5 ms gives 994/1000 = 0, which Math.max lifts to 1.
        long seconds = Math.max(1, (until - System.currentTimeMillis() + 999) / 1000);
        note.setTextColor(0xFFFF8A80);
        note.setText(arabic
                ? "محاولات كثيرة. حاول بعد " + seconds + " ثانية"
                : "Too many tries. Try again in " + seconds + " s");
        // Removing first leaves one pending tick, however many times sayWait runs within a second.
        removeCallbacks(tick);
        postDelayed(tick, 1000);
    }

    private void sayIdle() {
        note.setTextColor(theme.textDim);
        note.setText(arabic
                ? "أو يفتحه صاحب الحساب من جواله"
                : "Or the account's owner can open it from their phone");
    }

    /**
     * Fills the first typed.length() dots and outlines the rest, making new drawables on each
     * call.
     */
    private void paintDots() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            boolean filled = i < typed.length();
            View d = dots.getChildAt(i);
            d.setBackground(filled
                    ? Ui.circle(theme.accent)
                    : Ui.roundStroke(Color.TRANSPARENT, Ui.withAlpha(theme.text, 140),
                    Ui.dp(getContext(), 2), Ui.dp(getContext(), 7)));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs before the focused key sees the event, so this is where hardware keys get first
        // say.
        int code = event.getKeyCode();

        // Back, Escape and Menu are swallowed here so they cannot leave the lock.
        if (code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_ESCAPE
                || code == KeyEvent.KEYCODE_MENU) {
            // Both down and up events return true here, so neither ever reaches the children.
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only key-down presses type, so holding a digit can repeat it. Key codes 0–9 are
            // consecutive: KEYCODE_7 gives '0' + 7 = '7'. The up event falls through to super.
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                digit((char) ('0' + (code - KeyEvent.KEYCODE_0)));
                return true;
            }
            if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit((char) ('0' + (code - KeyEvent.KEYCODE_NUMPAD_0)));
                return true;
            }
            if (code == KeyEvent.KEYCODE_DEL) {
                back();
                return true;
            }
        }
        // Other keys, such as the D-pad and its centre, go on to the focused pad key, which moves
        // focus or clicks.
        return super.dispatchKeyEvent(event);
    }

    /** A padlock drawn in proportion to the view's size. */
    private static final class Padlock extends View {
        /**
         * Every coordinate below is a fraction of the view's width or height, so the drawing
         * scales with whatever size the layout gives it.
         */
        private final int colour;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF box = new android.graphics.RectF();
        private final android.graphics.Path hole = new android.graphics.Path();

        Padlock(Context context, int colour) {
            super(context);
            this.colour = colour;
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            paint.setColor(colour);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            // The stroke is 11% of the width, about 5.9dp for the 54dp view the lock screen uses.
            paint.setStrokeWidth(w * 0.11f);

            // The shackle.
            box.set(w * 0.24f, h * 0.06f, w * 0.76f, h * 0.62f);
            // Starting at 180° and sweeping 180° draws the top half of the oval, whose centre sits
            // at height (0.06 + 0.62) / 2 = 0.34.
            canvas.drawArc(box, 180, 180, false, paint);
            // Each leg starts at the arc's end height, 0.34, and runs to 0.48, just past the
            // body's top edge at 0.44.
            canvas.drawLine(w * 0.24f, h * 0.34f, w * 0.24f, h * 0.48f, paint);
            canvas.drawLine(w * 0.76f, h * 0.34f, w * 0.76f, h * 0.48f, paint);

            // The body, filled.
            paint.setStyle(android.graphics.Paint.Style.FILL);
            box.set(w * 0.08f, h * 0.44f, w * 0.92f, h * 0.98f);
            canvas.drawRoundRect(box, w * 0.12f, w * 0.12f, paint);

            // The keyhole, drawn over the body in translucent black.
            paint.setColor(0x66000000);
            // rewind empties the reused path so each draw adds only one circle.
            hole.rewind();
            hole.addCircle(w * 0.5f, h * 0.66f, w * 0.08f, android.graphics.Path.Direction.CW);
            canvas.drawPath(hole, paint);
            // The slot hangs from the circle's centre down to 0.82 of the height and is 7% of the
            // width across.
            canvas.drawRect(w * 0.5f - w * 0.035f, h * 0.66f,
                    w * 0.5f + w * 0.035f, h * 0.82f, paint);
        }
    }
}
