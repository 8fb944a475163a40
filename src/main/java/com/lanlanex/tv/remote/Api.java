package com.lanlanex.tv.remote;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A small synchronous HTTP client for the remote API, built on
 * {@link HttpURLConnection}: POST a JSON object and read a JSON answer back,
 * or fetch an inbox document.
 */
public final class Api {

    /** A failed call: the HTTP status (0 for network or local errors) and an error code. */
    public static final class Failure extends Exception {
        public final int status;
        public final String code;

        Failure(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    private Api() {
    }

    public static JSONObject post(Context ctx, String path, JSONObject body, boolean withAccessToken)
            throws Failure {
        HttpURLConnection conn = null;
        try {
            // Calls get 10 s to connect and 20 s to read.
            conn = open(Account.base(ctx) + path, 10000, 20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (withAccessToken) {
                conn.setRequestProperty("Authorization", "Bearer " + Account.token(ctx));
            }
            // A null body is sent as an empty JSON object.
            byte[] payload = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            // The answer is read before the status check, so an error body's "error" field becomes
            // the failure code. Without that field the code is "http".
            JSONObject answer = answer(conn, status);
            if (status >= 400) {
                throw new Failure(status, answer.optString("error", "http"));
            }
            return answer;
        } catch (Failure f) {
            // Failure is rethrown as is so the generic catch below doesn't relabel it as a network
            // error.
            throw f;
        } catch (Exception e) {
            // Every other exception, including I/O, bad URLs and timeouts, becomes status 0
            // "network".
            throw new Failure(0, "network");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The value of {@code key} in a JSON answer, or "" when absent or null. */
    public static String text(JSONObject json, String key) {
        // isNull covers both a missing key and a JSON null, so a null comes back as "" rather than
        // the text "null".
        return json == null || json.isNull(key) ? "" : json.optString(key, "");
    }

    /** An inbox read: the body (null on a 304), the ETag to revalidate with and
     *  the {@code Date} header's epoch millis, or the local clock when the
     *  header is missing. */
    public static final class Read {
        public final String body;
        public final String etag;
        public final long serverTime;

        Read(String body, String etag, long serverTime) {
            this.body = body;
            this.etag = etag;
            this.serverTime = serverTime;
        }
    }

    /**
     * GET an inbox document, either a path on the API base (sent with the access
     * token) or an allowed storage URL, as a conditional request: {@code etag}
     * goes out as {@code If-None-Match} and a 304 returns a {@link Read} with a
     * null body and the same etag. Every other non-200 answer throws.
     */
    public static Read inbox(Context ctx, String url, String etag) throws Failure {
        HttpURLConnection conn = null;
        // A leading "/" marks a path on the API base. Only those requests carry the access token,
        // and absolute URLs must pass allowedInbox first.
        boolean edge = url.startsWith("/");
        if (edge) {
            url = Account.base(ctx) + url;
        }
        if (!edge && !allowedInbox(url)) {
            throw new Failure(0, "bad-inbox");
        }
        try {
            conn = open(url, 6000, 8000);
            if (edge) {
                conn.setRequestProperty("Authorization", "Bearer " + Account.token(ctx));
            }
            if (etag != null && !etag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            int status = conn.getResponseCode();
            // The Date header is read before the status check, so a 304 also carries a server
            // time. Without the header the local clock is used.
            long serverTime = conn.getHeaderFieldDate("Date", System.currentTimeMillis());
            if (status == 304) {
                // On a 304 the caller's own etag is passed back, so the next request revalidates
                // with it.
                return new Read(null, etag, serverTime);
            }
            if (status != 200) {
                throw new Failure(status, status == 401 ? "unauthorized" : "http");
            }
            // The ETag is null when the server sends none.
            return new Read(readAll(conn.getInputStream()), conn.getHeaderField("ETag"),
                    serverTime);
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(0, "network");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A non-path inbox URL must be https on a Google Cloud Storage host. */
    static boolean allowedInbox(String url) {
        try {
            Uri u = Uri.parse(url);
            // The host is lowercased and a null host becomes "". The ".storage.googleapis.com"
            // suffix requires a dot, so "xstorage.googleapis.com" does not match.
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(u.getScheme())
                    && (host.equals("storage.googleapis.com")
                            || host.endsWith(".storage.googleapis.com"));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject answer(HttpURLConnection conn, int status) throws Exception {
        // Answers of 400 and above come from the error stream, which can be null. A null stream is
        // read as "".
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String text = in == null ? "" : readAll(in);
        try {
            // An empty or unparseable body yields an empty object instead of throwing.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static HttpURLConnection open(String url, int connectMs, int readMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        // Caching is off. Revalidation relies only on the explicit If-None-Match header.
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "LanlanexTV");
        return conn;
    }

    /** Read a whole response as UTF-8, refusing more than 2,000,000 bytes. */
    private static String readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long total = 0;
            for (int n; (n = stream.read(chunk)) != -1; ) {
                total += n;
                // The limit is checked before the chunk is buffered, so at most 2,000,000 bytes
                // are ever held.
                if (total > 2_000_000) {
                    throw new Exception("too large");
                }
                buffer.write(chunk, 0, n);
            }
            // Decoding waits for the full body so multi-byte UTF-8 characters split across chunks
            // decode correctly.
            return new String(buffer.toByteArray(), "UTF-8");
        }
    }
}
