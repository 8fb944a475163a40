/*
 * Builds the photo-album screen entirely in code and runs a PhotoServer for as long as the
 * activity lives. onCreate starts the server before any view exists, and the resulting url decides
 * the layout: a QR code plus the address, or a Wi-Fi hint when the server could not start. The
 * photo-count label is filled from Photos.count at start, refreshed from the server's onPhotoSaved
 * callback, and set to zero after "Delete all photos". onDestroy stops the server, and the primary
 * "Done" button takes initial D-pad focus.
 */
package com.lanlanex.tv.family;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Ui;
import com.lanlanex.tv.ui.qr.QrDraw;

/**
 * "Photo album" screen. Shows a QR code and the address of {@link PhotoServer} so a phone on
 * the same Wi-Fi can upload photos to the TV, and keeps the photo count up to date.
 */
public class PhotosActivity extends Activity {

  private Theme theme;
  private boolean arabic;
  private TextView countView;
  private PhotoServer server;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    theme = Themes.current(this);
    arabic = Themes.isArabic(this);

    // The listener forwards the server's running total to updateCount through runOnUiThread, so
    // the label is only touched on the UI thread.
    server =
        new PhotoServer(
            this,
            new PhotoServer.Listener() {
              @Override
              public void onPhotoSaved(final int total) {
                runOnUiThread(
                    new Runnable() {
                      public void run() {
                        updateCount(total);
                      }
                    });
              }
            });
    // url stays null if start() or url() throws, and that null selects the Wi-Fi guidance branch
    // below instead of the QR code and address.
    String url = null;
    try {
      server.start();
      url = server.url();
    } catch (Exception e) {
      // Server unavailable -- show guidance instead of a QR code.
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(theme.bg);
    // Layout direction follows the language flag, so in Arabic the row is mirrored and the QR code
    // sits on the right.
    root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = Ui.dp(this, 44);
    col.setPadding(pad, Ui.dp(this, 32), pad, Ui.dp(this, 32));

    TextView title = new TextView(this);
    title.setText(arabic ? "ألبوم الصور" : "Photo album");
    title.setTextColor(theme.text);
    title.setTextSize(30);
    col.addView(title);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);

    if (url == null) {
      TextView err = new TextView(this);
      err.setText(
          arabic
              ? "وصّل التلفزيون بالواي فاي أولاً، ثم ارجع لهذه الصفحة."
              : "Connect the TV to Wi-Fi first, then open this screen again.");
      err.setTextColor(theme.textDim);
      err.setTextSize(16);
      text.addView(err);
    } else {
      try {
        // The QR bitmap is 276dp inside a 300dp view with 12dp padding per side (276 + 2 × 12 =
        // 300), so it exactly fills the white rounded frame.
        Bitmap qr = QrDraw.toBitmap(url, Ui.dp(this, 276), 0xFFFFFFFF, 0xFF2A1D1E);
        ImageView qrView = new ImageView(this);
        qrView.setImageBitmap(qr);
        qrView.setBackground(Ui.roundRect(0xFFFFFFFF, Ui.dp(this, 14)));
        int m = Ui.dp(this, 12);
        qrView.setPadding(m, m, m, m);
        LinearLayout.LayoutParams qlp =
            new LinearLayout.LayoutParams(Ui.dp(this, 300), Ui.dp(this, 300));
        qlp.setMarginEnd(Ui.dp(this, 40));
        row.addView(qrView, qlp);
      } catch (Throwable ignored) {
        // Worst case the URL below is still enough to type.
      }

      TextView body = new TextView(this);
      body.setText(
          arabic
              ? "امسح الرمز بكاميرا هاتفك، أو افتح هذا العنوان في متصفح الهاتف:"
              : "Scan with your phone's camera, or open this address in the phone's browser:");
      body.setTextColor(theme.textDim);
      body.setTextSize(16);
      body.setLineSpacing(Ui.dp(this, 4), 1f);
      text.addView(body);

      TextView addr = new TextView(this);
      addr.setText(url);
      addr.setTextColor(theme.accent);
      addr.setTextSize(24);
      // The address is forced left-to-right so the URL's characters are not reordered under an RTL
      // layout. View-start alignment still places it on the reading-start side.
      addr.setTextDirection(View.TEXT_DIRECTION_LTR);
      addr.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      addr.setPadding(0, Ui.dp(this, 12), 0, 0);
      text.addView(addr);

      TextView note = new TextView(this);
      note.setText(
          arabic
              ? "الهاتف والتلفزيون على نفس الواي فاي. الصور تبقى على التلفزيون فقط، ولا تُرفع إلى أي خادم."
              : "Phone and TV on the same Wi-Fi. Photos stay on this TV only — never uploaded to any server.");
      note.setTextColor(theme.textDim);
      note.setTextSize(13);
      note.setLineSpacing(Ui.dp(this, 3), 1f);
      note.setPadding(0, Ui.dp(this, 12), 0, 0);
      text.addView(note);
    }

