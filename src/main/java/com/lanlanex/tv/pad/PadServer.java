/*
 * Serves a phone remote over the local network: a daemon thread accepts TCP connections on the
 * first port from 8121 to 8129 that binds, and each connection gets its own thread. That thread
 * reads one HTTP request, checks the saved key and the GET method, then answers with a page, an
 * image or JSON, or upgrades to a WebSocket. Upgraded connections become sessions in a shared list
 * guarded by its own lock. Incoming text frames are parsed and handed to the Listener on the main
 * thread, while send pushes text frames through a single sender thread. start must run before url
 * can return a link, and stop closes the server and every session socket.
 */
package com.lanlanex.tv.pad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanlanex.tv.net.MiniHttp;
import com.lanlanex.tv.net.WebSocket;
import com.lanlanex.tv.remote.Account;
import com.lanlanex.tv.theme.Themes;
import com.lanlanex.tv.ui.qr.QrDraw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Up to six phones can hold the remote open.
 **/
public final class PadServer {
	/**
	 * Ports are tried in ascending order and the first that binds is kept.
	 */
	private static final int FIRST_PORT = 8121, LAST_PORT = 8129;
	/**
	 * Checked against the sessions list; a phone over the limit still completes the handshake,
	 * then gets a "full" note and is closed.
	 */
	public static final int MAX_PHONES = 6;
	/**
	 * The key persists across restarts so a scanned code keeps working; a stored value whose
	 * length isn't 12 is replaced and saved, and links carrying the old key then get 403.
	 */
	static final String KEY_PREF = "pad_key";

	public interface Listener {
		String hello(int phone);
		void onOp(int phone, PadProtocol.Op op);
		byte[] tile(String pkg);
		byte[] icon();
		byte[] apps();
	}

	/**
	 * out doubles as the write lock: send and the ping reply both synchronize on it so frames from
	 * different threads never interleave.
	 */
	private static final class Session {
		final int phone;
		final Socket socket;
		final OutputStream out;

		Session(int phone, Socket socket, OutputStream out) {
			this.phone = phone;
			this.socket = socket;
			this.out = out;
		}
	}

	private final Context ctx;
	private final Listener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	// one thread so phones always hear commands in the order they happened
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final String key;

	private final List<Session> sessions = new ArrayList<Session>();
	/**
	 * Incremented for every upgrade, refused ones included, so numbers start at 1 and aren't
	 * reused; touched only under the sessions lock.
	 */
	private int lastPhone;
	private ServerSocket server;
	/**
	 * Stays -1 until start binds, which makes url return null.
	 */
	private int port = -1;
	private volatile boolean running;

	public PadServer(Context ctx, Listener listener) {
		this.ctx = ctx.getApplicationContext();
		this.listener = listener;
		SharedPreferences prefs = this.ctx.getSharedPreferences("lanlanex_tv", Context.MODE_PRIVATE);
		String saved = prefs.getString(KEY_PREF, "");
		if (saved.length() != 12) {
			saved = MiniHttp.key();
			prefs.edit().putString(KEY_PREF, saved).apply();
		}
		key = saved;
	}

