/*
 * STAND-IN for the IP camera's HTTPS side (MJPEG, snapshot, talk audio), beside Camera.java (RTSP); see the class comment.
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the camera's HTTPS side, on 127.0.0.1, for the tests and the start. Its server
 * certificate (server.p12 beside this file) is signed by the stand-in CA that res/raw/cacerts
 * holds (both made by make-certs.sh). Every request needs Basic credentials user:password, else
 * 401.
 * <ul>
 * <li>GET of a path containing image.mjpeg: multipart/x-mixed-replace, a JPEG part with
 * Content-Length every 100 ms until the client goes;</li>
 * <li>GET of a path containing image.jpg: one JPEG (a snapshot);</li>
 * <li>any other GET: a bare stream of JPEGs, one every 100 ms;</li>
 * <li>POST: the talk-audio upload (G.711 µ-law), kept in {@link #uploads}, answered
 * {@link #talkReply}, "OK / Status: 200 OK" unless a test sets another.</li>
 * </ul>
 * The JPEGs are 320x240, made by ImageIO, the frame counter drawn in as 16 blocks (one per bit).
 */
public class CameraHttps {
    public final int port;
    /** MJPEG/JPEG streams being sent right now. */
    public final AtomicInteger openStreams = new AtomicInteger();
    /** Request URIs in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The body of each talk-audio upload. */
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    /** The answer to a talk-audio upload. */
    public volatile String talkReply = "OK\r\nStatus: 200 OK\r\n";
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String authorization;
    private int frames;

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public CameraHttps(int port, String user, String password) throws Exception {
        System.setProperty("java.awt.headless", "true");
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** TLS with the camera's server certificate, for this side and the RTSP relay (Camera.listenTls). */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/host/camera/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "standin".toCharArray());
        // the default provider: under Robolectric that is Conscrypt, whose EC parameters the JDK's own
        // TLS classes cannot initialise with
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                uploads.add(exchange.getRequestBody().readAllBytes());
                reply(exchange, "text/plain", talkReply.getBytes(StandardCharsets.US_ASCII));
            } else if (uri.contains("image.jpg")) {
                reply(exchange, "image/jpeg", jpeg(nextFrame()));
            } else {
                stream(exchange, uri.contains("image.mjpeg"));
            }
        } finally {
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void stream(HttpExchange exchange, boolean multipart) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", multipart ? "multipart/x-mixed-replace; boundary=frame" : "image/jpeg");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        openStreams.incrementAndGet();
        try {
            while (true) {
                byte[] jpeg = jpeg(nextFrame());
                if (multipart) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                }
                out.write(jpeg);
                if (multipart) {
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the connection, or the stand-in stops
        } finally {
            openStreams.decrementAndGet();
        }
    }

    private synchronized int nextFrame() {
        return ++frames;
    }

    /** A 320x240 JPEG with the counter's 16 bits drawn as white (1) or dark (0) blocks. */
    public static byte[] jpeg(int counter) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 320, 240);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((counter >> bit & 1) != 0 ? Color.WHITE : Color.DARK_GRAY);
            g.fillRect(8 + (bit % 8) * 38, 60 + (bit / 8) * 70, 30, 60);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