    countView = new TextView(this);
    countView.setTextColor(theme.text);
    countView.setTextSize(18);
    countView.setPadding(0, Ui.dp(this, 22), 0, 0);
    text.addView(countView);
    // Seeds the label from the files already on disk; later values come from the server callback
    // or the delete button.
    updateCount(Photos.count(this));

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.addView(
        button(
            arabic ? "تم" : "Done",
            true,
            new Runnable() {
              public void run() {
                finish();
              }
            }));
    actions.addView(
        button(
            arabic ? "حذف كل الصور" : "Delete all photos",
            false,
            new Runnable() {
              public void run() {
                // Photos.clear deletes every entry in the photos directory, so the count is set to
                // 0 directly rather than listed again.
                Photos.clear(PhotosActivity.this);
                updateCount(0);
              }
            }));
    text.addView(actions);

    // Zero width with weight 1 gives the text column whatever width remains after the QR code and
    // its 40dp end margin.
    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // Zero height with weight 1 lets the row fill the height that the fill-viewport ScrollView
    // gives the column.
    LinearLayout.LayoutParams rlp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    rlp.topMargin = Ui.dp(this, 16);
    col.addView(row, rlp);

    scroll.addView(col);
    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
  }

  /**
   * The null check covers a call that arrives before countView has been created in onCreate.
   */
  private void updateCount(int n) {
    if (countView != null) {
      countView.setText(
          arabic ? (n + " صورة على التلفزيون") : (n + " photos on this TV"));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the server started in onCreate so it does not keep serving after the screen closes;
    // server is null only if onCreate never assigned it.
    if (server != null) server.stop();
  }

  /**
   * Turns a focusable TextView into a button. Both backgrounds are built once and swapped by the
   * focus listener: the primary button gets an accent fill with background-coloured text, and the
   * other a translucent surface with a faint 1dp outline. On focus, either button gets a 2dp
   * accent stroke.
   */
  private View button(String label, boolean primary, final Runnable action) {
    final TextView b = new TextView(this);
    b.setText(label);
    b.setTextSize(16);
    b.setGravity(Gravity.CENTER);
    b.setFocusable(true);
    int p = Ui.dp(this, 14);
    b.setPadding(Ui.dp(this, 26), p, Ui.dp(this, 26), p);
    float r = Ui.dp(this, 16);
    final Drawable normal =
        primary
            ? Ui.roundRect(theme.accent, r)
            : Ui.roundStroke(
                Ui.withAlpha(theme.surface, 160),
                Ui.withAlpha(theme.text, 40),
                Ui.dp(this, 1),
                r);
    final Drawable focus =
        Ui.roundStroke(primary ? theme.accent : theme.surface, theme.accent, Ui.dp(this, 2), r);
    b.setBackground(normal);
    b.setTextColor(primary ? theme.bg : theme.text);

    b.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          public void onFocusChange(View v, boolean has) {
            b.setBackground(has ? focus : normal);
          }
        });
    b.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            action.run();
          }
        });

    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dp(this, 20);
    lp.setMarginEnd(Ui.dp(this, 14));
    b.setLayoutParams(lp);
    // requestFocus is posted so it runs after the view is attached. In this screen only "Done" is
    // primary, so it receives the initial D-pad focus.
    if (primary) b.post(new Runnable() {
      public void run() {
        b.requestFocus();
      }
    });
    return b;
  }
}
