package com.lanlanex.tv.draw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanlanex.tv.R;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.remote.RemoteService;
import com.lanlanex.tv.remote.Screens;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.qr.QrDraw;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing from the phone.
 *
 * <p>It shows when the first phone joins. It closes on a phone's request, on a
 * second BACK, on Home, or when it has been left without phones for too long.
 */
public final class DrawService extends Service implements DrawServer.Listener, DrawView.Keys {

    private static final int NOTE_ID = 47;
    private static final String CHANNEL = "draw";

    /** Stop the service when no phone has been connected for this long. */
    private static final long STOP_AFTER_MS = 10 * 60 * 1000L;

    /** Clear and take the drawing off the screen when no phone has been connected for this long. */
    private static final long CLEAR_AFTER_MS = 60 * 1000L;

    /** How long a second BACK counts as closing the drawing. */
    static final long BACK_AGAIN_MS = 4000;

    private final Handler main = new Handler(Looper.getMainLooper());

    private DrawServer server;
    private DrawView view;
    private boolean shown;
    private boolean closing;
    private Bitmap joinQr;
    /** Uptime of the first BACK that is waiting for a second one. */
    private long backAt;
    private BroadcastReceiver homeKey;

    /**
     * Read by the static methods from any thread.
     */
    private static volatile DrawService live;

    /** How many phones are in the room now. */
    private int clients;

    /** The drawing was closed on the TV. */
    static final int CLOSED_ON_TV = 0;

    /** The drawing was closed on some phone's request. */
    static final int CLOSED_FROM_PHONE = 1;

