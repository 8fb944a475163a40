package com.lanlanex.tv.adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ADB wire protocol (transport framing). All integers are little-endian.
 *
 * <p>Header (24 bytes):
 * <pre>
 *   command    uint32
 *   arg0       uint32
 *   arg1       uint32
 *   data_len   uint32
 *   checksum   uint32   (sum of data bytes)
 *   magic      uint32   (command XOR 0xFFFFFFFF)
 * </pre>
 */
final class AdbProtocol {
    private AdbProtocol() {}

    // Command codes (little-endian ASCII of the 4-char name).
    static final int A_CNXN = 0x4e584e43;  // CNXN
    static final int A_AUTH = 0x48545541;  // AUTH
    static final int A_OPEN = 0x4e45504f;  // OPEN
    static final int A_OKAY = 0x59414b4f;  // OKAY
    static final int A_CLSE = 0x45534c43;  // CLSE
    static final int A_WRTE = 0x45545257;  // WRTE
    static final int A_SYNC = 0x434e5953;  // SYNC (not used here)

    // AUTH sub-types (arg0 of an AUTH message).
    static final int AUTH_TOKEN = 1;
    static final int AUTH_SIGNATURE = 2;
    static final int AUTH_RSAPUBLICKEY = 3;

    /** Max payload advertised in CNXN. */
    static final int MAX_DATA = 256 * 1024;
    /** Protocol version we advertise. */
    static final int VERSION = 0x01000000;
    /** Header size in bytes. */
    static final int HEADER = 24;

    /** Parsed header. */
    static final class Header {
        int command, arg0, arg1, dataLength, dataCrc, magic;
    }

    /** Build a complete message: header + data (data may be null/empty). */
    static byte[] message(int command, int arg0, int arg1, byte[] data) {
        // Null and empty data both give data_len 0 and checksum 0.
        int dataLen = (data == null) ? 0 : data.length;
        ByteBuffer b = ByteBuffer.allocate(HEADER + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command);
        b.putInt(arg0);
        b.putInt(arg1);
        b.putInt(dataLen);
        b.putInt(checksum(data));
        b.putInt(~command); // magic == command ^ 0xFFFFFFFF
        if (dataLen > 0) b.put(data);
        return b.array();
    }

    /** sum of unsigned bytes in the data (adb checks = sum, not crc32). */
    static int checksum(byte[] data) {
        int sum = 0;
        // Masking adds 128 to 255 for high bytes rather than negative values. Example: "host::\0"
        // sums to 562.
        if (data != null) for (byte x : data) sum += (x & 0xFF);
        return sum;
    }

    /** Parse a 24-byte header from {@code buf}. */
    static Header parseHeader(byte[] buf) {
        // buf must hold at least 24 bytes.
        ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        Header h = new Header();
        h.command = b.getInt();
        h.arg0 = b.getInt();
        h.arg1 = b.getInt();
        h.dataLength = b.getInt();
        h.dataCrc = b.getInt();
        h.magic = b.getInt();
        return h;
    }

    /** The ADB host "banner" sent in CNXN: "host::\0". */
    static byte[] connectBanner() {
        return "host::\0".getBytes();
    }
}
