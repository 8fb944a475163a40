package com.lanlanex.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Runs one of the stand-ins of stubs/ as its own process on a loopback port, for a test. */
public final class Stub implements AutoCloseable {
    public final int port;
    private final Process process;

    public Stub(String file) throws Exception { this(file, 0); }

    /** On the given port, or a free one for 0, with more arguments after the port. */
    public Stub(String file, int port, String... more) throws Exception {
        if (port == 0) try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        this.port = port;
        String[] cmd = new String[3 + more.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "stubs/" + file;
        cmd[2] = String.valueOf(port);
        System.arraycopy(more, 0, cmd, 3, more.length);
        process = new ProcessBuilder(cmd).inheritIO().start();
        for (long until = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception notYet) {
                if (System.currentTimeMillis() > until || !process.isAlive()) throw new IllegalStateException(file + " did not start");
            }
        }
    }

    public String base() { return "http://127.0.0.1:" + port; }

    /** A plain POST of a body, the answer's text. */
    public String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) in.transferTo(b);
        return b.toString(StandardCharsets.UTF_8);
    }

    @Override public void close() {
        process.destroy();
        try { process.waitFor(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
