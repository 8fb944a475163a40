package com.lanlanex.tv.home;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** A device admin with no policies: while active, this launcher can't be removed by mistake. */
public final class HomeGuard extends DeviceAdminReceiver {

    private static ComponentName me(Context c) { return new ComponentName(c, HomeGuard.class); }

    private static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean active(Context c) {
        DevicePolicyManager d = dpm(c);
        return d != null && d.isAdminActive(me(c));
    }

    /** Removes the admin, when it is active. */
    public static void release(Context c) {
        try { if (active(c)) dpm(c).removeActiveAdmin(me(c)); } catch (Exception ignored) { }
    }
}
