package com.lanlanex.tv.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.lanlanex.tv.Phone;
import com.lanlanex.tv.Screen;
import com.lanlanex.tv.remote.Account;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {

    @Test public void twoPhonesDrawUndoAndBackTwiceCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in account never opens the pass; only a test sets it.
        Account.setOpen(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(DrawActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DrawService.class.getName(), start.getComponent().getClassName());
        ServiceController<DrawService> sc = Robolectric.buildService(DrawService.class, start).create().startCommand(0, 1);
        DrawService service = sc.get();
        String[] at = Phone.address(Phone.field(service, "server"));
        try (Phone a = new Phone(at[0], "/ws?k=" + at[1] + "&c=phoneaaa1");
             Phone b = new Phone(at[0], "/ws?k=" + at[1] + "&c=phonebbb2")) {
            a.next("h,");
            b.next("h,");
            Phone.settle(200);
            DrawView view = (DrawView) Phone.field(service, "view");
            // The first phone brought up the dark board.
            assertEquals(1, view.board());
            a.send("s,1,p,FF0000,40,1000,1000");
            a.send("m,1,2000,2000,3000,2500");
            a.send("e,1");
            String stroke = b.next("S,");
            String owner = stroke.split(",")[1];
            assertEquals("S," + owner + ",1,p,FF0000,40,1000,1000", stroke);
            assertEquals("M," + owner + ",1,2000,2000,3000,2500", b.next("M,"));
            b.next("E,");
            assertEquals(1, view.model().strokes().size());
            assertEquals(0xFFFF0000, view.model().strokes().get(0).color);
            // Only its owner's undo takes it away.
            b.send("u");
            a.send("p");
            Phone.settle(300);
            assertEquals(1, view.model().strokes().size());
            a.send("u");
            assertEquals("U," + owner, b.next("U,"));
            assertTrue(view.model().strokes().isEmpty());
            a.send("x,1");
            a.send("b,2");
            assertEquals("b,2", b.next("b,"));

            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            KeyEvent up = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
            service.onKey(up);
            assertTrue(DrawService.running());
            service.onKey(up);
            assertEquals("q,0", b.next("q,"));
        } finally {
            sc.destroy();
        }
    }

    @Test public void withoutThePermissionTheScreenTellsHowToAllowIt() {
        Account.setOpen(RuntimeEnvironment.getApplication(), true);
        ShadowSettings.setCanDrawOverlays(false);
        String shown = Screen.texts(Screen.root(Robolectric.buildActivity(DrawActivity.class).setup().get()));
        assertTrue(shown, shown.contains("إذن «الظهور فوق التطبيقات»") && shown.contains("افتح الإعدادات"));
        assertFalse(shown, shown.contains("Wi-Fi") || shown.contains("الواي فاي"));
    }

    @Test public void withoutThePassDrawingStaysShut() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(Account.open(app));
        assertTrue(Robolectric.buildActivity(DrawActivity.class).setup().get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