	public synchronized void start() throws Exception {
		for (int p = FIRST_PORT; p <= LAST_PORT; p++) {
			try {
				server = new ServerSocket(p);
				port = p;
				break;
			} catch (Exception ignored) {
			}
		}
		// Reached when every port in the range failed to bind.
		if (server == null) {
			throw new Exception("no free port");
		}
		// Set before the accept thread starts so its loop doesn't exit at once.
		running = true;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				acceptLoop();
			}
		}, "pad-server");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		// Cleared first so the accept loop breaks, rather than retries, when the closed server
		// socket makes accept throw.
		running = false;
		try {
			if (server != null) {
				server.close();
			}
		} catch (Exception ignored) {
		}
		List<Session> all;
		synchronized (sessions) {
			// Copied under the lock and closed outside it, because each reader's finally block
			// takes the same lock to remove its session.
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			try {
				s.socket.close();
			} catch (Exception ignored) {
			}// the reader loop unwinds
		}
		sender.shutdown();
	}

	public int phones() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	public String url() {
		String ip = MiniHttp.localIp();
		return ip == null || port < 0 ? null : "http://" + ip + ":" + port + "/?k=" + key;
	}

	/**
	 * Fire and forget; sent from a worker thread. A negative phone sends to all.
	 **/
	public void send(int phone, final String message) {
		// The targets are snapshotted so the write loop runs without the lock; a session that
		// leaves meanwhile may get one write, which fails and closes it.
		final List<Session> targets = new ArrayList<Session>();
		synchronized (sessions) {
			for (Session s : sessions) {
				if (phone < 0 || s.phone == phone) {
					targets.add(s);
				}
			}
		}
		if (targets.isEmpty()) {
			return;
		}
		try {
			sender.execute(new Runnable() {

				@Override
				public void run() {
					byte[] body = message.getBytes(StandardCharsets.UTF_8);
					for (Session s : targets) {
						try {
							synchronized (s.out) {
								WebSocket.frame(s.out, 1, body);
								s.out.flush();
							}
						} catch (Exception dead) {
							try {
								s.socket.close();
							} catch (Exception ignore) {
							}
						}
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = server.accept();
				// This 15 s limit covers reading the HTTP request; phone raises it to 45 s after
				// the upgrade.
				socket.setSoTimeout(15000);
				socket.setTcpNoDelay(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						handle(socket);
					}
				}, "pad-page");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				// While running, a failed accept is skipped; after stop, the loop ends.
				if (running) {
					continue;
				}
				break;
			}
		}
	}

	private void handle(Socket socket) {
		// Try-with-resources closes the socket on every path, including after a WebSocket session
		// returns.
		try (Socket s = socket) {
			BufferedInputStream in = new BufferedInputStream(s.getInputStream());
			BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream());
			MiniHttp.Request req = MiniHttp.read(in, 1024);
			if (req == null) {
				return;
			}
			// Every path needs the key, the page and the WebSocket included; a missing or wrong k
			// gets the localized page saying the link no longer works.
			if (!key.equals(req.param("k")) || !req.method.equals("GET")) {
				MiniHttp.html(out, 403, gone());
				return;
			}
			if (req.path.equals("/ws") && WebSocket.wanted(req)) {
				phone(socket, in, out, req);
				return;
			}
			if (req.path.equals("/logo.png")) {
				MiniHttp.respond(out, 200, "image/png", asset("lanlanex-logo.png"));
				return;
			}
			if (req.path.equals("/icon.png")) {
				MiniHttp.respond(out, 200, "image/png", listener.icon());
				return;
			}
			if (req.path.equals("/apps.json")) {
				MiniHttp.respond(out, 200, "application/json; charset=utf-8", listener.apps());
				return;
			}
			if (req.path.equals("/tile.png")) {
				String pkg = req.param("p");
				// An invalid package name never reaches the listener; it and a null tile both give
				// 404.
				byte[] tile = PadProtocol.isPackage(pkg) ? listener.tile(pkg) : null;
				if (tile == null) {
					MiniHttp.html(out, 404, "");
				} else {
					MiniHttp.respond(out, 200, "image/png", tile);
				}
				return;
			}
			if (req.path.equals("/qr.png")) {
				String link = url();
				if (link == null) {
					MiniHttp.html(out, 404, "");
				} else {
					// Drawn on each request from the current url(), so it follows IP or port
					// changes; the bitmap is recycled once encoded.
					Bitmap pic = QrDraw.toBitmap(link, 480, 0xFFFFFFFF, 0xFF161012);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					pic.compress(Bitmap.CompressFormat.PNG, 100, png);
					pic.recycle();
					MiniHttp.respond(out, 200, "image/png", png.toByteArray());
				}
				return;
			}
			if (req.path.equals("/")) {
				String page = new String(asset("remote.html"), StandardCharsets.UTF_8);
				boolean ar = Themes.isArabic(ctx);
				String tv = Account.tvName(ctx);
				// The key goes into the page so its script can reach the key-checked paths, and
				// the TV name is escaped because it is inserted as HTML.
				page = page.replace("__LANG__", ar ? "ar" : "en");
				page = page.replace("__DIR__", ar ? "rtl" : "ltr");
				page = page.replace("__KEY__", key);
				page = page.replace("__TV__", MiniHttp.esc(tv.isEmpty() ? "Lanlanex TV" : tv));
				MiniHttp.html(out, 200, page);
				return;
			}
			MiniHttp.html(out, 404, "");
		} catch (Throwable ignored) {
		}
	}

	private String gone() {
		boolean ar = Themes.isArabic(ctx);
		return MiniHttp.page(ar, ar ? "راميرا TV" : "Lanlanex TV",
				ar ? "<p>هذا الرابط لم يعد يعمل. على التلفزيون افتح: الإعدادات ← التحكم عن بعد ← ريموت الجوال، وامسح الرمز من جديد.</p>"
						: "<p>This link no longer works. On the TV open Settings → Remote control → Phone remote, and scan the code again.</p>");
	}

	/**
	 * Capacity check and numbering happen in one locked step, so two phones racing for the last
	 * slot can't both be admitted.
	 */
	private void phone(Socket socket, InputStream in, OutputStream out, MiniHttp.Request req) throws Exception {
		boolean full;
		final Session me;
		synchronized (sessions) {
			full = sessions.size() >= MAX_PHONES;
			me = new Session(++lastPhone, socket, out);
			if (!full) {
				sessions.add(me);
			}
		}
		WebSocket.handshake(out, req);
		if (full) {
			synchronized (out) {
				WebSocket.frame(out, 1, PadProtocol.note("full").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			return;
		}
		try {
			socket.setSoTimeout(45000);
			// hello is built on the main thread, where the listener's callbacks run, and send
			// queues it behind messages already waiting.
			main.post(new Runnable() {

				@Override
				public void run() {
					send(me.phone, listener.hello(me.phone));
				}
			});
			while (running) {
				WebSocket.Frame f = WebSocket.read(in, 6000);
				// 8 = close, 9 = ping, 10 = pong, 1 = text
				if (f == null || f.opcode == 8) {
					break;
				}
				if (f.opcode == 9) {
					synchronized (out) {
						WebSocket.write(out, 10, f.payload);
					}
					continue;
				}
				if (f.opcode == 1) {
					final PadProtocol.Op op = PadProtocol.parse(f.text());
					// Unparsable text and ops of kind 'p' are dropped without reaching the
					// listener.
					if (op == null || op.kind == 'p') {
						continue;
					}
					main.post(new Runnable() {

						@Override
						public void run() {
							listener.onOp(me.phone, op);
						}
					});
				}
			}
		} finally {
			// Removal in finally frees the slot however the loop ends, whether by close frame,
			// null frame, stop or an exception.
			synchronized (sessions) {
				sessions.remove(me);
			}
		}
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = ctx.getAssets().open(name)) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads the whole asset into memory in 8 KB chunks until read stops returning bytes.
			while ((n = in.read(buf)) > 0) {
				all.write(buf, 0, n);
			}
			return all.toByteArray();
		}
	}
}
