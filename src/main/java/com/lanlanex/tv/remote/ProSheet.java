package com.lanlanex.tv.remote;

import android.app.Activity;

import com.lanlanex.tv.theme.Theme;
import com.lanlanex.tv.ui.Notice;

/** What the Pro TV pass gives, and that the owner gets it on the account; its button links the TV. */
public final class ProSheet {
    private ProSheet() {}

    public static void show(Activity a, Theme t, boolean arabic, Runnable onLink) {
        Notice.show(a, t, arabic, arabic ? "بطاقة التلفزيون Pro" : "The Pro TV pass",
                arabic ? "مظاهر الأطفال والضيوف ومظهرك الخاص، والرسم معاً على الشاشة من الجوالات.\n"
                        + "يحصل عليها صاحب الحساب من حسابه؛ اربط التلفزيون بحسابك أولاً."
                        : "The kids, guests and your own looks, and drawing together on the screen from phones.\n"
                        + "The account's owner gets it on the account; link this TV to your account first.",
                arabic ? "اربط التلفزيون" : "Link the TV", onLink);
    }
}
