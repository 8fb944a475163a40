package com.lanlanex.tv.family;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streams the files out of a multipart POST body one file at a time, without holding their
 * bytes in memory.
 */
public final class Multipart {

    public interface Handler {
        /** A stream to write the file's bytes to. */
        OutputStream begin(String filename) throws IOException;

        /** The file ended; ok says whether its bytes are whole (false on overflow). */
        void end(boolean ok) throws IOException;
    }

    private static final int MAX_HEADER_LINES = 40;
    private static final int MAX_HEADER_LINE = 8192;

    private final InputStream in;
    private final byte[] buf = new byte[64 * 1024];
    private int pos;
    private int lim;
    private long remaining;

    private Multipart(final InputStream in, final long contentLength) {
        this.in = in;
        this.remaining = contentLength;
        // The body's first boundary has no CRLF before it, so a virtual CRLF is put ahead of
        // the body to let it match the delimiter too.
        buf[0] = '\r';
        buf[1] = '\n';
        lim = 2;
    }

    /**
     * Streams the files out; parts without a filename are drained and skipped.
     *
     * @return the number of file parts seen, kept or dropped
     */
    public static int readFiles(final InputStream in, final long contentLength, final String boundary,
                         final long maxBytes, final Handler handler) throws IOException {
        final Multipart mp = new Multipart(in, contentLength);
        // The CRLF before each boundary belongs to the delimiter, not to the file's bytes.
        final byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The preamble before the first boundary is discarded; no boundary at all means no files.
        if (!mp.copyUntil(delim, null, Long.MAX_VALUE)) {
            return 0;
        }
        int files = 0;
        while (true) {
            final int m1 = mp.read();
            final int m2 = mp.read();
            // After a boundary, "--" closes the body and CRLF starts a part's headers; anything
            // else ends parsing.
            if (m1 == '-' && m2 == '-' || m1 != '\r' || m2 != '\n') {
                return files; // closing boundary or malformed part
            }
            String filename = null;
            // Headers end at a blank line, at end of stream, or at a line over 8192 bytes.
            for (int header = 0; header < MAX_HEADER_LINES; header++) {
                final String line = mp.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    filename = filenameOf(line);
                }
            }
            if (filename == null || filename.isEmpty()) {
                // Parts without a filename are drained with no size limit.
                if (!mp.copyUntil(delim, null, Long.MAX_VALUE)) {
                    return files;
                }
                continue;
            }
            ++files;
            final boolean whole;
            final OutputStream out = handler.begin(filename);
            try {
                // false here means the stream ended before the next delimiter, so no further parts
                // can follow.
                whole = mp.copyUntil(delim, out, maxBytes);
            } finally {
                // The handler's stream is closed even if copying throws.
                out.close();
            }
            // ok is false when the body was truncated or the file went over maxBytes.
            handler.end(whole && !mp.overflowed);
            if (!whole) {
                return files;
            }
        }
    }

    /** The filename parameter of a Content-Disposition header line, else null. */
    static String filenameOf(final String line) {
        final String lower = line.toLowerCase();
        final int at = lower.indexOf("filename=\"");
        if (at < 0) {
            return null;
        }
        final int start = at + "filename=\"".length();
        final int end = line.indexOf('"', start);
        // The match is found in a lowercased copy, but the value is cut from the original line, so
        // its case is kept.
        return end < start ? null : line.substring(start, end);
    }

    /** Set by emit when a file exceeded the limit; reset at the start of copyUntil. */
    private boolean overflowed;

    /**
     * Copies the bytes before delim into out until delim has gone by (consumed), discarding them
     * when out is null, up to a limit on the bytes kept per file.
     *
     * @return true if the delimiter was found, false on end of stream
     */
    private boolean copyUntil(final byte[] delim, final OutputStream out, final long maxBytes)
            throws IOException {
        overflowed = false;
        long kept = 0;
        int matched = 0;
        while (true) {
            if (pos == lim && !fill()) {
                // At end of stream, a partly matched delimiter was really data, so it is written
                // out.
                if (matched > 0 && out != null && !overflowed) {
                    out.write(delim, 0, matched);
                }
                return false;
            }
            int runStart = pos;
            while (pos < lim) {
                if (buf[pos] == delim[matched]) {
                    // The pending run is flushed before matching begins. Matched bytes are never
                    // part of a run, because runStart moves past each one.
                    if (matched == 0 && pos > runStart && !overflowed && out != null) {
                        kept = emit(out, buf, runStart, pos - runStart, kept, maxBytes);
                    }
                    matched++;
                    pos++;
                    runStart = pos;
                    if (matched == delim.length) {
                        return true;
                    }
                } else if (matched > 0) {
                    if (out != null && !overflowed) {
                        // A partial match that fails was data. It is rewritten from delim because
                        // those bytes may belong to an earlier fill of buf.
                        kept = emit(out, delim, 0, matched, kept, maxBytes);
                    }
                    matched = 0;
                    runStart = pos; // pos stays: this byte is retested as a first match
                } else {
                    pos++;
                }
            }
            // Flush the pending run before buf is refilled and overwritten.
            if (matched == 0 && pos > runStart && !overflowed && out != null) {
                kept = emit(out, buf, runStart, pos - runStart, kept, maxBytes);
            }
        }
    }

    /** Writes out of b, unless that would cross the limit; on that it marks overflowed. */
    private long emit(final OutputStream out, final byte[] b, final int off, final int len,
                      final long kept, final long maxBytes) throws IOException {
        // A chunk that would cross the limit is dropped and overflowed set; callers skip later
        // writes, so the output is a prefix of at most maxBytes. The scan continues to find the
        // next delimiter.
        if (kept + len > maxBytes) {
            overflowed = true;
            return kept;
        }
        out.write(b, off, len);
        return kept + len;
    }

    private int read() throws IOException {
        if (pos == lim && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    /** The next line; strips CRLF; null on end of stream or on a runaway line. */
    private String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        while (true) {
            final int b = read();
            if (b < 0) {
                return null;
            }
            if (b == '\n') {
                String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
                if (s.endsWith("\r")) {
                    s = s.substring(0, s.length() - 1);
                }
                return s;
            }
            if (line.size() >= MAX_HEADER_LINE) {
                return null;
            }
            line.write(b);
        }
    }

    private boolean fill() throws IOException {
        if (remaining <= 0) {
            return false;
        }
        // Never reads past contentLength; the cast is bounded by the 64 KiB buffer.
        final int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
        if (n <= 0) {
            return false;
        }
        remaining -= n;
        pos = 0;
        lim = n;
        return true;
    }
}