    /**
     * Start the drawing. Does nothing and returns false when the overlay
     * permission is not there.
     */
    public static boolean start(Context context) {
        if (!Screens.canDraw(context)) return false;
        Intent intent = new Intent(context, DrawService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, a background start has to go through startForegroundService.
                // Any failure to start comes back as false.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Close the drawing and tell every phone that is still there. */
    public static void stop(Context context) {
        DrawService s = live;
        if (s == null) {
            context.stopService(new Intent(context, DrawService.class));
        } else {
            // close() touches the view and the window, so it runs on the main thread.
            s.main.post(new Runnable() { public void run() { s.close(CLOSED_ON_TV, false); } });
        }
    }

    /**
     * A Home press is heard on the set itself, outside the window. It takes the
     * drawing away instead of leaving it on top of the app the person went to.
     */
    public static void homePressed() {
        final DrawService s = live;
        if (s == null) return;
        s.main.post(new Runnable() { public void run() { s.onHome(); } });
    }

    /** Whether the drawing is open on this set. */
    public static boolean running() { return live != null; }

    /** The address the phones go to, or null when nothing is open. */
    public static String url() {
        DrawService s = live;
        return (s == null || s.server == null) ? null : s.server.url();
    }

    /** How many phones are in the room. */
    public static int phones() { DrawService s = live; return s == null ? 0 : s.clients; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything can fail, because a service started with startForegroundService
        // must call startForeground soon or the system ends the app. The failing server path below
        // needs it too.
        inFront();

        view = new DrawView(this, Themes.isArabic(this));
        // The view hands its keys to onKey().
        view.setKeys(this);

        server = new DrawServer(this, this);
        try {
            server.start();
        } catch (Exception e) {
            // No server means no phone can join, so open nothing at all.
            server = null;
            stopSelf();
            return;
        }
        // Set only once the server runs. Until then stop() falls back to stopService and url()
        // returns null.
        live = this;
        joinQr = joinCode();
        view.setJoin(joinQr);
        listenForHome();
        main.postDelayed(end, STOP_AFTER_MS);
        tellPhone();
    }

    /** Lets the linked remote know that the drawing opened or closed. */
    private void tellPhone() {
        if (Account.linked(this)) RemoteService.stateChanged(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started again: bring the notice back.
        inFront();
        // A drawing the system killed is not brought back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has taken its place.
        if (live == this) live = null;
        main.removeCallbacksAndMessages(null);
        if (homeKey != null) {
            try { unregisterReceiver(homeKey); } catch (Exception ignored) {}
            homeKey = null;
        }
        if (server != null) server.stop();
        hide();
        // The view lets go of the code before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        if (joinQr != null) { view.setJoin(null); joinQr.recycle(); joinQr = null; }
        tellPhone();
        super.onDestroy();
    }

    // --- strokes --------------------------------------------------------------

    @Override
    public void onOp(int owner, DrawProtocol.Op op) {
        if (view == null || closing) return;
        if (op.kind == 8) { // a phone closes the drawing
            close(CLOSED_FROM_PHONE, false);
            return;
        }
        int before = view.board();

        boolean changed = view.apply(owner, op);
        if (changed) {
            String line = DrawProtocol.relay(owner, op);
            if (line != null && server != null) server.broadcast(line, owner);
        }
        if (view.showsSomething()) show(); else hide();
        // Focus and key handling depend on the board, so the window params are only rebuilt when
        // the board changes.
        if (view.board() != before) window();
    }

    @Override
    public void onClients(int count, int leftOwner) {
        if (closing) return;
        // Worked out before clients is overwritten, since it compares the old count with the new
        // one.
        boolean first = clients == 0 && count > 0;
        clients = count;
        if (leftOwner >= 0 && view != null) {
            // A phone that walks off has its unfinished strokes ended for everybody else.
            for (DrawModel.Stroke s : view.model().strokes()) {
                if (s.owner == leftOwner && !s.done && server != null) {
                    server.broadcast("E," + leftOwner + "," + s.id, leftOwner);
                }
            }
            view.closeAll(leftOwner);
        }
        if (server != null) server.broadcast("n," + count, -1);
        // From six phones up the join code is taken away.
        if (view != null) view.setJoin(count < 6 ? joinQr : null);
        // Every change in the count cancels both timers. A phone that joins stops a pending
        // takeOff and end, and only one pair is ever waiting.
        main.removeCallbacks(takeOff);
        main.removeCallbacks(end);
        if (count == 0) {
            // Nobody is left: take the drawing off after a while, and stop later.
            main.postDelayed(takeOff, CLEAR_AFTER_MS);
            main.postDelayed(end, STOP_AFTER_MS);
        } else if (first) {
            // The first phone joined: put up a board if nothing is shown yet.
            if (view != null && !view.showsSomething()) { view.setBoard(1); show(); }
        }
        window();
    }

    @Override
    public List<String> hello(int seat) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Sent as long and short sides, so the numbers do not depend on orientation.
        int big = Math.max(m.widthPixels, m.heightPixels);
        int small = Math.min(m.widthPixels, m.heightPixels);
        List<String> out = new ArrayList<>();
        // Board, this seat's stroke count, screen size, seat and phone count.
        out.add("h," + (view == null ? 0 : view.board())
                + "," + (view == null ? 0 : view.model().count(seat))
                + "," + big + "," + small + "," + seat
                + "," + (server == null ? 1 : Math.max(1, server.phones())));
        if (view != null) {
            // What is already drawn, for the arriving phone.
            out.addAll(DrawProtocol.snapshot(view.model().strokes(), seat));
        }
        return out;
    }

    // --- keys ------------------------------------------------------------------

    @Override
    public boolean onKey(KeyEvent k) {
        switch (k.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Shows or hides the join code.
                if (k.getAction() == KeyEvent.ACTION_UP && view != null) view.toggleJoin();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Acts on the release only, and a canceled press is not counted.
                if (k.getAction() == KeyEvent.ACTION_UP && !k.isCanceled()) back();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Swallowed while the drawing has the focus.
                return true;
        }
        return false;
    }

    private void back() {
        long now = SystemClock.uptimeMillis();
        // backAt starts at 0 and is reset to 0 on every window change. The next press then only
        // arms the wait, unless uptime is still under 4000 ms.
        if (now - backAt <= BACK_AGAIN_MS) close(CLOSED_ON_TV, true);
        else {
            backAt = now;
            if (view != null) view.askBack(now + BACK_AGAIN_MS);
        }
    }

    /** Closes the drawing on Home so it is not left over what the person went to. */
    private void onHome() {
        // Nothing open is nothing to be left behind, so it is left alone.
        if (shown && view != null && view.board() != 0) close(CLOSED_ON_TV, true);
    }

    private void listenForHome() {
        // The system says why it is closing its own windows, and a Home or
        // recents press says it here.
        homeKey = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String why = intent.getStringExtra("reason");
                if ("homekey".equals(why) || "recentapps".equals(why)) onHome();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(homeKey, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(homeKey, filter);
        } catch (Exception ignored) { homeKey = null; }
    }

    private void close(int who, boolean clearTheWalls) {
        // Phone requests, BACK, Home and stop() can all get here. The flag is never cleared, so
        // the broadcast and toast happen once, and onOp and onClients ignore anything that comes
        // after.
        if (closing) return;
        closing = true;
        // Every phone learns that the drawing is closed and by whom.
        if (server != null) server.broadcast("q," + who, -1);
        if (view != null) { view.clear(); view.setBoard(0); }
        hide();
        if (clearTheWalls)
            Toast.makeText(this, Themes.isArabic(this) ? "أُغلق الرسم" : "The drawing is closed",
                    Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    // --- window ----------------------------------------------------------------

    private WindowManager.LayoutParams params() {
        boolean open = view != null && view.board() != 0;
        // The window only takes the focus while a board is up, and keeps the
        // screen on while phones are connected.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Without a board the window does not take the focus, so keys keep going to the app
        // underneath.
        if (!open) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (clients > 0) flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    private void show() {
        // The overlay permission is checked again here, because it can be taken away while the
        // service runs.
        if (shown || view == null || closing || !Screens.canDraw(this)) return;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params());
            // Set only after addView succeeds, so hide() never removes a view that was never
            // added.
            shown = true;
            takeFocus();
        } catch (Exception ignored) { /* no window: there is nothing to clear either */ }
    }

    private void window() {
        if (!shown || view == null) return;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).updateViewLayout(view, params());
            takeFocus();
        } catch (Exception ignored) { }
    }

    /** Only while a board is up; with the focus the window gets the remote's keys. */
    private void takeFocus() {
        if (view == null || view.board() == 0) return;
        // A key only reaches the window when it has the focus. Without it the
        // remote's Back has nowhere to go.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        backAt = 0; // a pending BACK does not carry over a window change
    }

    /** Clear the drawing and take it off the screen when nobody is left. */
    private final Runnable takeOff = new Runnable() {
        @Override public void run() {
            // Checked again when it runs, so a phone that is in the room by then keeps its
            // drawing.
            if (clients <= 0) { if (view != null) { view.clear(); view.setBoard(0); } hide(); }
        }
    };

    private void hide() {
        if (!shown || view == null) return;
        try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view); }
        catch (Exception ignored) { }
        shown = false;
    }

    private final Runnable end = new Runnable() {
        // Stops only when the room is still empty at that moment.
        @Override public void run() { if (clients == 0) stopSelf(); }
    };

    private Bitmap joinCode() {
        String url = server == null ? null : server.url();
        if (url == null) return null;
        DisplayMetrics m = getResources().getDisplayMetrics();
        // 200 px for each 1080 px of the short side. A 1080 short side gives 200 and a 2160 one
        // gives 400.
        float side = Math.min(m.widthPixels, m.heightPixels) * 200 / 1080f;
        try {
            // Throwable also covers running out of memory. On null no join code is shown, and the
            // drawing still opens.
            return QrDraw.toBitmap(url, Math.round(side), Color.WHITE, 0xFF161012);
        } catch (Throwable ignored) { return null; }
    }

    /** Keeps the service in the foreground with an ongoing notice. */
    private void inFront() {
        boolean ar = Themes.isArabic(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only the first time. Later calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL,
                    ar ? "الرسم من الجوال" : "Drawing from the phone",
                    NotificationManager.IMPORTANCE_MIN);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_edit)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(ar ? "الرسم من الجوال مفتوح" : "Drawing from the phone is open")
                .setOngoing(true)
                .build();
        try {
            // Android 14 and up need a foreground service type here.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception ignored) { }
    }
}
