package com.lanlanex.tv.theme.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.Screen;
import com.lanlanex.tv.theme.LookSettingsActivity;
import com.lanlanex.tv.theme.Themes;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    static final TimeZone DUBAI = TimeZone.getTimeZone("Asia/Dubai");

    static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance(DUBAI);
        c.clear();
        c.set(2026, Calendar.MARCH, 20, hour, minute);
        return c.getTimeInMillis();
    }

    static AdhanPlan.Next next(long after) {
        Cities.City c = Cities.defaultCity();
        return AdhanPlan.next(after, DUBAI, c.lat, c.lng, PrayerTimes.methodById("uae"), 1, day -> false);
    }

    @Test public void nextPrayerSkipsSunriseAndRollsToTomorrowsFajr() {
        AdhanPlan.Next noon = next(at(10, 0));
        assertEquals(2, noon.prayer);
        assertEquals(at(12, 29), noon.at, 3 * 60_000);
        // Between Fajr and sunrise the next alert is Dhuhr, never sunrise.
        assertEquals(2, next(at(5, 40)).prayer);
        // Strictly after: at Dhuhr itself the next is Asr.
        assertEquals(3, next(noon.at).prayer);
        AdhanPlan.Next fajr = next(at(22, 0));
        assertEquals(0, fajr.prayer);
        Calendar day = Calendar.getInstance(DUBAI);
        day.setTimeInMillis(fajr.at);
        assertEquals(21, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test public void scheduleSetsOneAlarmAtTheNextPrayerAndCancelsWhenOff() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PrayerPrefs.setAlert(app, PrayerPrefs.ALERT_ADHAN);
        Adhan.schedule(app);
        Adhan.schedule(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(PrayerPrefs.next(app, System.currentTimeMillis()).at, alarms.getNextScheduledAlarm().triggerAtTime);
        PrayerPrefs.setAlert(app, PrayerPrefs.ALERT_OFF);
        Adhan.schedule(app);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test public void theAlarmSoundsTheAdhanAndHomeStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        PrayerPrefs.setAlert(app, PrayerPrefs.ALERT_ADHAN);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearStartedServices();
        new Adhan().onReceive(app, new Intent(app, Adhan.class).putExtra("prayer", 2).putExtra("at", at(12, 29)));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AdhanService.class, service).create().startCommand(0, 1);
        assertTrue(AdhanSound.playing());
        // The next alarm is set again after this one.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertFalse(AdhanSound.playing());
    }

    @Test public void theCardGoesIntoTheHomeOnlyWhileItIsInFront() {
        Application app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        PrayerPrefs.setAlert(app, PrayerPrefs.ALERT_CHIME);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        FrameLayout homeView = (FrameLayout) ((FrameLayout) home.get().findViewById(android.R.id.content)).getChildAt(0);
        int shown = homeView.getChildCount();
        home.pause().stop();
        LookSettingsActivity page = Robolectric.buildActivity(LookSettingsActivity.class,
                new Intent(app, LookSettingsActivity.class).putExtra(LookSettingsActivity.EXTRA_LOOK, "islamic")).setup().get();
        Screen.press(page, "▶ Try the alert");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, homeView.getChildCount());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertTrue(Screen.texts(windows.get(windows.size() - 1)).startsWith("It is time for"));
        AdhanAlert.hide();
    }

    @Test public void aChimeAlertShowsTheCardInTheRestScreensRoot() {
        Application app = RuntimeEnvironment.getApplication();
        Themes.setLang(app, "en");
        PrayerPrefs.setAlert(app, PrayerPrefs.ALERT_CHIME);
        FrameLayout rest = new FrameLayout(app);
        AdhanAlert.setHost(rest);
        new Adhan().onReceive(app, new Intent(app, Adhan.class).putExtra("prayer", 4).putExtra("at", at(18, 30)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, rest.getChildCount());
        TextView title = (TextView) ((android.view.ViewGroup) rest.getChildAt(0)).getChildAt(0);
        assertEquals("It is time for Maghrib", title.getText().toString());
        AdhanAlert.clearHost(new FrameLayout(app));
        AdhanAlert.hide();
        assertEquals(0, rest.getChildCount());
        AdhanAlert.clearHost(rest);
    }
}
