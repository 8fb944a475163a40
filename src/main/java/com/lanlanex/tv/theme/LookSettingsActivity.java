/*
 * Builds a settings page for one of three looks, kids, guests or islamic, picked by the id in the
 * "look" intent extra; any other id closes the activity at once. onCreate lays out a fixed-width
 * column on the start side with the look's picture, name and blurb, and a scrolling Rows list
 * beside it that fill() populates by sending the look to kidsRows, guestsRows or islamicRows. Each
 * row's action opens a Chooser or TextEntry, writes the pick to HouseholdPrefs or PrayerPrefs, and
 * then calls refreshRows, which rebuilds the list in place unless an Overlay is open. Prayer-time
 * changes also pass through prayerChanged, which reschedules the adhan straight after the rows are
 * rebuilt.
 */
package com.lanlanex.tv.theme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlanex.tv.launcher.Clock;
import com.lanlanex.tv.people.Household;
import com.lanlanex.tv.people.HouseholdPrefs;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.remote.LinkActivity;
import com.lanlanex.tv.remote.ProSheet;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.islamic.Adhan;
import com.lanlanex.tv.theme.islamic.AdhanAlert;
import com.lanlanex.tv.theme.islamic.AdhanPlan;
import com.lanlanex.tv.theme.islamic.AdhanService;
import com.lanlanex.tv.theme.islamic.AdhanSound;
import com.lanlanex.tv.theme.islamic.Cities;
import com.lanlanex.tv.theme.islamic.IslamicFaces;
import com.lanlanex.tv.theme.islamic.PrayerPrefs;
import com.lanlanex.tv.theme.islamic.PrayerTimes;
import com.lanlanex.tv.ui.Chooser;
import com.lanlanex.tv.ui.IconView;
import com.lanlanex.tv.ui.Overlay;
import com.lanlanex.tv.ui.Rows;
import com.lanlanex.tv.ui.TextEntry;
import com.lanlanex.tv.ui.Ui;

import java.util.List;

/**
 * The look's own settings: one page per look, split into the picture and an
 * explanation on the left, the rows on the right.
 *
 * The picture and the blurb are LookPicker's.
 */
public class LookSettingsActivity extends Activity {
    /**
     * Intent extra key whose string value names the look to configure; has() decides whether that
     * value gets a page at all.
     */
    public static final String EXTRA_LOOK = "look";

    /**
     * The app's current theme, which colours the page itself, the captions and the rows. The look
     * being configured is held separately in look.
     */
    private Theme theme;
    private Rows rows;
    /**
     * Stays false until the first onResume, so that first resume, which comes right after onCreate
     * has already called fill(), does not rebuild the rows a second time; every later resume does
     * rebuild them.
     */
    private boolean shown;
    /**
     * Read once in onCreate; it picks every label's language and turns the whole page
     * right-to-left.
     */
    private boolean arabic;
    /**
     * The look this page is about, from Themes.byId; its own colours, accent and id drive the
     * picture, the badge and which rows fill() builds.
     */
    private Theme look;

    /** Whether this look has a settings page here. */
    public static boolean has(String id) {
        // A null id gives false because equals is called on the literal, so a missing extra is
        // rejected like an unknown look.
        return "kids".equals(id) || "guests".equals(id)
                || "islamic".equals(id);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        theme = Themes.current(this);
        arabic = Themes.isArabic(this);

        // Either a null intent or an intent without the extra leaves id null, which has() rejects,
        // so finish() runs and nothing is built.
        String id = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_LOOK);
        if (!has(id)) {
            finish();
            return;
        }
        look = Themes.byId(id);

        FrameLayout root = new FrameLayout(this);
        // The page background is a vertical gradient between the current theme's two background
        // colours, not the look's.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{theme.bg, theme.bg2}));
        // With RTL the horizontal split mirrors, so the picture column sits on the right in
        // Arabic, and every setPaddingRelative and setMarginStart below follows that side.
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        split.setPadding(Ui.dp(this, 40), Ui.dp(this, 32), Ui.dp(this, 40), Ui.dp(this, 26));
        // Clipping is turned off here and on the right pane and scroll view, so their children are
        // allowed to draw past these containers' bounds and padding.
        split.setClipChildren(false);
        split.setClipToPadding(false);

