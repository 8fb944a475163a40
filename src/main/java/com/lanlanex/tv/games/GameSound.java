/*
 * Synthesizes each game sound as 16-bit mono PCM at 22050 Hz from a small note table, caching each
 * sound's samples in MADE after first use. play() renders or fetches the samples on a new daemon
 * thread, hands them to a static AudioTrack, waits the sound out and releases the track, so
 * callers never block.
 */
package com.lanlanex.tv.games;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/** The few sounds the games make: taken, right, wrong, go, win.
 *
 *  Each is a short synthesized tone, rendered once and played on a
 *  throwaway thread. */
final class GameSound {

    static final int TAKEN = 0, RIGHT = 1, WRONG = 2, GO = 3, WIN = 4;

    private static final int RATE = 22050;

    /** {hz, at seconds, for seconds}. */
    private static final double[][][] NOTES = {
        {{880, 0, .12}},                                  // tap
        {{659.25, 0, .14}, {987.77, .13, .26}},           // claimed
        {{196.00, 0, .32}},                               // buzz
        {{1318.5, 0, .16}},                               // chime
        {{523.25, 0, .16}, {659.25, .15, .16},            // fanfare
         {783.99, .30, .16}, {1046.5, .45, .42}},
    };

    private static final short[][] MADE = new short[NOTES.length][];

    private GameSound() { }

    /**
     * Length is the latest note end plus a 0.05 s tail; for RIGHT that is .13 + .26 + .05, about
     * .44 s or about 9702 samples.
     */
    static short[] samples(int sound) {
        double total = 0;
        for (double[] n : NOTES[sound]) total = Math.max(total, n[1] + n[2]);
        total += 0.05;
        short[] out = new short[(int) (RATE * total)];
        for (double[] n : NOTES[sound]) {
            int start = (int) (n[1] * RATE), len = (int) (n[2] * RATE);
            for (int i = 0; i < len && start + i < out.length; i++) {
                double t = i / (double) RATE;
                // A 6 ms linear rise, a linear fall over the note's last 30 ms, and an e^(-3.2t)
                // decay throughout.
                double env = Math.min(1.0, t / 0.006) * Math.min(1.0, (len - i) / (RATE * 0.03))
                        * Math.exp(-t * 3.2);
                double w = Math.sin(2 * Math.PI * n[0] * t)
                         + 0.30 * Math.sin(2 * Math.PI * 2 * n[0] * t); // +octave
                // One note peaks near 0.34 × 1.3 of full scale; overlapping notes add, and the
                // clamp keeps the sum inside the short range.
                int v = out[start + i] + (int) (w * env * 0.34 * 32767);
                out[start + i] = (short) Math.max(-32768, Math.min(32767, v));
            }
        }
        return out;
    }

    static void play(final int sound) {
        if (sound < 0 || sound >= NOTES.length) return;
        Thread t = new Thread(() -> {
            AudioTrack track = null;
            try {
                short[] pcm;
                // The lock makes each sound render at most once even when several play at the same
                // time.
                synchronized (MADE) {
                    if (MADE[sound] == null) MADE[sound] = samples(sound);
                    pcm = MADE[sound];
                }
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.length * 2)
                        .build();
                track.write(pcm, 0, pcm.length);
                track.play();
                // Waits for the sound's length plus 250 ms before release; WIN runs about 0.92 s,
                // so roughly 1.17 s.
                Thread.sleep(pcm.length * 1000L / RATE + 250);
            } catch (Throwable ignored) {
                // sound is never worth a crash
            } finally {
                if (track != null) try { track.release(); } catch (Throwable ignored) { }
            }
        }, "games-sound");
        t.setDaemon(true);
        t.start();
    }
}
