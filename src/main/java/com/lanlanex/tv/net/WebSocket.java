/*
 * Server side of the WebSocket protocol as static helpers. A caller checks wanted on a parsed
 * MiniHttp.Request, then calls handshake to send the 101 reply with the accept hash. After that it
 * uses read to receive whole messages and write, frame or text to send. read demands masked client
 * frames, unmasks them, joins continuation fragments under one size cap and returns control frames
 * straight away. Outgoing frames are always single, final and unmasked.
 */
package com.lanlanex.tv.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * A deliberately tiny RFC 6455 server half: accept-handshake + frame
 * read/write with fragmentation and control frames.
 */
public final class WebSocket {

  public static final int TEXT = 0x1;
  public static final int BINARY = 0x2;
  public static final int CLOSE = 0x8;
  public static final int PING = 0x9;
  public static final int PONG = 0xA;

  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  private WebSocket() {
  }

  /**
   * The accept value is the Base64 of SHA-1 over the trimmed client key followed by GUID; every
   * Java platform must provide SHA-1, so failure is rethrown unchecked.
   */
  public static String accept(String key) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      return Base64.getEncoder().encodeToString(sha.digest(
          (key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** True when the request asks to switch onto the socket. */
  public static boolean wanted(MiniHttp.Request req) {
    // header returns an empty string for missing headers, so both checks work when the header is
    // absent.
    return "websocket".equalsIgnoreCase(req.header("upgrade"))
        && !req.header("sec-websocket-key").isEmpty();
  }

  /** Finish the handshake — after this the stream carries frames only. */
  public static void handshake(OutputStream out, MiniHttp.Request req) throws IOException {
    // After this blank line no more HTTP text is sent; everything that follows is frames.
    out.write(("HTTP/1.1 101 Switching Protocols\r\n"
        + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
        + "Sec-WebSocket-Accept: " + accept(req.header("sec-websocket-key")) + "\r\n"
        + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /** One reassembled message. */
  public static final class Frame {
    public final int opcode;
    public final byte[] payload;

    Frame(int opcode, byte[] payload) {
      this.opcode = opcode;
      this.payload = payload;
    }

    public String text() {
      return new String(payload, StandardCharsets.UTF_8);
    }
  }

  /**
   * Read the next full message, answering nothing (the caller owns the
   * socket). Returns null on EOF; control frames surface as their own
   * {@link Frame}s so the caller can pong or close.
   */
  public static Frame read(InputStream in, int maxPayload) throws IOException {
    // acc exists only once a message spans several frames, and opcode keeps the first frame's type
    // because continuation frames carry opcode 0.
    ByteArrayOutputStream acc = null;
    int opcode = 0;
    for (; ; ) {
      int b0 = in.read();
      int b1 = in.read();
      if (b0 < 0 || b1 < 0) return null;
      // The top bit of the first byte marks the final fragment, its low nibble is the opcode, and
      // the top bit of the second byte is the mask flag.
      boolean fin = (b0 & 0x80) != 0;
      int op = b0 & 0x0F;
      boolean masked = (b1 & 0x80) != 0;
      // An unmasked client frame ends the read with an exception rather than a null return.
      if (!masked) throw new IOException("unmasked frame");
      long len = b1 & 0x7F;
      // 126 means a 16-bit length follows and 127 a 64-bit one; Java evaluates the need calls left
      // to right, so the first byte read is the high byte.
      if (len == 126) {
        len = (need(in) << 8) | need(in);
      } else if (len == 127) {
        len = 0;
        for (int i = 0; i < 8; i++) len = (len << 8) | need(in);
      }
      // len < 0 catches a 64-bit length with its top bit set, and the check runs before the buffer
      // is allocated.
      if (len < 0 || len > maxPayload) throw new IOException("message too long");
      byte[] mask = {(byte) need(in), (byte) need(in), (byte) need(in), (byte) need(in)};
      byte[] data = new byte[(int) len];
      for (int off = 0; off < data.length; ) {
        int n = in.read(data, off, data.length - off);
        if (n < 0) return null;
        off += n;
      }
      // i & 3 cycles through the four mask bytes.
      for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
      // Opcodes 8 and above are control frames and are returned immediately.
      if (op >= CLOSE) return new Frame(op, data); // control frames ride alone
      if (op != 0) opcode = op;
      // A single unfragmented message is returned without copying.
      if (fin && acc == null) return new Frame(opcode, data);
      if (acc == null) acc = new ByteArrayOutputStream();
      // The cap applies to the total reassembled size, not to each fragment.
      if (acc.size() + data.length > maxPayload) throw new IOException("message too long");
      acc.write(data);
      if (fin) return new Frame(opcode, acc.toByteArray());
    }
  }

  private static int need(InputStream in) throws IOException {
    int n = in.read();
    if (n < 0) throw new IOException("ended inside a frame");
    return n;
  }

  /** Write one complete, unmasked frame and flush. */
  public static void write(OutputStream out, int opcode, byte[] payload) throws IOException {
    frame(out, opcode, payload);
    out.flush();
  }

  /** Write one complete, unmasked server frame without flushing. */
  public static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
    // The extra 10 bytes cover the largest header: one type byte, one length marker and eight
    // length bytes.
    ByteArrayOutputStream f = new ByteArrayOutputStream(payload.length + 10);
    f.write(0x80 | opcode);
    // A 300-byte payload takes the middle branch and is written as 126, 0x01, 0x2C.
    if (payload.length < 126) {
      f.write(payload.length);
    } else if (payload.length < 65_536) {
      f.write(126);
      f.write(payload.length >> 8);
      f.write(payload.length & 0xFF);
    } else {
      f.write(127);
      for (int i = 7; i >= 0; i--) f.write((int) (((long) payload.length >> (i * 8)) & 0xFF));
    }
    f.write(payload, 0, payload.length);
    // The header and payload are built in memory so they reach the stream in a single write; frame
    // does not flush, so several frames can be batched before a flush.
    out.write(f.toByteArray());
  }

  public static void text(OutputStream out, String s) throws IOException {
    write(out, TEXT, s.getBytes(StandardCharsets.UTF_8));
  }
}
