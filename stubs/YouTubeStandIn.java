/*
 * A STAND-IN for YouTube's oEmbed and thumbnail hosts (www.youtube.com and i.ytimg.com), which
 * can't be reached here. An HTTPS server on this machine that answers
 *     /oembed?format=json&url=…     with a title made from the video or list id it is given
 *     /vi/<id>/hq720.jpg, /vi/<id>/mqdefault.jpg   with a plain placeholder picture for that id
 * At its first start keytool makes a self-signed certificate for both names in DIR, and a trust
 * store (DIR/trust.p12, password changeit) that the app's JVM is given.
 *
 *     java stubs/YouTubeStandIn.java [PORT] [DIR]     (default 443 and target/youtube-standin)
 *
 * The app's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts (the two names at 127.0.0.1)
 * and -Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YouTubeStandIn {
    static final String PASS = "changeit";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File dir = new File(args.length > 1 ? args[1] : "target/youtube-standin");
        File keys = new File(dir, "standin.p12"), trust = new File(dir, "trust.p12"), cert = new File(dir, "standin.crt");
        if (!keys.exists() || !trust.exists()) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "youtube", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.youtube.com", "-ext", "SAN=dns:www.youtube.com,dns:i.ytimg.com",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            run(keytool, "-exportcert", "-alias", "youtube", "-keystore", keys.getPath(), "-storepass", PASS, "-rfc", "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "youtube", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", YouTubeStandIn::handle);
        server.start();
        System.out.println("YouTube stand-in on https://127.0.0.1:" + port + ", trust store " + trust);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getRawQuery();
            if (host.equals("www.youtube.com") && path.equals("/oembed") && query != null) {
                String url = "";
                for (String kv : query.split("&")) if (kv.startsWith("url=")) url = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
                Matcher v = Pattern.compile("[?&]v=([A-Za-z0-9_-]{11})").matcher(url);
                Matcher l = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)").matcher(url);
                String title = v.find() ? "Video " + v.group(1) : l.find() ? "Playlist " + l.group(1) : null;
                if (title == null) { send(x, 404, "text/plain", "Not Found".getBytes()); return; }
                String thumb = v.find(0) ? "https://i.ytimg.com/vi/" + v.group(1) + "/hqdefault.jpg" : "";
                send(x, 200, "application/json", ("{\"title\":\"" + title + "\",\"author_name\":\"Stand-in\","
                        + "\"type\":\"video\",\"thumbnail_url\":\"" + thumb + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher pic = Pattern.compile("^/vi/([A-Za-z0-9_-]{11})/(hq720|mqdefault|hqdefault)\\.jpg$").matcher(path);
            if (host.equals("i.ytimg.com") && pic.find()) {
                send(x, 200, "image/jpeg", picture(pic.group(1), pic.group(2).equals("hq720") ? 1280 : 320));
                return;
            }
            send(x, 404, "text/plain", "Not Found".getBytes());
        } catch (Exception e) {
            try { send(x, 500, "text/plain", "error".getBytes()); } catch (Exception ignored) { }
        }
    }

    /** One colour made from the id, with the id written on it. */
    static byte[] picture(String id, int width) throws Exception {
        int height = width * 9 / 16;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xFFFF) / 65535f, 0.55f, 0.6f));
        g.fillRect(0, 0, width, height);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 12));
            g.drawString(id, width / 10, height / 2);
        } catch (Throwable noFonts) { /* the colour alone still tells the ids apart */ }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
