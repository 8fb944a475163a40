package com.lanlanex.tv.adb;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA key + Android-ADB authentication crypto.
 *
 * <ol>
 *   <li>Host signs the 20-byte AUTH token with a raw PKCS#1 v1.5 block:
 *       0x00 0x01 [0xFF …] 0x00 [ASN.1 SHA-1 prefix] &lt;token&gt;, encrypted
 *       with the private key and no further padding.</li>
 *   <li>On rejection, host sends its public key in Android's custom encoding:
 *       {@code base64( struct{ int n; int n0inv; int modulus[64];
 *       int rr[64]; int exponent } ) + " name\0"}.</li>
 * </ol>
 */
public final class AdbCrypto {

    private final KeyPair keyPair;
    private final String name;

    private static final int KEY_BITS = 2048;
    private static final int WORDS = KEY_BITS / 32;        // 64
    private static final int KEY_BYTES = KEY_BITS / 8;     // 256
    /** ASN.1 DigestInfo prefix for SHA-1. */
    private static final byte[] SHA1_ASN1 = new byte[]{
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private AdbCrypto(KeyPair kp, String name) {
        this.keyPair = kp;
        this.name = name;
    }

    public static AdbCrypto generate(String name) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(KEY_BITS);
        return new AdbCrypto(g.generateKeyPair(), name);
    }

    public static AdbCrypto fromPkcs8(byte[] priv, byte[] pub, String name) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey prv = kf.generatePrivate(new PKCS8EncodedKeySpec(priv));
        PublicKey publ = kf.generatePublic(new X509EncodedKeySpec(pub));
        return new AdbCrypto(new KeyPair(publ, prv), name);
    }

    public byte[] privatePkcs8() { return keyPair.getPrivate().getEncoded(); }
    public byte[] publicX509()   { return keyPair.getPublic().getEncoded(); }

    /** Sign the 20-byte AUTH token; returns the raw 256-byte signature. */
    public byte[] signToken(byte[] token) throws Exception {
        // 0x00 0x01 [0xFF * (253 - ASN1 length - token length)] 0x00 ASN1 token.
        byte[] block = new byte[KEY_BYTES];
        int p = 0;
        block[p++] = 0x00;
        block[p++] = 0x01;
        // For a 20-byte token: 256 - 3 - 15 - 20 = 218 bytes of 0xFF, giving a block of exactly
        // 256 bytes.
        for (int i = 0, ps = KEY_BYTES - 3 - SHA1_ASN1.length - token.length; i < ps; i++) {
            block[p++] = (byte) 0xFF;
        }
        block[p++] = 0x00;
        System.arraycopy(SHA1_ASN1, 0, block, p, SHA1_ASN1.length);
        p += SHA1_ASN1.length;
        System.arraycopy(token, 0, block, p, token.length);
        // Raw RSA (no padding added; the block is already padded).
        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        return c.doFinal(block);
    }

    /** Android-ADB public-key payload: adb_key_t layout + " name\0". */
    public byte[] adbPublicKey() {
        byte[] pub = Base64.encode(encodePublicKey((RSAPublicKey) keyPair.getPublic()), Base64.NO_WRAP);
        // The name follows a space and ends with a NUL byte.
        byte[] suffix = (" " + name + "\0").getBytes();
        byte[] out = new byte[pub.length + suffix.length];
        System.arraycopy(pub, 0, out, 0, pub.length);
        System.arraycopy(suffix, 0, out, pub.length, suffix.length);
        return out;
    }

    /** Encode an RSAPublicKey into adb's RSAPublicKey struct (little-endian). */
    private static byte[] encodePublicKey(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        // r32 = 2^32 and r = 2^2048; rr = r² mod n is the Montgomery constant adbd expects.
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger r = BigInteger.ONE.shiftLeft(KEY_BITS);
        BigInteger rr = r.multiply(r).mod(n);
        // n0inv = 2^32 - (n mod 2^32)^-1 mod 2^32. An RSA modulus is odd, so the inverse always
        // exists.
        BigInteger n0inv = r32.subtract(n.mod(r32).modInverse(r32));

        // struct: int n; int n0inv; int[64] n; int[64] rr; int exponent
        ByteBuffer buf = ByteBuffer.allocate(4 + 4 + WORDS * 4 + WORDS * 4 + 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(WORDS);
        buf.putInt(n0inv.intValue()); // n0inv fits: n0inv = -n^-1 mod 2^32
        // Least significant 32-bit word first, for both the modulus and rr.
        for (int i = 0; i < WORDS; i++) {
            buf.putInt(n.mod(r32).intValue());
            n = n.shiftRight(32);
        }
        for (int i = 0; i < WORDS; i++) {
            buf.putInt(rr.mod(r32).intValue());
            rr = rr.shiftRight(32);
        }
        // Only the low 32 bits of the exponent are kept.
        buf.putInt(key.getPublicExponent().intValue());
        return buf.array();
    }
}
