package com.lanlanex.tv.pad;

import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The phone remote's wire. Fields are separated by commas.
 *
 *   phone to host      k name        a key: up down left right ok back home play volup voldown mute
 *                      o package     open an app
 *                      t text        type text into the TV's focused field (the rest of the frame)
 *                      p             ping
 *
 *   host to phones     h phone       hello, with the phone's number
 *                      n what        a note, e.g. "full"
 *
 * Pure Java.
 */
public final class PadProtocol {
    private PadProtocol() {}

    /** Text frames longer than this are dropped unparsed. */
    public static final int MAX_MESSAGE = 6000;

    public static final char KEY = 'k', OPEN = 'o', TEXT = 't', PING = 'p';

    private static final String[] KEY_NAMES = {"up", "down", "left", "right", "ok", "back", "home",
            "play", "volup", "voldown", "mute"};
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE};

    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    /** One parsed phone frame. */
    public static final class Op {
        public final char kind;
        /** The Android key code of a key op. */
        public final int key;
        /** The package of an open op, or the text of a text op. */
        public final String text;
        Op(char kind, int key, String text) { this.kind = kind; this.key = key; this.text = text; }
    }

    /** Parses one phone frame. Null for anything malformed; never throws. */
    public static Op parse(String raw) {
        if (raw == null || raw.isEmpty() || raw.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE) return null;
        if (raw.equals("p")) return new Op(PING, 0, null);
        if (raw.length() < 3 || raw.charAt(1) != ',') return null;
        String rest = raw.substring(2);
        switch (raw.charAt(0)) {
            case KEY:
                for (int i = 0; i < KEY_NAMES.length; i++)
                    if (KEY_NAMES[i].equals(rest)) return new Op(KEY, KEY_CODES[i], null);
                return null;
            case OPEN: return isPackage(rest) ? new Op(OPEN, 0, rest) : null;
            case TEXT: return new Op(TEXT, 0, rest);
            default: return null;
        }
    }

    /** Whether the text is an Android package name. */
    public static boolean isPackage(String s) {
        return s != null && s.length() <= 255 && PACKAGE.matcher(s).matches();
    }

    /** The server's note frame. */
    public static String note(String what) { return "n," + what; }

    /** The hello frame a phone gets first. */
    static String hello(int phone) { return "h," + phone; }
}
