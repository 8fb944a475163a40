package com.lanlanex.tv.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.Phone;
import com.lanlanex.tv.Stub;
import com.lanlanex.tv.family.Photos;
import com.lanlanex.tv.family.PhotosActivity;
import com.lanlanex.tv.theme.Themes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** YouTube cards and photos sent from a phone over the LAN. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FromPhonesTest {

    @Test public void aCardPostedFromAPhoneIsFetchedThroughTheStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        try (Stub youtube = new Stub("YouTubeStandIn.java", 443, "target/youtube-standin")) {
            CardsActivity screen = Robolectric.buildActivity(CardsActivity.class).setup().get();
            String[] at = Phone.address(Phone.field(screen, "server"));
            String bad = Phone.http("http://" + at[0] + "/add?k=" + at[1], "link=" + URLEncoder.encode("not a link", "UTF-8"))[1];
            assertTrue(bad, bad.contains("not a YouTube link"));
            String ok = Phone.http("http://" + at[0] + "/add?k=" + at[1],
                    "link=" + URLEncoder.encode("https://youtu.be/dQw4w9WgXcQ?t=1m5s", "UTF-8"))[1];
            assertTrue(ok, ok.contains("Added"));
            List<Card> cards = CardStore.list(app);
            assertEquals(1, cards.size());
            assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=65s", cards.get(0).watchUrl());

            // The home fetches what the card lacks.
            Robolectric.buildActivity(MainActivity.class).setup();
            for (int i = 0; i < 200 && CardFetcher.incomplete(app, CardStore.list(app).get(0)); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            Card card = CardStore.list(app).get(0);
            assertEquals("Video dQw4w9WgXcQ", card.title);
            assertTrue(CardStore.thumb(app, card.id).length() > 2000);
        }
    }

    static byte[] jpeg(int colour) {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test public void photosUploadedFromAPhoneAreImportedAndCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        PhotosActivity screen = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        int port = (int) Phone.field(Phone.field(screen, "server"), "port");
        String boundary = "----phone7MA4YWxk";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[][] files = {jpeg(0xFF3366AA), jpeg(0xFFAA6633), "just some text".getBytes(StandardCharsets.UTF_8)};
        for (int i = 0; i < files.length; i++) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"p\"; filename=\"p" + i
                    + (i < 2 ? ".jpg" : ".txt") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            body.write(files[i]);
            body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/upload?f=500-300,200-800").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toByteArray()); }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        assertEquals(2, Photos.count(app));
        assertTrue(Photos.list(app).get(0).getName().matches(".*\\.jpg"));
        Photos.clear(app);
        assertEquals(0, Photos.count(app));
    }
}
