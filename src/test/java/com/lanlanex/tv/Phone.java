package com.lanlanex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A phone on the LAN for tests: a WebSocket client of the TV's servers, and plain HTTP. */
public final class Phone implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();

    /** The loopback address of one of the TV's servers ("127.0.0.1:PORT") and its key, read from its fields. */
    public static String[] address(Object server) throws Exception {
        return new String[]{"127.0.0.1:" + field(server, "port"), String.valueOf(field(server, "key"))};
    }

    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException next) { /* look in the superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    public Phone(String hostPort, String pathAndQuery) throws Exception {
        String[] hp = hostPort.split(":");
        socket = new Socket(hp[0], Integer.parseInt(hp[1]));
        out = socket.getOutputStream();
        out.write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: " + hostPort + "\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        for (int state = 0; state < 4; ) {
            int b = in.read();
            if (b < 0) throw new IllegalStateException("no handshake");
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
        }
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                    long len = b1 & 0x7F;
                    if (len == 126) len = in.readUnsignedShort(); else if (len == 127) len = in.readLong();
                    byte[] data = new byte[(int) len];
                    in.readFully(data);
                    if ((b0 & 0x0F) == 1) got.add(new String(data, StandardCharsets.UTF_8));
                    if ((b0 & 0x0F) == 8) break;
                }
            } catch (Exception closed) { /* the TV closed it */ }
        }, "phone");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x81);
        if (data.length < 126) f.write(0x80 | data.length);
        else { f.write(0x80 | 126); f.write(data.length >> 8); f.write(data.length & 0xFF); }
        byte[] mask = {1, 2, 3, 4};
        f.write(mask);
        for (int i = 0; i < data.length; i++) f.write(data[i] ^ mask[i & 3]);
        out.write(f.toByteArray());
        out.flush();
    }

    /** The next frame that starts with the prefix, running the TV's main looper while it waits. */
    public String next(String prefix) throws Exception {
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = got.poll(20, TimeUnit.MILLISECONDS);
            if (s != null && s.startsWith(prefix)) return s;
        }
        throw new AssertionError("no frame starting with " + prefix);
    }

    /** The next frame, waiting up to the given milliseconds, or null. */
    public String poll(long ms) throws Exception { return got.poll(ms, TimeUnit.MILLISECONDS); }

    /** Runs the main looper in real time for a while, so frames sent by phones are handled. */
    public static void settle(long ms) throws Exception {
        for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET or, with a body, a form POST; the status and the body. */
    public static String[] http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) in.transferTo(b);
        return new String[]{String.valueOf(status), b.toString(StandardCharsets.UTF_8)};
    }

    @Override public void close() throws Exception { socket.close(); }
}
