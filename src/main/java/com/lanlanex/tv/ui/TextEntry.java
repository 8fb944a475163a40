/*
 * Shows a modal text-entry card on top of the activity's content view. The caller goes through
 * show, which builds the views in the constructor, attaches the overlay to the content root, and
 * then posts a task that focuses the field and asks for the soft keyboard. The IME Done action, a
 * hardware Enter press and a click on Save all lead to save(). That method reads the text, hides
 * the keyboard, dismisses the overlay and only then hands the text to the callback. dismiss is
 * overridden so that any call to it hides the keyboard first.
 */
package com.lanlanex.tv.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;

/**
 * A text-entry overlay: a centered card with a title, a single-line field
 * that gets focus and the IME once laid out, and a focusable Save button that
 * submits the text. Submitting hides the keyboard and dismisses the overlay
 * before reporting the value.
 */
public final class TextEntry extends Overlay {

    /** Reports the submitted text, untrimmed. */
    public interface OnText {
        /**
         * Called once per save() with the field's raw text, which may be empty; nothing here trims
         * or validates it.
         */
        void entered(String text);
    }

    /**
     * Shared by the constructor's listeners, save, hideKeyboard and the focus task posted by show.
     */
    private final EditText field;
    private final OnText onText;

    private TextEntry(Context context, Theme theme, boolean rtl, String title, String hint,
            String initial, int maxLength, OnText onText) {
        super(context);
        this.onText = onText;
        // Dims everything behind the card.
        setBackgroundColor(Ui.withAlpha(Color.BLACK, 170));
        // Children inherit this direction, so the VIEW_START alignments below put text on the
        // right when rtl is true.
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.roundRect(theme.surface, Ui.dp(context, 18)));
        int pad = Ui.dp(context, 24);
        card.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextColor(theme.text);
        heading.setTextSize(19);
        heading.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        card.addView(heading);

        field = new EditText(context);
        // A null initial becomes an empty field, and the next line puts the cursor at the end; for
        // "Den" the selection lands at 3.
        field.setText(initial != null ? initial : "");
        field.setSelection(field.getText().length());
        field.setHint(hint);
        field.setHintTextColor(Ui.withAlpha(theme.textDim, 160));
        field.setTextColor(theme.text);
        field.setTextSize(20);
        field.setSingleLine(true);
        // Plain text, each word capitalized.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Done action, and no fullscreen IME covering the card.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        field.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        int inputPad = Ui.dp(context, 14);
        field.setPadding(inputPad, Ui.dp(context, 11), inputPad, Ui.dp(context, 11));
        float corner = Ui.dp(context, 12);
        // Both backgrounds are built once here and swapped by the focus listener. Focus turns the
        // 1dp dim outline into a 2dp accent outline over a slightly more opaque fill.
        final Drawable fieldIdle = Ui.roundStroke(Ui.withAlpha(theme.bg, 150),
                Ui.withAlpha(theme.text, 40), Ui.dp(context, 1), corner);
        final Drawable fieldFocus = Ui.roundStroke(Ui.withAlpha(theme.bg, 190), theme.accent,
                Ui.dp(context, 2), corner);
        field.setBackground(fieldIdle);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                field.setBackground(focused ? fieldFocus : fieldIdle);
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the IME Done action or on a key-down of Enter. Returning false for
                // anything else, including Enter's key-up, lets a single Enter press save only
                // once.
                boolean submit = actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
                if (submit) save();
                return submit;
            }
        });
        LinearLayout.LayoutParams fieldLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldLp.topMargin = Ui.dp(context, 14);
        card.addView(field, fieldLp);

        TextView save = new TextView(context);
        // The label follows the rtl flag rather than the device locale.
        save.setText(rtl ? "حفظ" : "Save");
        save.setTextColor(theme.text);
        save.setTextSize(16);
        // Must be focusable so D-pad navigation can reach it from the field; pressing center or
        // Enter on it then fires the click listener.
        save.setFocusable(true);
        save.setGravity(Gravity.CENTER);
        save.setPadding(Ui.dp(context, 26), Ui.dp(context, 10),
                Ui.dp(context, 26), Ui.dp(context, 10));
        float radius = Ui.dp(context, 22);
        final Drawable saveIdle = Ui.roundStroke(Ui.withAlpha(theme.text, 20),
                Ui.withAlpha(theme.text, 60), Ui.dp(context, 1), radius);
        final Drawable saveFocus = Ui.roundRect(theme.accent, radius);
        // When focused, the button inverts: an accent fill with text in the background color,
        // instead of a faint fill with normal text.
        final int saveFocusText = theme.bg;
        final int saveIdleText = theme.text;
        save.setBackground(saveIdle);
        save.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                save.setBackground(focused ? saveFocus : saveIdle);
                save.setTextColor(focused ? saveFocusText : saveIdleText);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveLp.topMargin = Ui.dp(context, 18);
        card.addView(save, saveLp);

        // The card is 520dp wide, as tall as its content, and centered in the dimmed overlay.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(context, 520),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(card, lp);
    }

    /** Submits whatever the field currently holds and closes. */
    private void save() {
        // The text is captured before the overlay is dismissed, and the callback is the last step,
        // so it runs only after the keyboard is hidden and the overlay is closed.
        String text = field.getText().toString();
        hideKeyboard();
        dismiss();
        onText.entered(text);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token identifies the window whose keyboard should close; if the input
        // service is unavailable, nothing is hidden.
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        super.dismiss();
    }

    /** Opens the overlay and focuses the field so the IME comes up. */
    public static void show(Activity activity, Theme theme, boolean rtl, String title, String hint,
            String initial, int maxLength, OnText onText) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        // If the activity has no content root, nothing is shown and the callback never fires.
        if (root == null) return;
        final TextEntry entry = new TextEntry(activity, theme, rtl, title, hint, initial,
                maxLength, onText);
        entry.attachTo(root);
        // Posting delays focus and the keyboard request until the field's queue runs after
        // attaching. SHOW_IMPLICIT is only a request, so the IME may still stay hidden.
        entry.field.post(new Runnable() {
            @Override
            public void run() {
                entry.field.requestFocus();
                InputMethodManager imm = (InputMethodManager) entry.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(entry.field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
