/*
 * Static helpers for a small blocking HTTP server. read turns a raw stream into a Request holding
 * the method, path, decoded query, lower-cased headers and a body sized by Content-Length. respond
 * and html write one complete response with Connection: close, so each connection carries a single
 * exchange. localIp finds a private IPv4 address and key makes a random pairing key. esc and page
 * produce escaped HTML wrapped in a shared styled page. No state is kept between calls.
 */
package com.lanlanex.tv.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A tiny HTTP/1.1 server helper — requests in, raw streams out. */
public final class MiniHttp {

  private MiniHttp() {
  }

  /** A parsed request. */
  public static final class Request {
    public String method = "";
    public String path = "/";
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> headers = new HashMap<>();
    public byte[] body = new byte[0];

    /**
     * A missing parameter comes back as an empty string, never null, so callers can test isEmpty
     * directly.
     */
    public String param(String k) {
      String v = query.get(k);
      return v == null ? "" : v;
    }

    /**
     * The name is lower-cased because read stores header names lower-cased, which makes lookups
     * case-insensitive.
     */
    public String header(String k) {
      String v = headers.get(k.toLowerCase(Locale.ROOT));
      return v == null ? "" : v;
    }

    /**
     * The body is parsed as URL-encoded form data on every call, so a body that is not a form
     * yields an empty string for each key.
     */
    public String form(String k) {
      return parseQuery(new String(body, StandardCharsets.UTF_8)).getOrDefault(k, "");
    }
  }

