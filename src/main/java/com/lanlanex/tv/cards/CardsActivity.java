/*
 * Shows a QR screen that lets a phone add YouTube cards through a local CardServer, or lets the
 * link be typed on the TV. Cards from the server arrive through the listener and are moved to the
 * UI thread. Typed text is read by YouTubeLink and stored by CardStore. Both paths end in added(),
 * which reports the count, starts the title fetch and refreshes Home. The server is started in
 * onCreate and stopped in onDestroy.
 */
package com.lanlanex.tv.cards;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.QrScreen;
import com.lanlanex.tv.ui.TextEntry;

/**
 * Adding YouTube cards: from a page served to the phone (reached by the QR code
 * or the shown address), or by typing the link here.
 *
 * The card is added first; its title is fetched afterwards.
 */
public class CardsActivity extends Activity {

    private Theme theme;
    private boolean arabic;
    private TextView status;
    private CardServer server;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);

        server = new CardServer(this, new CardServer.Listener() {
            @Override public void onCard(final Card card) {
                // Posted with runOnUiThread because added() changes the status view and starts the
                // fetch from the activity.
                runOnUiThread(new Runnable() { public void run() { added(card); } });
            }
        });

        String url = null;
        try { server.start(); url = server.url(); } catch (Exception e) { /* no server: typing still works */ }

        // url can still be null here when the server failed to start, and the screen is built with
        // it as is.
        QrScreen screen = new QrScreen(this, theme, arabic,
            arabic ? "بطاقة يوتيوب جديدة" : "A new YouTube card",
            url,
            arabic ? "امسح الرمز بكاميرا هاتفك، والصق رابط الفيديو أو قائمة التشغيل في الصفحة التي تفتح."
                   + " أو افتح هذا العنوان في متصفح الهاتف:"
                   : "Scan with your phone's camera and paste the video's or the playlist's link in the page that opens."
                   + " Or open this address in the phone's browser:",
            arabic ? "الهاتف والتلفزيون على نفس الواي فاي. البطاقة تظهر على الشاشة الرئيسية،"
                   + " وضغطة عليها تشغّل الفيديو في يوتيوب."
                   : "Phone and TV on the same Wi-Fi. The card shows on the Home screen; a press on it plays the video in YouTube.");
        // status is the line every later message rewrites: errors, the count after adding, then
        // the fetched title.
        status = screen.line(countLine(), 18, theme.text);
        screen.button(arabic ? "تم" : "Done", true, new Runnable() { public void run() { finish(); } });
        screen.button(arabic ? "اكتب الرابط هنا" : "Type the link here", false, new Runnable() {
            public void run() { typeLink(); } });
        screen.done();
        setContentView(screen.root);
    }

    private String countLine() {
        // Read from the store on each call, so the count includes a card that was just added.
        int n = CardStore.list(this).size();
        return arabic ? (n + " بطاقة على الشاشة الرئيسية") : (n + " cards on the Home screen");
    }

    /** Lets the link be typed on the TV itself. */
    private void typeLink() {
        TextEntry.show(this, theme, arabic,
            arabic ? "رابط يوتيوب" : "A YouTube link", "https://youtu.be/…", "", 300,
            new TextEntry.OnText() { public void entered(String s) {
                YouTubeLink link = YouTubeLink.parse(s);
                if (link == null) {
                    status.setText(arabic ? "هذا ليس رابط يوتيوب" : "That is not a YouTube link");
                    return;
                }
                Card card = CardStore.add(CardsActivity.this, link);
                // A null from add is reported as the cards being full.
                if (card == null) {
                    status.setText(arabic ? "وصلت البطاقات إلى حدّها" : "The cards are full");
                    return;
                }
                added(card);
            } });
    }

    private void added(final Card card) {
        status.setText((arabic ? "تمت الإضافة ✓  " : "Added ✓  ") + countLine());
        // The callback rereads the store and matches by id rather than reading the card held here,
        // and shows the title only once it is non-empty and the activity is not closing.
        CardFetcher.fetch(this, card, new Runnable() { public void run() {
            // Once the title has been fetched, show it.
            for (Card c : CardStore.list(CardsActivity.this)) {
                if (c.id.equals(card.id) && !c.title.isEmpty() && !isFinishing()) {
                    status.setText((arabic ? "تمت الإضافة ✓  " : "Added ✓  ") + c.title);
                }
            }
            MainActivity.refreshHome();
        } });
        // Home is refreshed right away so the new card shows before its title arrives, and again
        // from the fetch callback.
        MainActivity.refreshHome();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (server != null) server.stop();
    }
}
