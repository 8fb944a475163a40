package com.lanlanex.tv.theme.islamic;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * مدفع المغرب الرمزي: حالة المشهد حول وقت الصلاة، وصوت طلقة مُولَّد.
 *
 * النافذة حول وقت الصلاة (بالمللي ثانية):
 *   [-LEAD_MIN د .. 0)           READY
 *   [0 .. +STAY_MIN د)           FIRED
 *   خارج ذلك                     AWAY
 */
public final class IftarCannon {

    public enum State { AWAY, READY, FIRED }

    /** دقائق الاستعداد قبل الإفطار. */
    public static final int LEAD_MIN = 10;
    /** دقائق البقاء بعد الإفطار. */
    public static final int STAY_MIN = 15;
    public static final long BEFORE_ADHAN_MS = 1600L;
    public static final long ALONE_AFTER_MS = 2000L;

    static final int RATE = 22050;

    private IftarCannon() {}

    /** الحالة لوقت الصلاة fireAt (لحظة الأذان الفعلية بالمللي ثانية). */
    public static State at(long now, long fireAt) {
        // A non-positive fireAt means no known prayer time, so the state is always AWAY.
        if (fireAt <= 0) return State.AWAY;
        long d = now - fireAt;
        // With LEAD_MIN 10 the bound is -600000 ms. d = -600000 is already READY, d = 0 is FIRED
        // and d = 900000 is AWAY again.
        if (d < -LEAD_MIN * 60_000L) return State.AWAY;   // لم تبدأ النافذة بعد
        if (d >= STAY_MIN * 60_000L) return State.AWAY;   // انتهت فترة البقاء
        return d < 0 ? State.READY : State.FIRED;
    }

    private static volatile Runnable home;

    /** ربط/فك ربط مستمع لحظة الطلقة. */
    public static void setHome(Runnable r) { home = r; }
    /**
     * Compares by reference, so an old owner detaching cannot remove a listener registered after
     * it.
     */
    public static void clearHome(Runnable r) { if (home == r) home = null; }

    static void shot() {
        // Reads the volatile once so a concurrent clearHome between the check and run() cannot
        // cause a null call.
        Runnable r = home;
        if (r != null) r.run();
    }

    /** الطلقة المصنوعة كعينات pcm16 mono: دمدمة منخفضة + دفقة ضجيج، مع صدى خفيف. */
    static short[] samples() {
        // 1.9 s × 22050 = 41895 samples.
        int n = 41895;                                                // ≈ 1.9 ث عند RATE
        double[] v = new double[n];
        double phase = 0, lp = 0, air = 0; long seed = 0x5DEECE66DL;
        for (int i = 0; i < n; i++) {
            double t = (double) i / RATE;
            // Time constant is 70 ms.
            double f = 44 + 72 * Math.exp(-t / 0.07);                // التردد يهبط 116→44
            phase += 2 * Math.PI * f / RATE;
            double tone = Math.sin(phase) + 0.45 * Math.sin(2 * phase) + 0.20 * Math.sin(3 * phase);
            // Addition binds tighter than &, so this is (seed * a + 11) masked to 48 bits. The
            // fixed start seed makes every call return identical samples.
            seed = seed * 25214903917L + 11 & 0xFFFFFFFFFFFFL;        // مولّد خطي 48 بت
            double nz = ((seed >>> 16) & 0xFFFF) / 32768.0 - 1.0;
            lp += 0.22 * (nz - lp);
            air += (nz - air) * 0.035;
            double burst = 1.6 * lp * Math.exp(-t / 0.05) + 2.2 * air * Math.exp(-t / 0.55);
            double tail = Math.exp(-t / 0.34) * (tone * 0.9) + burst;
            double atk = Math.min(1, t / 0.003);                      // بداية ناعمة بلا نقرة
            v[i] = tail * atk;
        }
        // صدى خفيف: انعكاس متأخر
        int del = (int)(RATE * 0.46);
        // Walking backwards keeps the echo single: v[i - del] is still the dry value when it is
        // added, because lower indices are changed later. del is 10143 samples, about 0.46 s.
        for (int i = n - 1; i >= del; i--) v[i] += 0.24 * v[i - del];
        double peak = 0;
        for (double d : v) peak = Math.max(peak, Math.abs(d));
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // 1764 is 0.08 s at 22050 Hz. The last sample is scaled by 1/1764.
            double fade = Math.min(1, (n - i) / 1764.0);              // خروج ناعم 80 ملث
            // Scales the loudest sample to 0.88 of full scale, at most about 28835.
            s[i] = (short)Math.round(fade * (v[i] / peak * 0.88) * 32767.0);
        }
        return s;
    }

    /** إطلاق الطلقة على خيط خلفي. */
    public static void play() {
        Thread thread = new Thread(() -> {
            AudioTrack t = null;
            try {
                short[] s = samples();
                t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(s.length * 2)
                    .build();
                t.write(s, 0, s.length);
                t.play();
                // Sleeps for the clip length plus a margin: 41895 * 1000 / 22050 = 1900 ms, plus
                // 400, gives 2300 ms. Releasing earlier would cut the sound off.
                Thread.sleep(s.length * 1000L / RATE + 400);          // انتظار انتهاء التشغيل قبل التحرير
            } catch (Throwable ignored) {
            } finally {
                // The finally block releases the track even when writing, playing or sleeping
                // throws. Every failure is swallowed, so play() never reports an error.
                if (t != null) try { t.release(); } catch (Throwable ignored) {}
            }
        }, "iftar-cannon");
        // Daemon, so a pending shot never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
