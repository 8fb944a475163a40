/*
 * Synthesizes a two-note chime into a 16-bit PCM buffer and plays it once on a background thread.
 * samples() builds the buffer by having addNote add each note onto the existing samples, so the
 * second note sounds over the tail of the first. play() writes that buffer to a static AudioTrack,
 * waits about as long as the sound lasts, then releases the track.
 */
package com.lanlanex.tv.theme.islamic;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * A short two-note chime, synthesized as 16-bit mono PCM at 22050 Hz.
 */
final class Chime {

    private static final int RATE = 22050;

    private Chime() {}

    /** The two notes as PCM samples, 2.4 seconds long. */
    static short[] samples() {
        short[] out = new short[(int) (2.4 * 22050)];
        addNote(out, 587.33, 0.0, 0.30);
        // Starts at sample 0.34 × 22050 = 7497, while the first note is still ringing.
        addNote(out, 880.00, 0.34, 0.24);
        return out;
    }

    private static void addNote(short[] buf, double f, double t0, double gain) {
        double sr = 22050, tM = 0.008, tau = 0.55;
        int start = (int) (t0 * sr);
        double[] r = { 1.0, 2.0, 3.0 }, g = { 1.0, 0.32, 0.10 }, d = { 1.6, 1.6, 1.6 };
        for (int i = start; i < buf.length; i++) {
            double t = (i - start) / sr;
            // Linear attack over 8 ms (about 176 samples), then exponential decay with a 0.55 s
            // time constant.
            double env = Math.min(1, t / tM) * Math.exp(-t / tau)
                    * Math.min(1, (buf.length - i) / 1102.5); // fade out over the last 50 ms
            double s = 0;
            for (int j = 0; j < 3; j++)
                s += g[j] * Math.sin(2 * Math.PI * f * r[j] * t) * Math.exp(-t * j * d[j]);
            int v = (int) (gain * env * s * 32767);
            // Adding to the sample already there mixes overlapping notes, and the clamp stops a
            // loud sum from wrapping past the 16-bit range.
            buf[i] = (short) Math.max(-32768, Math.min(32767, buf[i] + v));
        }
    }

    /** Plays the chime once on a daemon thread and releases the track afterwards. */
    static void play() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    short[] buf = samples();
                    // In static mode the whole sound must fit the buffer, which holds 2 bytes per
                    // 16-bit sample, and write has to come before play.
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(buf.length * 2)
                            .build();
                    track.write(buf, 0, buf.length);
                    // The sleep after play lasts 52920 × 1000 / 22050 = 2400 ms plus 400 ms of
                    // margin, so release comes after the sound ends.
                    track.play();
                    // Wait for playback to finish, then release.
                    Thread.sleep(buf.length * 1000L / RATE + 400);
                } catch (Throwable ignored) {
                } finally {
                    if (track != null) {
                        try { track.release(); } catch (Throwable ignored) {}
                    }
                }
            }
        }, "adhan-chime");
        t.setDaemon(true);
        t.start();
    }

}
