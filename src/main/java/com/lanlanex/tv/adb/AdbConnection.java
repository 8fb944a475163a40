package com.lanlanex.tv.adb;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single ADB-over-TCP connection: CNXN handshake with RSA auth against the
 * TV's adbd, a background reader that demultiplexes many streams, and a simple
 * blocking API to run shell commands ({@code exec:}).
 */
public final class AdbConnection implements AutoCloseable, Shell {

    /** Thrown when the TV's adbd is reachable but the host is not yet trusted. */
    public static final class NotAuthorized extends AdbException {
        public NotAuthorized() { super("the TV did not authorize this device (approve the dialog on the TV)"); }
    }

    private final Socket socket;
    private final AdbCrypto crypto;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Keyed by our local id. In OKAY, WRTE and CLSE the remote puts that id in arg1.
     */
    private final ConcurrentHashMap<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    /**
     * Local ids start at 1 and are never reused on this connection.
     */
    private final AtomicInteger nextLocalId = new AtomicInteger(1);
    private volatile boolean connected;     // CNXN done
    private volatile boolean dead;          // reader stopped / socket closed
    /**
     * Any value the caller passes other than -1 still sends the key.
     */
    private static final int SILENT = -1;   // auth timeout meaning: never send the public key
    private Thread reader;

    private AdbConnection(Socket s, AdbCrypto crypto) throws IOException {
        this.socket = s;
        this.crypto = crypto;
        this.in = new DataInputStream(s.getInputStream());
        this.out = s.getOutputStream();
    }

