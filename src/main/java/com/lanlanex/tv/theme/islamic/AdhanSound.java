package com.lanlanex.tv.theme.islamic;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lanlanex.tv.R;

/**
 * The recorded adhan, Fajr's own or the everyday one. It asks the other audio to duck, so what
 * is on the TV is lowered rather than stopped, and hands the focus back when it ends.
 */
public final class AdhanSound {
    private AdhanSound() {}

    private static MediaPlayer player;
    private static AudioFocusRequest focus;
    private static Runnable ended;
    private static AudioManager audio;

    public static synchronized boolean playing() { return player != null; }

    /** Plays the adhan for the prayer; {@code onEnd} runs when it ends or is stopped. False when it could not play. */
    public static synchronized boolean play(Context c, int prayer, Runnable onEnd) {
        stop();
        Context app = c.getApplicationContext();
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        try {
            MediaPlayer p = MediaPlayer.create(app, prayer == 0 ? R.raw.adhan_fajr : R.raw.adhan);
            if (p == null) return false;
            audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).build();
            audio.requestAudioFocus(focus);
            player = p;
            ended = onEnd;
            p.setOnCompletionListener(mp -> stop());
            p.start();
            return true;
        } catch (Exception e) {
            stop();
            return false;
        }
    }

    /** Stops the adhan, if it plays. */
    public static void stop() {
        Runnable then;
        synchronized (AdhanSound.class) {
            if (player == null) return;
            try { player.release(); } catch (Exception ignored) { }
            player = null;
            if (focus != null) audio.abandonAudioFocusRequest(focus);
            focus = null;
            then = ended;
            ended = null;
        }
        if (then != null) then.run();
    }
}
