package com.lanlanex.tv.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.MainActivity;
import com.lanlanex.tv.care.CarePlan;
import com.lanlanex.tv.care.CareService;
import com.lanlanex.tv.clean.ui.CleanActivity;
import com.lanlanex.tv.family.PhotosActivity;
import com.lanlanex.tv.pad.PadActivity;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.remote.LinkActivity;
import com.lanlanex.tv.remote.ProSheet;
import com.lanlanex.tv.rest.RestPlan;
import com.lanlanex.tv.rest.RestWatch;
import com.lanlanex.tv.theme.LookActivity;
import com.lanlanex.tv.theme.LookSettingsActivity;
import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.Chooser;
import com.lanlanex.tv.ui.Rows;
import com.lanlanex.tv.ui.TvScreens;
import com.lanlanex.tv.ui.Ui;

import java.util.List;

/** The app's own settings: the TV, remote control, the photo album, the look and the language. */
public class SettingsActivity extends Activity {
    private Theme theme;
    private boolean arabic;
    private Rows rows;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{theme.bg, theme.bg2}));
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 60), Ui.dp(this, 32), Ui.dp(this, 60), Ui.dp(this, 26));
        TextView title = new TextView(this);
        title.setText(arabic ? "الإعدادات" : "Settings");
        title.setTextColor(theme.text);
        title.setTextSize(26);
        col.addView(title);
        rows = new Rows(this, theme);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        fill();
        // Once the window is up, as the home focuses its first app.
        rows.post(() -> rows.focus(0));
    }

    @Override protected void onResume() {
        super.onResume();
        rows.rebuild(this::fill);
    }

    private void row(String title, String hint, String value, Runnable ok) {
        rows.add(title, hint, value, 0, false, ok);
    }

    private void tool(String title, String hint, final String tool) {
        row(title, hint, null, () -> startActivity(new Intent(this, CleanActivity.class)
                .putExtra(CleanActivity.EXTRA_TOOL, tool)));
    }

    private void screen(String title, final List<Intent> route) {
        row(title, null, null, () -> TvScreens.open(this, route));
    }

    private void fill() {
        boolean ar = arabic;
        // ── TV
        row(ar ? "التلفزيون: نظّف التطبيقات" : "TV: clean up the apps",
                ar ? "راجع تطبيقات التلفزيون وأوقف ما لا تحتاجه" : "Review the TV's apps and turn off what you don't need",
                null, () -> startActivity(new Intent(this, CleanActivity.class)));
        tool(ar ? "الشاشة الرئيسية: هذا المشغّل" : "Home screen: this launcher", null, CleanActivity.TOOL_HOME);
        tool(ar ? "الشاشة الرئيسية: واجهة التلفزيون" : "Home screen: the TV's own", null, CleanActivity.TOOL_HOME_BACK);
        tool(ar ? "حجب الإعلانات: شغّل" : "Ad blocking: on", null, CleanActivity.TOOL_DNS_ON);
        tool(ar ? "حجب الإعلانات: أوقف" : "Ad blocking: off", null, CleanActivity.TOOL_DNS_OFF);
        tool(ar ? "تراجع عن كل شيء" : "Undo everything", null, CleanActivity.TOOL_UNDO);
        long at = CareService.lastAt(this);
        String last = CareService.lastLine(this);
        row(ar ? "العناية بالتلفزيون الآن" : "TV care now",
                last == null || last.isEmpty() ? null : last + (at > 0 ? " · " + CarePlan.ago(System.currentTimeMillis() - at, ar) : ""),
                null, () -> CareService.start(this));
        final boolean auto = CareService.autoOn(this);
        row(ar ? "العناية وحدها" : "Care on its own", null, auto ? (ar ? "مفعّلة" : "On") : (ar ? "متوقفة" : "Off"),
                () -> { CareService.setAuto(this, !auto); rows.rebuild(this::fill); });
        int minutes = RestWatch.minutes(this);
        row(ar ? "تذكير بالراحة" : "Rest reminder", ar ? "بعد فيديو طويل بلا لمس للريموت" : "After a long video with no remote press",
                minutes == 0 ? (ar ? "متوقف" : "Off") : minutes + (ar ? " د" : " min"), this::chooseRest);
        screen(ar ? "شاشة التوقف" : "Screensaver", TvScreens.screensaver(this));
        screen(ar ? "الواي فاي" : "Wi-Fi", TvScreens.network());
        screen(ar ? "التطبيقات" : "Apps", TvScreens.apps());
        screen(ar ? "عن التلفزيون" : "About", TvScreens.about(this));
        screen(ar ? "خيارات المطوّر" : "Developer options", TvScreens.developer(this));
        // ── Remote control
        row(ar ? "التحكم عن بعد: الحساب" : "Remote control: the account", null,
                Account.linked(this) ? (ar ? "مربوط" : "Linked") : (ar ? "غير مربوط" : "Not linked"),
                () -> startActivity(new Intent(this, LinkActivity.class)));
        row(ar ? "ريموت الجوال" : "Phone remote", ar ? "تحكم بالتلفزيون من متصفح جوالك" : "Work the TV from your phone's browser",
                null, () -> startActivity(new Intent(this, PadActivity.class)));
        tool(ar ? "الكتابة من الجوال" : "Typing from the phone", null, CleanActivity.TOOL_TYPING);
        // ── The album, the look, the language
        row(ar ? "ألبوم الصور" : "Photo album", null, null, () -> startActivity(new Intent(this, PhotosActivity.class)));
        row(ar ? "المظهر" : "Look", null, ar ? theme.nameAr : theme.nameEn, () -> lookSettings(this));
        row(ar ? "مظهرك الخاص" : "A look of your own", null, null, () -> {
            if (Account.open(this)) startActivity(new Intent(this, LookActivity.class));
            else ProSheet.show(this, theme, arabic, () -> startActivity(new Intent(this, LinkActivity.class)));
        });
        row(ar ? "اللغة" : "Language", null, ar ? "العربية" : "English", this::chooseLanguage);
    }

    private void chooseRest() {
        final int[] m = RestPlan.MINUTES;
        String[] names = new String[m.length];
        int current = -1;
        for (int i = 0; i < m.length; i++) {
            names[i] = m[i] == 0 ? (arabic ? "متوقف" : "Off") : m[i] + (arabic ? " دقائق" : " minutes");
            if (m[i] == RestWatch.minutes(this)) current = i;
        }
        Chooser.show(this, theme, arabic, arabic ? "تذكير بالراحة" : "Rest reminder", names, current, i -> {
            RestWatch.setMinutes(this, m[i]);
            rows.rebuild(this::fill);
        });
    }

    /** The settings of the look now chosen: its own page, the photo album, or a look of one's own. */
    public static void lookSettings(Activity a) {
        String id = Themes.chosen(a);
        if (LookSettingsActivity.has(id)) {
            a.startActivity(new Intent(a, LookSettingsActivity.class).putExtra(LookSettingsActivity.EXTRA_LOOK, id));
        } else if ("family".equals(id)) {
            a.startActivity(new Intent(a, PhotosActivity.class));
        } else if ("custom".equals(id)) {
            a.startActivity(new Intent(a, LookActivity.class));
        }
    }

    private void chooseLanguage() {
        Chooser.show(this, theme, arabic, arabic ? "اللغة" : "Language", new String[]{"العربية", "English"},
                arabic ? 0 : 1, i -> {
                    Themes.setLang(this, i == 0 ? "ar" : "en");
                    MainActivity.refreshHome();
                    recreate();
                });
    }
}