        // The look's picture at the start, with a title over it and its name and
        // description under it.
        int left = Ui.dp(this, 228);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView pageTitle = new TextView(this);
        pageTitle.setText(arabic ? "إعدادات المظهر" : "Look settings");
        pageTitle.setTextColor(theme.text);
        pageTitle.setTextSize(26);
        pageTitle.setPaddingRelative(Ui.dp(this, 4), 0, 0, Ui.dp(this, 18));
        col.addView(pageTitle);
        // The picture keeps a 16:9 frame, and integer division drops any fraction; for example,
        // with a density where left comes to 456 pixels, h is 456 * 9 / 16 = 256.
        final int h = left * 9 / 16;
        FrameLayout pictureHolder = new FrameLayout(this);
        // The holder shows the look's own gradient behind the picture, so the frame is coloured
        // before any bitmap has arrived.
        pictureHolder.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{look.bg, look.bg2}));
        // Clipping to this outline rounds the corners of everything inside, the picture and the
        // badge alike, with a 16 dp radius.
        pictureHolder.setClipToOutline(true);
        final float r = Ui.dp(this, 16);
        // The outline is computed from the view's current size each time it is asked, so it stays
        // right whatever size the frame is laid out at.
        pictureHolder.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        final ImageView picture = new ImageView(this);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT, so the picture fills the whole frame and CENTER_CROP trims whatever
        // does not fit 16:9.
        pictureHolder.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout badge = new FrameLayout(this);
        // The badge is a circle in the look's accent colour holding the look's icon, drawn in the
        // look's second background colour.
        badge.setBackground(Ui.circle(look.accent));
        badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        badge.addView(new IconView(this, LookPicker.icon(look.id), look.bg2),
                new FrameLayout.LayoutParams(-1, -1));
        // A 38 dp square in the bottom-start corner, kept 10 dp in from both sides and from the
        // bottom.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38),
                Gravity.BOTTOM | Gravity.START);
        bp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 10));
        pictureHolder.addView(badge, bp);
        col.addView(pictureHolder, new LinearLayout.LayoutParams(left, h));
        // LookPicker draws the bitmap at exactly left by h pixels and hands it back through
        // drawn(), which only sets it on the ImageView; until then the gradient shows.
        LookPicker.picture(this, look, left, h, arabic, new LookPicker.OnPicture() {
            @Override public void drawn(Bitmap b) { picture.setImageBitmap(b); }
        });
        TextView name = new TextView(this);
        name.setText(arabic ? look.nameAr : look.nameEn);
        name.setTextColor(theme.text);
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        name.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 12), 0, 0);
        col.addView(name);
        TextView about = new TextView(this);
        // The blurb text comes from LookPicker by look id, the same source as the look chooser, so
        // both pages describe the look in the same words.
        about.setText(LookPicker.about(look.id, arabic));
        about.setTextColor(theme.textDim);
        about.setTextSize(12.5f);
        about.setLineSpacing(Ui.dp(this, 2), 1f);
        about.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        about.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 3), 0, 0);
        col.addView(about);
        // The column is exactly left pixels wide, the same width as the picture, and as tall as
        // the split.
        split.addView(col, new LinearLayout.LayoutParams(left, -1));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setClipChildren(false);
        TextView caption = new TextView(this);
        // The caption is chosen by paneTitle, whose branches match fill()'s, so the caption always
        // names the rows that are shown under it.
        caption.setText(paneTitle());
        caption.setTextColor(theme.accent);
        caption.setTextSize(15);
        caption.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 10), 0, Ui.dp(this, 12));
        right.addView(caption);
        rows = new Rows(this, theme);
        rows.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 12));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.addView(rows);
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // caption, so only the rows scroll and the caption stays put.
        right.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Width 0 with weight 1 gives the right pane whatever width the fixed column leaves, less
        // a 26 dp margin on the start side.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -1, 1f);
        pp.setMarginStart(Ui.dp(this, 26));
        split.addView(right, pp);

        root.addView(split, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // The rows have to exist before the posted focus call below runs, which is why fill()
        // comes before it.
        fill();
        // Focus goes to the first row only once the rows exist and the window is up, so the remote starts there.
        rows.post(new Runnable() { @Override public void run() { rows.focus(0); } });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume after coming back from another screen, for example from LinkActivity or the
        // overlay permission screen, rebuilds the rows so their values match the stored settings.
        if (shown) refreshRows();
        shown = true;
    }

    /** The caption over the rows, one line saying what they hold. */
    private String paneTitle() {
        // The islamic flag is tested first and the kids id second, so any look that is neither
        // gets the guest caption.
        if (look.islamic)
            return arabic ? "الصلاة والأذان، رمضان، والخلفيات"
                    : "Prayer and the adhan, Ramadan, the backgrounds";
        if ("kids".equals(look.id))
            return arabic ? "العائلة والأطفال" : "The family and its children";
        return arabic ? "الضيف والعائلة" : "The guest and the family";
    }

    /** Every row belongs to the look it is for, and to none other. */
    private void fill() {
        // Same order of tests as paneTitle: the islamic flag, then the kids id, and every other
        // look falls through to the guest rows.
        if (look.islamic) {
            islamicRows();
        } else if ("kids".equals(look.id)) {
            kidsRows();
        } else {
            guestsRows();
        }
    }

    /**
     * Rebuild the rows in place. Skipped while an overlay is open on the page.
     */
    private void refreshRows() {
        // While an Overlay is on screen the rebuild is skipped entirely, and the rows keep their
        // old values until a later refresh or resume.
        if (overlayOpen()) return;
        // The rebuild reruns fill(), so a refreshed list comes from the same builders as the first
        // one and can gain or lose rows, such as the Fajr trial.
        rows.rebuild(new Runnable() {
            @Override public void run() { fill(); }
        });
    }

    private boolean overlayOpen() {
        // Only the direct children of the content frame are looked at, so an Overlay counts only
        // when it sits at that top level; a null frame reads as no overlay.
        FrameLayout stack = findViewById(android.R.id.content);
        for (int i = 0; stack != null && i < stack.getChildCount(); i++) {
            if (stack.getChildAt(i) instanceof Overlay) return true;
        }
        return false;
    }

    /** A row of ours, added to the shared rows widget. */
    private void row(String title, String hint, String value, int mark, Runnable ok) {
        // Every row on this page passes false as the fifth argument; mark is passed through
        // unchanged, 0 for setting rows and 2 for the trial rows.
        rows.add(title, hint, value, mark, false, ok);
    }

    private void showPro() {
        // The runnable is handed to ProSheet, and when ProSheet runs it this page starts
        // LinkActivity.
        ProSheet.show(this, theme, arabic, new Runnable() {
            @Override public void run() {
                startActivity(new Intent(LookSettingsActivity.this, LinkActivity.class));
            }
        });
    }

    private void proRow() {
        // When Account.open reports true the row is left out, so the list then begins with the
        // look's own rows.
        if (Account.open(this)) return;
        row(arabic ? "ضمن راميرا برو TV" : "Part of Lanlanex Pro TV",
                arabic ? "هذا المظهر يُفتح مع برو TV (شراء مرة واحدة). اكتب الأسماء الآن وتظهر حين تفعّله"
                        : "This look opens with Pro TV (bought once). Write the names now; they show once it is on",
                arabic ? "غير مفعّل" : "Not on", 0, new Runnable() {
            @Override public void run() { showPro(); }
        });
    }

    /**
     * Shown as a row's value whenever a stored name is the empty string.
     */
    private String none() { return arabic ? "لم يُكتب" : "Not set"; }

    private void familyRow(String hint) {
        // The stored name is shown as it is; the empty string shows none() instead, so isEmpty is
        // relied on to tell an unset name.
        String family = HouseholdPrefs.familyName(this);
        row(arabic ? "اسم العائلة" : "Family name", hint, family.isEmpty() ? none() : family,
                0, new Runnable() {
            @Override public void run() { editFamilyName(); }
        });
    }

    private void editFamilyName() {
        // The current name is passed in as the starting text; 24 is passed here, 32 for the guest
        // name and 16 for a child's name.
        TextEntry.show(this, theme, arabic,
                arabic ? "اسم العائلة" : "Family name",
                arabic ? "مثلاً: الكباتي" : "For example: Smith",
                HouseholdPrefs.familyName(this), 24, new TextEntry.OnText() {
            @Override public void entered(String text) {
                // Saving first and then refreshing is what makes the row's value show the new
                // name.
                HouseholdPrefs.setFamilyName(LookSettingsActivity.this, text);
                refreshRows();
            }
        });
    }

    // ── Kids: the family's name, and the children themselves ──────────────────

    private void kidsRows() {
        // Added first, so when it appears it heads the list above the family name and the
        // children.
        proRow();
        familyRow(arabic ? "يظهر عنواناً فوق الأطفال، مثل «عائلة الكباتي»"
                : "Shows as the title over the children");
        row(arabic ? "الأطفال" : "Children",
                arabic ? "كل طفل شخصية مرسومة، ولد أو بنت، واسمه فوق رأسه. أضف طفلاً أو غيّر اسمه أو احذفه"
                        : "Each child a drawn figure, a boy or a girl, the name over the head. Add a child, rename or remove one",
                Household.childrenLabel(HouseholdPrefs.children(this).size(), arabic), 0,
                new Runnable() { @Override public void run() { chooseChildren(); } });
    }

    // ── Guests: whom it welcomes, and the family that is welcoming ────────────

    private void guestsRows() {
        proRow();
        // Read fresh at every rebuild, so the value follows what editGuestName saved.
        String guest = HouseholdPrefs.guestName(this);
        row(arabic ? "اسم الضيف" : "Guest's name",
                arabic ? "يرحّب به المظهر بالاسم وبكلمات لطيفة تتبدّل"
                        : "The look welcomes them by name, with kind words that change",
                guest.isEmpty() ? none() : guest, 0, new Runnable() {
            @Override public void run() { editGuestName(); }
        });
        familyRow(arabic ? "يظهر في الترحيب: من يرحّب بالضيف"
                : "Shows in the welcome: who is welcoming the guest");
    }

    private void editGuestName() {
        TextEntry.show(this, theme, arabic,
                arabic ? "اسم الضيف" : "Guest's name",
                arabic ? "مثلاً: أبو محمد وعائلته" : "For example: Sara and Omar",
                HouseholdPrefs.guestName(this), 32, new TextEntry.OnText() {
            @Override public void entered(String text) {
                HouseholdPrefs.setGuestName(LookSettingsActivity.this, text);
                refreshRows();
            }
        });
    }

    // ── The children themselves ───────────────────────────────────────────────

    private String kind(boolean girl) {
        return girl ? (arabic ? "بنت" : "Girl") : (arabic ? "ولد" : "Boy");
    }

    private void chooseChildren() {
        // The list is read from prefs each time the chooser opens, so it reflects the latest save.
        final List<Household.Child> kids = HouseholdPrefs.children(this);
        // One row per child, then a row to add one while there is room for six.
        final int add = kids.size();
        final boolean more = kids.size() < 6;
        String[] names = new String[add + (more ? 1 : 0)];
        String[] hints = new String[names.length];
        for (int i = 0; i < kids.size(); i++) {
            names[i] = kids.get(i).name;
            hints[i] = kind(kids.get(i).girl);
        }
        if (more) {
            names[add] = arabic ? "+ أضف طفلاً" : "+ Add a child";
            hints[add] = arabic ? "حتى ستة أطفال" : "Up to six children";
        }
        Chooser.show(this, theme, arabic,
                arabic ? "الأطفال" : "Children", names, hints, null, -1, new Chooser.OnPick() {
            @Override public void picked(int i) {
                // Any index other than add is a child's position and goes on to that child's
                // actions.
                if (i == add) addChild();
                else childActions(i);
            }
        });
    }

    private void addChild() {
        TextEntry.show(this, theme, arabic,
                arabic ? "اسم الطفل" : "The child's name",
                arabic ? "مثلاً: سارة" : "For example: Sara", "", 16, new TextEntry.OnText() {
            @Override public void entered(String text) {
                // The text is cleaned with the same 16 used for a rename; if nothing is left, the
                // user goes back to the list and nothing is saved.
                final String name = Household.clean(text, 16);
                if (name.isEmpty()) { chooseChildren(); return; }
                // Once named, the child is asked for as a boy or a girl.
                Chooser.show(LookSettingsActivity.this, theme, arabic, name,
                        new String[]{kind(false), kind(true)}, -1, new Chooser.OnPick() {
                    @Override public void picked(int gender) {
                        // The list is read again at the moment of the pick, so the new child is
                        // appended to what is stored then, not to an older copy.
                        List<Household.Child> kids = HouseholdPrefs.children(LookSettingsActivity.this);
                        kids.add(new Household.Child(name, gender == 1));
                        savedChildren(kids);
                    }
                });
            }
        });
    }

    /** What can be done with the one that was chosen: rename, boy or girl, remove. */
    private void childActions(final int index) {
        // The list is read again and the index checked against it, so a position that no longer
        // exists returns without any change.
        final List<Household.Child> kids = HouseholdPrefs.children(this);
        if (index < 0 || index >= kids.size()) return;
        final Household.Child kid = kids.get(index);
        // Picks map by position: 0 renames, 1 makes a boy, 2 makes a girl, 3 removes. The
        // preselected item, kid.girl ? 2 : 1, marks the child's present kind.
        String[] items = {
                arabic ? "غيّر الاسم" : "Change the name",
                kind(false), kind(true),
                arabic ? "احذفه من القائمة" : "Remove from the list"};
        Chooser.show(this, theme, arabic,
                kid.name, items, kid.girl ? 2 : 1, new Chooser.OnPick() {
            @Override public void picked(int what) {
                if (what == 0) {
                    TextEntry.show(LookSettingsActivity.this, theme, arabic,
                            arabic ? "اسم الطفل" : "The child's name",
                            "", kid.name, 16, new TextEntry.OnText() {
                        @Override public void entered(String text) {
                            // An emptied name keeps the one it had.
                            String name = Household.clean(text, 16);
                            // An empty cleaned name leaves the entry as it was, but the list is
                            // still saved and the chooser reopened.
                            if (!name.isEmpty()) kids.set(index, new Household.Child(name, kid.girl));
                            savedChildren(kids);
                        }
                    });
                } else if (what == 3) {
                    // With an int argument this is List.remove by position, taking out the chosen
                    // child and moving the later ones up by one.
                    kids.remove(index);
                    savedChildren(kids);
                } else {
                    // Only picks 1 and 2 reach this branch, so what == 2 gives a girl and what ==
                    // 1 a boy, and the name is kept.
                    kids.set(index, new Household.Child(kid.name, what == 2));
                    savedChildren(kids);
                }
            }
        });
    }

    /**
     * Every child edit ends here: save, rebuild the rows so the children count is current, then
     * reopen the list so the user can make another change.
     */
    private void savedChildren(List<Household.Child> kids) {
        HouseholdPrefs.setChildren(this, kids);
        refreshRows();
        chooseChildren();
    }

    // ── The Islamic look's fit ────────────────────────────────────────────────

    /**
     * The prayer-time rows, with the adhan alert, Ramadan and the backgrounds.
     */
    private void islamicRows() {
        // City and method are read once per build and used for the values shown in the rows.
        final Cities.City city = PrayerPrefs.city(this);
        final PrayerTimes.Method method = PrayerPrefs.method(this);
        row(arabic ? "المدينة" : "City",
                arabic ? "تُحسب الأوقات على التلفزيون نفسه لهذه المدينة، وقد تختلف دقيقة عن أذان مسجدك"
                        : "The times are worked out on the TV for this city; they may be a minute from your mosque's",
                arabic ? city.nameAr + "، " + city.country.nameAr : city.nameEn + ", " + city.country.nameEn,
                0, new Runnable() { @Override public void run() { chooseCountry(); } });
        row(arabic ? "طريقة الحساب" : "Calculation method",
                arabic ? "تتبع بلد المدينة تلقائياً. غيّرها إن كان مسجدك على طريقة أخرى"
                        : "It follows the city's country. Change it if your mosque keeps another",
                arabic ? method.nameAr : method.nameEn, 0,
                new Runnable() { @Override public void run() { chooseMethod(); } });
        row(arabic ? "وقت العصر" : "Asr time", null,
                asrName(PrayerPrefs.asr(this)), 0,
                new Runnable() { @Override public void run() { chooseAsr(); } });
        // The stored day shift is passed to Clock.hijri, so the row's value shows the date as it
        // currently stands after the shift.
        int hijri = PrayerPrefs.hijriAdjust(this);
        row(arabic ? "التاريخ الهجري" : "Hijri date",
                arabic ? "بحسب تقويم أم القرى. قدّمه أو أخّره يوماً إن أعلن بلدك بداية الشهر في يوم آخر"
                        : "By the Umm al-Qura calendar. Move it a day if your country announced the month on another day",
                Clock.hijri(arabic, hijri), 0,
                new Runnable() { @Override public void run() { chooseHijri(); } });
        // The alert's hint depends on whether it is on and whether the card may
        // draw over other apps.
        String alert = PrayerPrefs.alert(this);
        // Three cases give the hint: off describes the card; on with overlay permission says it
        // shows over any app; on without it asks for the permission and says a line shows at the
        // bottom instead.
        String note = "off".equals(alert)
                ? (arabic
                        ? "بطاقة صغيرة تظهر فوق ما تشاهده عند دخول وقت كل صلاة، مع أي مظهر"
                        : "A small card over whatever you are watching when a prayer's time comes, under any look")
                : (AdhanAlert.canDrawCard(this)
                        ? (arabic ? "تظهر البطاقة فوق أي تطبيق عند دخول الوقت، ما دام التلفزيون شغّالاً"
                                : "The card shows over any app when the time comes, while the TV is on")
                        : (arabic ? "اسمح لراميرا بـ«الظهور فوق التطبيقات» لتظهر البطاقة. من دونه يظهر سطر أسفل الشاشة"
                                : "Allow Lanlanex to \"display over other apps\" for the card. Without it a line shows at the bottom"));
        row(arabic ? "تنبيه الأذان" : "Adhan alert", note, alertName(alert), 0,
                new Runnable() { @Override public void run() { chooseAlert(); } });
        // Trial rows pass null as the value and 2 as the mark, unlike the setting rows above,
        // which pass a value and 0.
        row(arabic ? "جرّب التنبيه" : "Try the alert",
                arabic ? "اعرض بطاقة الأذان الآن لترى شكلها وتسمع صوتها. اضغط مرة ثانية لإيقاف الأذان"
                        : "Show the adhan card now, to see it and hear its sound. Press again to stop the adhan",
                null, 2, new Runnable() { @Override public void run() { tryAlert(); } });
        // The Fajr trial is offered only while the alert plays the adhan.
        if ("adhan".equals(alert)) {
            // Built only while the alert mode is adhan, so switching the mode makes this row
            // appear or vanish at the next refresh.
            row(arabic ? "جرّب أذان الفجر" : "Try Fajr's adhan",
                    arabic ? "للفجر أذانه الخاص (خمس دقائق). اسمعه الآن، واضغط مرة ثانية لإيقافه"
                            : "Fajr has an adhan of its own (five minutes). Hear it now; press again to stop it",
                    null, 2, new Runnable() { @Override public void run() { tryFajr(); } });
        }
        row(arabic ? "رمضان" : "Ramadan",
                arabic ? "زينة الشهر، الإمساك والإفطار مع العدّ التنازلي، وآيات رمضان"
                        : "The month's decorations, imsak and iftar with a countdown, and Ramadan's verses",
                ramadanName(PrayerPrefs.ramadanMode(this)), 0,
                new Runnable() { @Override public void run() { chooseRamadan(); } });
        row(arabic ? "جرّب مدفع الإفطار" : "Try the iftar cannon",
                arabic ? "في رمضان يظهر المدفع على الشاشة الرئيسية قبل المغرب بعشر دقائق، وينطلق مع الأذان هناك وفي بطاقة التنبيه. اضغط لتراه وتسمعه الآن"
                        : "In Ramadan the cannon comes out on the Home screen ten minutes before Maghrib, and fires with the adhan there and in the alert card. Press to see and hear it now",
                null, 2, new Runnable() {
            // The iftar trial is shown straight from AdhanAlert and does not check AdhanSound or
            // the alert mode first.
            @Override public void run() { AdhanAlert.showIftarTrial(LookSettingsActivity.this); }
        });
        // How often the background turns.
        row(arabic ? "تبدّل الخلفية" : "Change of background",
                arabic ? "للمظهر خمس خلفيات، لكل واحدة ألوانها: المسجد، القباب الزرقاء، الأقواس، الفجر، الكعبة. تتبدّل واحدة بعد الأخرى"
                        : "The look has five backgrounds, each with its own colours: the mosque, the blue domes, the arches, the dawn, the Kaaba. They follow one another",
                periodName(PrayerPrefs.facePeriod(this)), 0,
                new Runnable() { @Override public void run() { chooseFacePeriod(); } });
    }

    /** The alert mode, said in words. */
    private String alertName(String mode) {
        // Any mode other than the three known strings, including null, is named as Off.
        return "adhan".equals(mode) ? (arabic ? "بطاقة مع الأذان" : "Card with the adhan")
                : "chime".equals(mode) ? (arabic ? "بطاقة مع نغمة" : "Card with a chime")
                : "silent".equals(mode) ? (arabic ? "بطاقة صامتة" : "Silent card")
                : (arabic ? "متوقف" : "Off");
    }

    private void chooseAlert() {
        // This array fixes the order of the chooser's items and the value saved for each pick; if
        // the stored mode matches none of them, current stays 0 and Off is preselected.
        final String[] modes = {"off", "adhan", "chime", "silent"};
        // Captured before the pick so the callback can tell whether the alert is being turned on
        // from off.
        String before = PrayerPrefs.alert(this);
        String[] names = new String[modes.length];
        int current = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = alertName(modes[i]);
            if (modes[i].equals(before)) current = i;
        }
        String[] hints = arabic
                ? new String[]{"لا تنبيه عند دخول الوقت",
                    "البطاقة وصوت الأذان كاملاً (أربع دقائق، وللفجر أذانه الخاص)؛ صوت ما تشاهده ينخفض ولا يتوقف",
                    "بطاقة فوق ما تشاهده ونغمة هادئة، والفيلم لا يتوقف",
                    "البطاقة وحدها بلا صوت"}
                : new String[]{"No alert when a prayer's time comes",
                    "The card and the whole adhan (four minutes; Fajr has its own); what you watch is lowered, not stopped",
                    "A card over what you watch and a soft chime; the film goes on",
                    "The card alone, without a sound"};
        Chooser.show(this, theme, arabic, arabic ? "تنبيه الأذان" : "Adhan alert",
                names, hints, null, current, new Chooser.OnPick() {
            @Override public void picked(int i) {
                // The mode is saved before prayerChanged, so the rows it rebuilds and the schedule
                // it sets both see the new mode.
                PrayerPrefs.setAlert(LookSettingsActivity.this, modes[i]);
                prayerChanged();
                // Turning the alert on asks for the overlay permission when the
                // card cannot draw over other apps yet.
                if ("off".equals(before) && !"off".equals(modes[i])
                        && !AdhanAlert.canDrawCard(LookSettingsActivity.this)) {
                    // Reached only on a change from off to one of the other three modes while the
                    // card still cannot draw over apps; switching between those modes never asks
                    // again.
                    Screens.askForOverlay(LookSettingsActivity.this, theme, arabic,
                            arabic ? "اسمح للبطاقة بالظهور فوق ما تشاهده"
                                    : "Let the card show over what you watch",
                            arabic ? "من دون هذا الإذن يظهر التنبيه سطراً صغيراً أسفل الشاشة."
                                    : "Without it the alert is a small line at the bottom of the screen.");
                }
            }
        });
    }

    /**
     * Shows the alert the next prayer would get; pressed again while the adhan
     * plays, it stops it.
     */
    private void tryAlert() {
        long now = System.currentTimeMillis();
        // The next prayer is looked up from this instant; a null result means there is no planned
        // prayer to copy.
        AdhanPlan.Next next = PrayerPrefs.next(this, now);
        // This press acts as a toggle: while any adhan is playing it only stops the sound, and no
        // card is shown.
        if (AdhanSound.playing()) {
            AdhanSound.stop();
            return;
        }
        String alert = PrayerPrefs.alert(this);
        // With no next prayer, prayer index 0 is used, the same index tryFajr treats as Fajr.
        int prayer = next != null ? next.prayer : 0;
        // Without a next prayer the trial uses the present moment.
        long when = next != null ? next.at : now;
        if ("adhan".equals(alert)) {
            // When AdhanService.start returns false, the card is shown directly instead, with the
            // same arguments tryFajr uses in its own fallback.
            if (!AdhanService.start(this, prayer, when, true)) {
                AdhanAlert.show(this, prayer, when, 2, true, true, null);
            }
        } else {
            // Silent passes 0; every other mode reaching this branch, including off, passes 1.
            AdhanAlert.show(this, prayer, when,
                    "silent".equals(alert) ? 0 : 1,
                    true, false, null);
        }
    }

    /** Hears Fajr's own adhan now, and toggles it off again. */
    private void tryFajr() {
        // Same toggle as tryAlert: a press while the adhan plays only stops it.
        if (AdhanSound.playing()) {
            AdhanSound.stop();
            return;
        }
        // Walks ahead up to six prayers to find the next Fajr; with no plan at
        // all, the present moment is used.
        long now = System.currentTimeMillis(), at = now;
        boolean lost = false;
        // Trace: if the next prayers are Maghrib, Isha and then Fajr, the third step finds prayer
        // 0 and stops with at on Fajr's time. If six steps find no Fajr, at is left on the sixth
        // prayer's time.
        for (int i = 0; i < 6; i++) {
            AdhanPlan.Next next = PrayerPrefs.next(this, at);
            // A null at any step sets lost, and then the trial falls back to now instead of a
            // partly walked time.
            if (next == null) { lost = true; break; }
            at = next.at;
            if (next.prayer == 0) break;
        }
        long when = lost ? now : at;
        // Prayer 0 is always passed here, so Fajr's own adhan is asked for whatever prayer is
        // next.
        if (!AdhanService.start(this, 0, when, true)) {
            AdhanAlert.show(this, 0, when, 2, true, true, null);
        }
    }

    private String ramadanName(String mode) {
        // Anything other than on or off, including an unset mode, is named Automatic.
        return "on".equals(mode) ? (arabic ? "مفعّل" : "On")
                : "off".equals(mode) ? (arabic ? "متوقف" : "Off")
                : (arabic ? "تلقائي" : "Automatic");
    }

    private void chooseRamadan() {
        // Order of the items and values; a stored mode that matches none leaves current at 0, so
        // Automatic is preselected.
        final String[] modes = {"auto", "on", "off"};
        String before = PrayerPrefs.ramadanMode(this);
        String[] names = new String[modes.length];
        int current = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = ramadanName(modes[i]);
            if (modes[i].equals(before)) current = i;
        }
        String[] hints = arabic
                ? new String[]{"يظهر في شهر رمضان وحده، بحسب التاريخ الهجري",
                    "يظهر الآن ويبقى حتى توقفه",
                    "لا يظهر حتى في رمضان"}
                : new String[]{"Shows in the month of Ramadan alone, by the Hijri date",
                    "Shows now and stays until you turn it off",
                    "Never shows, not even in Ramadan"};
        Chooser.show(this, theme, arabic, arabic ? "رمضان" : "Ramadan",
                names, hints, null, current, new Chooser.OnPick() {
            @Override public void picked(int i) {
                // Unlike the prayer settings this only rebuilds the rows; it does not go through
                // prayerChanged, so the adhan is not rescheduled.
                PrayerPrefs.setRamadanMode(LookSettingsActivity.this, modes[i]);
                refreshRows();
            }
        });
    }

    private String periodName(int minutes) {
        // 60 minutes or more always reads as every hour. In Arabic the plural form depends on the
        // count, one form up to 10 and another above it, so 5 and 15 take different words.
        return minutes >= 60 ? (arabic ? "كل ساعة" : "Every hour")
                : (arabic ? "كل " + minutes + (minutes <= 10 ? " دقائق" : " دقيقة")
                        : "Every " + minutes + " minutes");
    }

    private void chooseFacePeriod() {
        // The offered periods come from IslamicFaces, and a stored period that is not in the list
        // leaves index at 0.
        final int[] periods = IslamicFaces.PERIODS_MIN;
        int current = PrayerPrefs.facePeriod(this), index = 0;
        String[] names = new String[periods.length];
        for (int i = 0; i < periods.length; i++) {
            names[i] = periodName(periods[i]);
            if (periods[i] == current) index = i;
        }
        Chooser.show(this, theme, arabic, arabic ? "تبدّل الخلفية" : "Change of background",
                names, index, new Chooser.OnPick() {
            @Override public void picked(int i) {
                PrayerPrefs.setFacePeriod(LookSettingsActivity.this, periods[i]);
                refreshRows();
            }
        });
    }

    /** Any of these changes the times, so the adhan is scheduled again at once. */
    private void prayerChanged() {
        // Rows are rebuilt before scheduling, so the page shows the new values even while
        // Adhan.schedule is working from them.
        refreshRows();
        Adhan.schedule(this);
    }

    private void chooseCountry() {
        // The current city is kept so the city chooser can mark it; the country is found by
        // identity, and no match leaves index at -1.
        final Cities.City current = PrayerPrefs.city(this);
        String[] names = new String[Cities.COUNTRIES.length];
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = arabic ? Cities.COUNTRIES[i].nameAr : Cities.COUNTRIES[i].nameEn;
            if (Cities.COUNTRIES[i] == current.country) index = i;
        }
        Chooser.show(this, theme, arabic, arabic ? "البلد" : "Country", names, index,
                new Chooser.OnPick() {
            // The chosen country goes on to its city list, along with the current city for
            // marking.
            @Override public void picked(int i) { chooseCity(Cities.COUNTRIES[i], current); }
        });
    }

    private void chooseCity(final Cities.Country country, Cities.City current) {
        // A country with one city is not offering a choice.
        if (country.cities.length == 1) {
            // A single-city country is saved straight away and no second chooser opens.
            PrayerPrefs.setCity(this, country.cities[0]);
            prayerChanged();
            return;
        }
        String[] names = new String[country.cities.length];
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = arabic ? country.cities[i].nameAr : country.cities[i].nameEn;
            // Matching is by identity, so the current city is marked only inside its own country;
            // in any other country index stays -1.
            if (country.cities[i] == current) index = i;
        }
        Chooser.show(this, theme, arabic, arabic ? country.nameAr : country.nameEn, names, index,
                new Chooser.OnPick() {
            @Override public void picked(int i) {
                PrayerPrefs.setCity(LookSettingsActivity.this, country.cities[i]);
                prayerChanged();
            }
        });
    }

    private void chooseMethod() {
        String[] names = new String[PrayerTimes.METHODS.length];
        int index = -1;
        PrayerTimes.Method current = PrayerPrefs.method(this);
        for (int i = 0; i < names.length; i++) {
            names[i] = arabic ? PrayerTimes.METHODS[i].nameAr : PrayerTimes.METHODS[i].nameEn;
            if (PrayerTimes.METHODS[i] == current) index = i;
        }
        Chooser.show(this, theme, arabic, arabic ? "طريقة الحساب" : "Calculation method",
                names, index, new Chooser.OnPick() {
            @Override public void picked(int i) {
                // The method's id is stored, not the object, and the row will read it back through
                // PrayerPrefs.method.
                PrayerPrefs.setMethod(LookSettingsActivity.this, PrayerTimes.METHODS[i].id);
                prayerChanged();
            }
        });
    }

    /** 2 is the Hanafi reading, anything else the standard one. */
    private String asrName(int asr) {
        // Only the stored value 2 is Hanafi; 1 and any other value read as the standard schools.
        return asr == 2
                ? (arabic ? "المذهب الحنفي" : "Hanafi")
                : (arabic ? "الشافعي والمالكي والحنبلي" : "Shafi'i, Maliki, Hanbali");
    }

    private void chooseAsr() {
        String[] hints = arabic
                ? new String[]{"حين يصير ظلّ الشيء مثله", "يتأخر: حين يصير ظلّ الشيء مثلَيه"}
                : new String[]{"When a shadow is as long as its object", "Later: when a shadow is twice its object"};
        // Item 0 is asrName(1) and item 1 is asrName(2), and item 1 is preselected only when the
        // stored value is 2.
        Chooser.show(this, theme, arabic, arabic ? "وقت العصر" : "Asr time",
                new String[]{asrName(1), asrName(2)},
                hints, null, PrayerPrefs.asr(this) == 2 ? 1 : 0,
                new Chooser.OnPick() {
            @Override public void picked(int i) {
                // Maps back from position to stored value: item 1 saves 2 (Hanafi) and item 0
                // saves 1, the only two values this chooser writes.
                PrayerPrefs.setAsr(LookSettingsActivity.this,
                        i == 1 ? 2 : 1);
                prayerChanged();
            }
        });
    }

    private void chooseHijri() {
        // The shifts are offered in the order none, a day ahead, a day back; each item's name is
        // the date Clock.hijri gives with that shift, so the user picks by the date itself.
        final int[] moves = {0, 1, -1};
        String[] names = new String[moves.length], hints = new String[moves.length];
        // If the stored shift is none of 0, 1 or -1, index stays 0 and the unshifted date is
        // preselected.
        int current = PrayerPrefs.hijriAdjust(this), index = 0;
        for (int i = 0; i < moves.length; i++) {
            names[i] = Clock.hijri(arabic, moves[i]);
            // Each hint is chosen by the shift's sign: zero, positive or negative.
            hints[i] = moves[i] == 0 ? (arabic ? "تقويم أم القرى كما هو" : "The Umm al-Qura calendar as it is")
                    : moves[i] > 0 ? (arabic ? "\u0645\u0642\u062f\u064e\u0651\u0645 \u064a\u0648\u0645\u0627\u064b" : "A day ahead")
                    : (arabic ? "\u0645\u0624\u062e\u064e\u0651\u0631 \u064a\u0648\u0645\u0627\u064b" : "A day back");
            if (moves[i] == current) index = i;
        }
        Chooser.show(this, theme, arabic, arabic ? "تاريخ اليوم الهجري" : "Today's Hijri date",
                names, hints, null, index, new Chooser.OnPick() {
            @Override public void picked(int i) {
                // The day shift is saved and passed through prayerChanged, so the rows are rebuilt
                // and the adhan is rescheduled.
                PrayerPrefs.setHijriAdjust(LookSettingsActivity.this, moves[i]);
                prayerChanged();
            }
        });
    }
}
