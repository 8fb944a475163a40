package com.lanlanex.tv.remote;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The rules of the remote lock, with no Android in them. */
public final class RemotePlan {
    private RemotePlan() {}

    /** Wrong PINs in a row allowed before the first wait. */
    static final int FREE_TRIES = 3;
    static final long FIRST_WAIT_MS = 30_000L, LONGEST_WAIT_MS = 30 * 60_000L;

    /** The wait after the nth wrong PIN in a row: none for the first three, then 30 s doubling up to 30 min. */
    public static long lockoutMs(int fails) {
        if (fails < FREE_TRIES) return 0;
        int doublings = Math.min(fails - FREE_TRIES, 10);
        return Math.min(LONGEST_WAIT_MS, FIRST_WAIT_MS << doublings);
    }

    /** Whether the PIN gives the hash the lock came with: hex SHA-256 of salt + PIN, compared in constant time. */
    public static boolean pinMatches(String salt, String hash, String pin) {
        if (salt == null || hash == null || pin == null || hash.isEmpty()) return false;
        byte[] want = hash.toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(want, sha256Hex(salt + pin).getBytes(StandardCharsets.US_ASCII));
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