  /** Read one request (headers + Content-Length body), or null if malformed. */
  public static Request read(InputStream in, int maxBody) throws IOException {
    // Reading one byte at a time stops exactly at the blank line, leaving the body unread in the
    // stream for the Content-Length loop below.
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int state = 0;
    for (int b; (b = in.read()) != -1; ) {
      head.write(b);
      // The state counts progress through CRLF CRLF: 1 after \r, 2 after \r\n, 3 after \r\n\r, 4
      // when it ends. A stray \r restarts at 1 and any other byte at 0, so "\r\r\n\r\n" steps
      // 1,1,2,3,4.
      state = (state == 0 && b == '\r') ? 1 : (state == 1 && b == '\n') ? 2
          : (state == 2 && b == '\r') ? 3 : (state == 3 && b == '\n') ? 4
              : b == '\r' ? 1 : 0;
      if (state == 4) break;
      // A header block over 16 KiB is refused; reaching end of stream before the blank line also
      // returns null below.
      if (head.size() > 16 * 1024) return null;
    }
    if (state != 4) return null;
    // ISO-8859-1 maps each byte to one char, so header bytes survive unchanged, and lines[0] is
    // the request line.
    String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
    String[] req = lines[0].split(" ");
    if (req.length < 2) return null;
    Request r = new Request();
    r.method = req[0];
    String target = req[1];
    // For example, "/set?a=1&b=x%20y" gives path "/set" and the query {a=1, b=x y}.
    int q = target.indexOf('?');
    r.path = q < 0 ? target : target.substring(0, q);
    if (q >= 0) r.query.putAll(parseQuery(target.substring(q + 1)));
    for (int i = 1; i < lines.length; i++) {
      int c = lines[i].indexOf(':');
      // c > 0 skips lines with no colon or an empty header name.
      if (c > 0) {
        r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT),
            lines[i].substring(c + 1).trim());
      }
    }
    // A missing or non-numeric Content-Length leaves len at 0, so no body is read.
    int len = 0;
    try {
      len = Integer.parseInt(r.header("content-length"));
    } catch (Exception ignored) {
    }
    if (len > maxBody) return null;
    if (len > 0) {
      byte[] body = new byte[len];
      // read may return fewer bytes than asked, so the loop runs until the body is full; end of
      // stream mid-body yields null.
      for (int got = 0; got < len; ) {
        int n = in.read(body, got, len - got);
        if (n < 0) return null;
        got += n;
      }
      r.body = body;
    }
    return r;
  }

  /**
   * Pairs with no '=' or with an empty name are dropped, pairs that fail to decode are skipped,
   * and a repeated key keeps its last value.
   */
  static Map<String, String> parseQuery(String s) {
    Map<String, String> out = new HashMap<>();
    for (String part : s.split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        try {
          out.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
              URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        } catch (Exception ignored) {
        }
      }
    }
    return out;
  }

  public static void respond(OutputStream out, int status, String type, byte[] body)
      throws IOException {
    // Any status other than 200 gets the reason phrase "Error"; Connection: close tells the client
    // the socket carries no further requests.
    String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
        + "Content-Type: " + type + "\r\n"
        + "Content-Length: " + body.length + "\r\n"
        + "Cache-Control: no-store\r\n"
        + "Connection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }

  public static void html(OutputStream out, int status, String html) throws IOException {
    respond(out, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }

  /** The box's site-local IPv4 address, or null if there is none. */
  public static String localIp() {
    // The first match in enumeration order wins, and any exception while walking the interfaces
    // gives null.
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces.hasMoreElements()) {
        NetworkInterface iface = ifaces.nextElement();
        if (!iface.isUp() || iface.isLoopback()) continue;
        Enumeration<InetAddress> addrs = iface.getInetAddresses();
        while (addrs.hasMoreElements()) {
          InetAddress a = addrs.nextElement();
          // A 4-byte address means IPv4, and isSiteLocalAddress keeps the private 10/8, 172.16/12
          // and 192.168/16 ranges.
          if (!a.isLoopbackAddress() && a.getAddress().length == 4
              && a.isSiteLocalAddress()) return a.getHostAddress();
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /** 12-char pairing key from a confusable-free alphabet. */
  public static String key() {
    // The alphabet has 31 symbols (23 letters and 8 digits), so 12 picks give about 12 × 4.95 ≈ 59
    // bits of randomness.
    final String alpha = "abcdefghjkmnpqrstuvwxyz23456789";
    SecureRandom r = new SecureRandom();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 12; i++) sb.append(alpha.charAt(r.nextInt(alpha.length())));
    return sb.toString();
  }

  public static String esc(String s) {
    // & is replaced first so the entities added by later replacements are not escaped twice; null
    // becomes an empty string.
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /** Wrap page content in the shared dark shell. */
  public static String page(boolean arabic, String title, String body) {
    // Only the title is escaped; the body is inserted as is, so callers must escape their own
    // content. The lang value is unquoted, which makes "ar dir=rtl" expand into two attributes.
    return "<!doctype html><html lang=" + (arabic ? "ar dir=rtl" : "en dir=ltr") + ">"
        + "<head><meta charset=utf-8><meta name=viewport content='width=device-width,"
        + "initial-scale=1'><title>" + esc(title) + "</title><style>"
        + "body{font-family:-apple-system,Segoe UI,Roboto,sans-serif;background:#2A1D1E;"
        + "color:#F6F3ED;margin:0;padding:24px;text-align:center}"
        + "h1{font-size:22px;margin:10px 0}"
        + ".card{background:#3A2B2C;border-radius:18px;padding:22px;max-width:440px;margin:16px auto}"
        + ".btn{display:inline-block;background:#C49291;color:#2A1D1E;border:none;border-radius:14px;"
        + "padding:15px 26px;font-size:18px;font-weight:600;margin-top:14px;cursor:pointer;"
        + "text-decoration:none}.btn[disabled]{opacity:.6}"
        + "input[type=url],input[type=text]{width:100%;box-sizing:border-box;border-radius:12px;"
        + "border:1px solid #6b5556;background:#2A1D1E;color:#F6F3ED;font-size:17px;padding:14px;"
        + "direction:ltr;text-align:left}"
        + "p{color:#C6B3B0;font-size:14px;line-height:1.7}"
        + ".ok{color:#9be3b4;font-weight:600}.bad{color:#ffb3a7;font-weight:600}"
        + "ul{list-style:none;padding:0;margin:8px 0 0;text-align:start}"
        + "li{padding:8px 0;border-top:1px solid #4a3a3b;font-size:14px}"
        + "</style></head><body>" + body + "</body></html>";
  }
}
