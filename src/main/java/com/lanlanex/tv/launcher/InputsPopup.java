/*
 * Shows a modal overlay that lists the external inputs from Inputs.list as focusable rows and
 * opens the one the user picks. The constructor does all the work. It dims the host, then stacks a
 * title in a centred panel 360dp wide. Below the title it adds either a placeholder or one row per
 * item. Each row swaps its background on focus, and on click it calls Inputs.open with the item id
 * and then dismisses the overlay. show is the entry point: it builds the popup from the host's
 * context and attaches it.
 */
package com.lanlanex.tv.launcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Ui;

import java.util.List;

/** The external-inputs picker. */
public final class InputsPopup extends Overlay {

  /**
   * ar picks the Arabic strings for the title and the empty message, and t supplies the surface,
   * text, dim-text and accent colours.
   */
  private InputsPopup(Context c, Theme t, boolean ar) {
    super(c);
    // An alpha of 150 out of 255 keeps the screen behind visible but darkened.
    setBackgroundColor(Ui.withAlpha(Color.BLACK, 150));

    LinearLayout panel = new LinearLayout(c);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(Ui.roundRect(t.surface, Ui.dp(c, 18)));
    int p = Ui.dp(c, 18);
    panel.setPadding(p, p, p, p);

    TextView title = new TextView(c);
    title.setText(ar ? "المصادر" : "Inputs");
    title.setTextColor(t.text);
    title.setTextSize(18);
    title.setPadding(Ui.dp(c, 8), 0, Ui.dp(c, 8), Ui.dp(c, 8));
    panel.addView(title);

    List<Inputs.Item> items = Inputs.list(c);
    // With an empty list only the placeholder is added and the loop below adds no rows, so nothing
    // in the panel takes focus.
    if (items.isEmpty()) {
      TextView empty = new TextView(c);
      empty.setText(ar ? "لا توجد مصادر خارجية" : "No external inputs");
      empty.setTextColor(t.textDim);
      empty.setPadding(Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
      panel.addView(empty);
    }
    for (int i = 0; i < items.size(); i++) {
      Inputs.Item it = items.get(i);
      TextView row = new TextView(c);
      row.setText(it.label);
      row.setTextColor(t.text);
      row.setTextSize(16);
      row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      row.setFocusable(true);
      int rp = Ui.dp(c, 12);
      // Relative padding puts the wider 40dp gap at the end side, so it flips sides under a
      // right-to-left layout.
      row.setPaddingRelative(rp, rp, Ui.dp(c, 40), rp);
      float r = Ui.dp(c, 12);
      // Both drawables are built once per row and reused by the focus listener instead of being
      // rebuilt on every focus change; a fill colour of 0 makes the normal state fully
      // transparent.
      final Drawable normal = Ui.roundRect(0, r);
      final Drawable focused = Ui.roundStroke(
          Ui.withAlpha(t.accent, 60), t.accent, Ui.dp(c, 2), r);
      row.setBackground(normal);
      row.setOnFocusChangeListener((v, focus) -> row.setBackground(focus ? focused : normal));
      row.setOnClickListener(v -> {
        // Each lambda captures its own item, so every row opens the id it displays.
        Inputs.open(getContext(), it.id);
        dismiss();
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.topMargin = Ui.dp(c, 6);
      panel.addView(row, lp);
      // Focus is requested in a post so it runs after the row is attached, and only for the first
      // row, so the D-pad starts at the top of the list.
      if (i == 0) row.post(row::requestFocus);
    }

    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
        Ui.dp(c, 360), FrameLayout.LayoutParams.WRAP_CONTENT);
    flp.gravity = Gravity.CENTER;
    addView(panel, flp);
  }

  public static void show(FrameLayout host, Theme t, boolean ar) {
    new InputsPopup(host.getContext(), t, ar).attachTo(host);
  }
}