    /**
     * Connect and authenticate. If the key is not trusted yet, the public key is
     * sent so the TV shows its authorization dialog, and the reply is awaited
     * for up to {@code authTimeoutMs} (at least one second).
     */
    public static AdbConnection connect(String host, int port, AdbCrypto crypto,
                                        int connectTimeoutMs, int authTimeoutMs) throws AdbException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            s.setTcpNoDelay(true);
            AdbConnection c = new AdbConnection(s, crypto);
            c.handshake(authTimeoutMs);
            c.startReader();
            return c;
        } catch (AdbException e) {
            // The socket is closed on every failure. AdbException, including NotAuthorized, passes
            // through unchanged; other I/O errors are reported as unreachable.
            closeQuietly(s);
            throw e;
        } catch (IOException e) {
            closeQuietly(s);
            throw new AdbException("could not reach adbd at " + host + ":" + port
                    + " (enable ADB/Network debugging on the TV)", e);
        }
    }

    /**
     * Attach without ever popping the authorization dialog: succeeds only when
     * {@code crypto} is already trusted by the TV, otherwise throws
     * {@link NotAuthorized} as soon as the signature is rejected.
     */
    public static AdbConnection connectSilently(String host, int port, AdbCrypto crypto,
                                                int connectTimeoutMs) throws AdbException {
        return connect(host, port, crypto, connectTimeoutMs, SILENT);
    }

    /** @param authTimeoutMs how long to wait for the user to accept the key, or
     *                       {@code SILENT} to never send the public key. */
    private void handshake(int authTimeoutMs) throws AdbException, IOException {
        // Send CNXN first (the host banner), then answer the TV's AUTH challenge.
        byte[] banner = AdbProtocol.connectBanner();
        send(AdbProtocol.message(
                AdbProtocol.A_CNXN,
                AdbProtocol.VERSION,
                AdbProtocol.MAX_DATA,
                banner));

        // Each read may take 10 s until the public key is sent; after that the auth timeout
        // applies.
        socket.setSoTimeout(10_000);
        boolean publicKeySent = false;
        boolean signed = false;
        while (true) {
            Msg m;
            try {
                m = readMessage();
            } catch (SocketTimeoutException | EOFException e) {
                // After the public key was sent, no answer means it was not accepted.
                if (publicKeySent) throw new NotAuthorized();
                // A timeout or EOF before the key was sent is a plain I/O failure, not a refusal.
                throw e;
            }
            // CNXN can come straight after the signature, or only after the user accepts the key.
            if (m.header.command == AdbProtocol.A_CNXN) {
                connected = true;
                return; // authenticated and connected
            }
            if (m.header.command != AdbProtocol.A_AUTH
                    || m.header.arg0 != AdbProtocol.AUTH_TOKEN) {
                throw new AdbException("unexpected message during handshake: 0x"
                        + Integer.toHexString(m.header.command));
            }
            // Only one signature is tried. A second AUTH TOKEN means it was refused, and every
            // later TOKEN sends the key again.
            if (!signed) {
                // First AUTH TOKEN: try signing the token with our key.
                byte[] sig;
                try {
                    sig = crypto.signToken(m.payload);
                } catch (Exception e) {
                    throw new AdbException("failed to sign auth token", e);
                }
                send(AdbProtocol.message(AdbProtocol.A_AUTH,
                        AdbProtocol.AUTH_SIGNATURE, 0, sig));
                signed = true;
            } else {
                // TV rejected the signature (key not trusted yet): send our
                // public key so it shows the authorization dialog.
                if (authTimeoutMs == SILENT) throw new NotAuthorized();
                send(AdbProtocol.message(AdbProtocol.A_AUTH,
                        AdbProtocol.AUTH_RSAPUBLICKEY, 0,
                        crypto.adbPublicKey()));
                publicKeySent = true;
                // Wait for the user to accept on the TV (or time out).
                socket.setSoTimeout(Math.max(authTimeoutMs, 1000));
            }
        }
    }

    private void startReader() {
        reader = new Thread(new Runnable() {
            @Override public void run() { readLoop(); }
        }, "adb-reader");
        // A daemon thread, so an open connection never keeps the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            // 0 means no timeout, so an idle connection does not end the reader.
            socket.setSoTimeout(0); // reads can block indefinitely
            while (!dead) {
                Msg m = readMessage();
                switch (m.header.command) {
                    case AdbProtocol.A_OKAY:
                        AdbStream os = streams.get(m.header.arg1);
                        if (os != null) os.onOpenOkay(m.header.arg0);
                        break;
                    case AdbProtocol.A_WRTE:
                        AdbStream ws = streams.get(m.header.arg1);
                        if (ws != null) ws.onData(m.payload);
                        break;
                    case AdbProtocol.A_CLSE:
                        // Removed first, so any later message for this id is ignored.
                        AdbStream cs = streams.remove(m.header.arg1);
                        if (cs != null) {
                            cs.onClosed();
                            // ack the close
                            try { send(AdbProtocol.message(AdbProtocol.A_CLSE,
                                    cs.localId(), cs.remoteId(), null)); } catch (IOException ignored) {}
                        }
                        break;
                    default:
                        // ignore unknown
                }
            }
        } catch (Exception e) {
            // Any error ends the reader, including EOF, bad magic, an oversized payload, or the
            // socket closed by close(). Every open stream is then closed so its waiting readers
            // return.
            dead = true;
            for (AdbStream s : streams.values()) s.onClosed();
            streams.clear();
        }
    }

    // ---------------- Public use ----------------

    /** Open a stream running an ADB service (e.g. "exec:cmd", "shell:"). */
    public AdbStream open(String destination) throws AdbException {
        if (dead) throw new AdbException("connection is closed");
        int localId = nextLocalId.getAndIncrement();
        AdbStream stream = new AdbStream(this, localId);
        // Registered before OPEN is sent, so an OKAY that the reader gets at once finds the
        // stream.
        streams.put(localId, stream);
        try {
            // adbd expects the service name to end with a NUL byte.
            byte[] dest = (destination + "\0").getBytes();
            send(AdbProtocol.message(AdbProtocol.A_OPEN, localId, 0, dest));
        } catch (IOException e) {
            streams.remove(localId);
            throw new AdbException("failed to open stream", e);
        }
        stream.awaitOpen(15_000);
        return stream;
    }

    /**
     * Run a one-shot command through the {@code exec:} service and return
     * its output once the stream closes.
     */
    public String shell(String command) throws AdbException {
        // Blocks until the remote closes the stream, and fails if a single wait for output exceeds
        // 60 s.
        AdbStream s = open("exec:" + command);
        return s.readAll();
    }

    /** Shell-interface alias (see {@link Shell}) for {@link #shell(String)}. */
    @Override public String run(String command) throws AdbException {
        return shell(command);
    }

    // ---------------- Internals ----------------

    void sendOkay(AdbStream s) throws AdbException {
        try {
            send(AdbProtocol.message(AdbProtocol.A_OKAY,
                    s.localId(), s.remoteId(), null));
        } catch (IOException e) {
            throw new AdbException("failed to ack stream data", e);
        }
    }

    /**
     * Synchronized so acks sent from the reader and callers' writes never interleave the bytes of
     * two messages.
     */
    private synchronized void send(byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }

    private static final class Msg {
        AdbProtocol.Header header;
        byte[] payload;
    }

    private Msg readMessage() throws AdbException, IOException {
        byte[] hdr = new byte[AdbProtocol.HEADER];
        in.readFully(hdr);
        AdbProtocol.Header h = AdbProtocol.parseHeader(hdr);
        // The magic must be the bitwise NOT of the command; anything else means the stream is out
        // of step or the peer is not adbd.
        if ((~h.command) != h.magic) {
            throw new AdbException("bad ADB magic (not an adbd endpoint)");
        }
        byte[] data = new byte[0];
        if (h.dataLength > 0) {
            // Accepts up to 2 * MAX_DATA, which is 524 288 bytes, and rejects larger lengths
            // before allocating.
            if (h.dataLength > AdbProtocol.MAX_DATA * 2) {
                throw new AdbException("oversized ADB payload: " + h.dataLength);
            }
            data = new byte[h.dataLength];
            in.readFully(data);
        }
        // The data checksum is not verified.
        Msg m = new Msg();
        m.header = h;
        m.payload = data;
        return m;
    }

    /**
     * True only after CNXN and before the reader stops or close() runs.
     */
    public boolean isConnected() { return connected && !dead; }

    @Override
    public void close() {
        dead = true;
        if (reader != null) reader.interrupt();
        // Closing the socket makes the reader's blocked read fail, which closes all streams; the
        // interrupt alone does not unblock a socket read.
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
