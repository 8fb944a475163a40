package com.lanlanex.tv.adb;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One open ADB stream (local id ↔ remote id) multiplexed over a single
 * {@link AdbConnection}. Incoming output is buffered here by the
 * connection's reader; {@link #readAll()} drains it until the remote closes.
 */
public final class AdbStream {

    private final AdbConnection conn;
    private final int localId;
    /**
     * Written by the reader thread. It is volatile so callers see it.
     */
    private volatile int remoteId;
    private volatile boolean opened;
    private volatile boolean closed;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    // Empty marker pushed when the stream closes, so readers unblock.
    private static final byte[] NO_DATA = new byte[0];
    private final Object openLock = new Object();

    AdbStream(AdbConnection conn, int localId) {
        this.conn = conn;
        this.localId = localId;
    }

    int localId() { return localId; }
    int remoteId() { return remoteId; }

    /** Reader-thread callback: remote sent OKAY → stream is now open. */
    void onOpenOkay(int remoteId) {
        // remoteId is set before opened, so it is valid once awaitOpen sees opened.
        this.remoteId = remoteId;
        synchronized (openLock) {
            opened = true;
            openLock.notifyAll();
        }
    }

    /** Reader-thread callback: remote pushed data. */
    void onData(byte[] data) {
        // The queue is unbounded, so the reader thread never blocks here.
        incoming.offer(data);
    }

    /** Reader-thread callback: the stream was closed. */
    void onClosed() {
        closed = true;
        synchronized (openLock) { openLock.notifyAll(); }
        // Only one marker is queued, and the first read that takes it sees the close.
        incoming.offer(NO_DATA); // wake any readers
    }

    /** Block until the remote acknowledges OPEN (or fails). */
    void awaitOpen(long timeoutMs) throws AdbException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (openLock) {
            // The loop handles spurious wakeups and waits only for the time left until the
            // deadline.
            while (!opened && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new AdbException("stream open timed out");
                try { openLock.wait(left); } catch (InterruptedException e) {
                    throw new AdbException("interrupted opening stream", e);
                }
            }
        }
        // A close before OKAY means adbd refused the stream. A close after opening is not an error
        // here.
        if (closed && !opened) throw new AdbException("stream refused by adbd");
    }

    /**
     * Read the whole stream to completion and return it as text.
     * Blocks until the stream closes; fails if no data arrives for 60 seconds.
     */
    public String readAll() throws AdbException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            byte[] chunk;
            try {
                // The 60 s limit applies to each chunk, not the whole read: output arriving every
                // 59 s never times out.
                chunk = incoming.poll(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AdbException("interrupted reading stream", e);
            }
            if (chunk == null) throw new AdbException("stream read timed out");
            if (chunk == NO_DATA) break; // remote closed
            out.write(chunk, 0, chunk.length);
            // Acknowledge data so the remote keeps sending.
            conn.sendOkay(this);
        }
        return new String(out.toByteArray());
    }

    /**
     * Read just the first newline-terminated line from the stream (trimmed),
     * blocking up to {@code timeoutMs}, without waiting for the stream to close.
     * Returns null on timeout or if the stream closes without a full line.
     */
    public String readLine(long timeoutMs) throws AdbException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null; // no complete line yet
            byte[] chunk;
            try {
                chunk = incoming.poll(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AdbException("interrupted reading stream", e);
            }
            // A close before a newline returns null, and the partial line is dropped.
            if (chunk == null || chunk == NO_DATA) return null;
            conn.sendOkay(this);
            for (byte b : chunk) {
                // Bytes after the first newline in the chunk are discarded. trim() also removes a
                // trailing \r.
                if (b == '\n') return new String(buf.toByteArray()).trim();
                buf.write(b);
            }
        }
    }

    public boolean isClosed() { return closed; }
}
