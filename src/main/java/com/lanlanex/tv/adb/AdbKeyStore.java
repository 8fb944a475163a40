package com.lanlanex.tv.adb;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Keeps the host RSA key in app storage so the TV adbd keeps trusting this
 * app instance. Stored as two files: adbkey.pk8 (private) + adbkey.x509
 * (public).
 */
public final class AdbKeyStore {
    private static final String PRIV = "adbkey.pk8";
    private static final String PUB = "adbkey.x509";

    private AdbKeyStore() {}

    public static boolean exists(Context ctx) {
        File d = ctx.getFilesDir();
        // Both files must be present; one alone counts as no key.
        return new File(d, PRIV).exists() && new File(d, PUB).exists();
    }

    /**
     * Synchronized so two callers cannot both generate a key; the second one loads the files the
     * first one wrote.
     */
    public static synchronized AdbCrypto loadOrCreate(Context ctx) throws Exception {
        File d = ctx.getFilesDir();
        File priv = new File(d, PRIV);
        File pub = new File(d, PUB);
        // If either file is missing, a new pair is made and both files are overwritten, so the TV
        // asks for authorization again.
        if (priv.exists() && pub.exists()) {
            byte[] p = readAll(priv);
            byte[] u = readAll(pub);
            // "lanlanex-tv" is the name sent after the public key.
            return AdbCrypto.fromPkcs8(p, u, "lanlanex-tv");
        }
        AdbCrypto crypto = AdbCrypto.generate("lanlanex-tv");
        write(priv, crypto.privatePkcs8());
        write(pub, crypto.publicX509());
        return crypto;
    }

    private static byte[] readAll(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        // Clears read access for everyone, then grants it back to the owner only.
        f.setReadable(false, false);
        f.setReadable(true, true); // owner-only
    }
}
