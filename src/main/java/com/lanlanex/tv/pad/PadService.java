package com.lanlanex.tv.pad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import com.lanlanex.tv.R;
import com.lanlanex.tv.adb.AdbConnection;
import com.lanlanex.tv.adb.AdbKeyStore;
import com.lanlanex.tv.launcher.AppEntry;
import com.lanlanex.tv.launcher.Apps;
import com.lanlanex.tv.remote.RemoteAccess;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.Themes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The phone remote, while it is on: runs PadServer and carries out the phones' ops. Keys go to
 * the TV with {@code input keyevent} over its own ADB link; apps open from their launch intent;
 * text is typed into the focused field by RemoteAccess.
 */
public final class PadService extends Service implements PadServer.Listener {
    private static final String CHANNEL = "pad";
    private static final int NOTE_ID = 9;
    static final String ON = "pad_on";

    private static volatile PadService live;
    private PadServer server;
    private AdbConnection adb;
    /** Set once the service is destroyed; guarded by this. */
    private boolean destroyed;
    /** The last command sent over ADB, for what the phone asked. */
    volatile String lastCommand;

    /** Turns the phone remote on and keeps it on. */
    public static void start(Context c) {
        c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit().putBoolean(ON, true).apply();
        run(c);
    }

    /** Turns the phone remote off. */
    public static void stop(Context c) {
        c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).edit().putBoolean(ON, false).apply();
        halt(c);
    }

    /** Whether the user has it on. */
    public static boolean on(Context c) {
        return c.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE).getBoolean(ON, false);
    }

    static void run(Context c) {
        try { c.startForegroundService(new Intent(c, PadService.class)); } catch (Exception ignored) { }
    }

    static void halt(Context c) { c.stopService(new Intent(c, PadService.class)); }

    /** The address phones open, or null while it is off or the TV has no LAN address. */
    public static String url() {
        PadService s = live;
        return s == null || s.server == null ? null : s.server.url();
    }

    @Override public void onCreate() {
        super.onCreate();
        inFront();
        server = new PadServer(this, this);
        try { server.start(); } catch (Exception e) { server = null; stopSelf(); return; }
        live = this;
    }

    @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }

    @Override public void onDestroy() {
        if (live == this) live = null;
        if (server != null) server.stop();
        new Thread(() -> {
            synchronized (PadService.this) {
                destroyed = true;
                if (adb != null) adb.close();
                adb = null;
            }
        }).start();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public String hello(int phone) { return PadProtocol.hello(phone); }

    @Override public void onOp(int phone, PadProtocol.Op op) {
        switch (op.kind) {
            case PadProtocol.KEY:
                if (op.key == KeyEvent.KEYCODE_HOME) Screens.goHome(this);
                else adbCommand("input keyevent " + op.key);
                break;
            case PadProtocol.OPEN:
                Intent launch = getPackageManager().getLeanbackLaunchIntentForPackage(op.text);
                if (launch == null) launch = getPackageManager().getLaunchIntentForPackage(op.text);
                if (launch != null) {
                    try { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) { }
                }
                break;
            case PadProtocol.TEXT:
                RemoteAccess.type(op.text);
                break;
            default:
                break;
        }
    }

    /** Sends one shell command over the TV's own ADB link, off the main thread. */
    private void adbCommand(final String command) {
        lastCommand = command;
        new Thread(() -> {
            synchronized (PadService.this) {
                if (destroyed) return;
                try {
                    if (adb == null || !adb.isConnected()) {
                        adb = AdbConnection.connectSilently("127.0.0.1", 5555, AdbKeyStore.loadOrCreate(this), 3000);
                    }
                    adb.run(command);
                } catch (Exception e) {
                    adb = null;
                }
            }
        }, "pad-key").start();
    }

    @Override public byte[] tile(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            Drawable d = pm.getApplicationBanner(pkg);
            return png(d != null ? d : pm.getApplicationIcon(pkg));
        } catch (Exception e) {
            return null;
        }
    }

    @Override public byte[] icon() {
        try { return png(getPackageManager().getApplicationIcon(getPackageName())); }
        catch (Exception e) { return new byte[0]; }
    }

    @Override public byte[] apps() {
        JSONArray list = new JSONArray();
        try {
            for (AppEntry a : Apps.all(this)) list.put(new JSONObject().put("pkg", a.pkg).put("label", a.label));
        } catch (Exception ignored) { }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(Drawable d) {
        int w = Math.max(1, Math.min(320, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 160));
        int h = Math.max(1, Math.min(320, d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 160));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        b.recycle();
        return out.toByteArray();
    }

    private void inFront() {
        boolean ar = Themes.isArabic(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    ar ? "ريموت الجوال" : "Phone remote", NotificationManager.IMPORTANCE_MIN));
        }
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(ar ? "ريموت الجوال شغّال" : "The phone remote is on")
                .setOngoing(true)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTE_ID, n);
        } catch (Exception ignored) { }
    }
}
